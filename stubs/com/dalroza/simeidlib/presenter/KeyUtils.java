// Stand-in for the simeid SDK's KeyUtils (com.dalroza.simeidlib.presenter), which is not served: a random
// SM4 key for the PIN keyboard, 16 bytes as hex.
package com.dalroza.simeidlib.presenter;

import java.security.SecureRandom;

public class KeyUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String RandomEncodeKey() {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        StringBuilder sb = new StringBuilder();
        for (byte b : key) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
