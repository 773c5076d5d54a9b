/*
 * Checks SM4 ECB with padding against the standard vector, then round-trips JSON bytes under a
 * freshly generated key.
 */
package com.callelor.gmsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class GMSM4UtilTest {

    @Test
    public void ecbEncryptDecrypt() {
        // GB/T 32907 example: key = plaintext = 0123456789abcdeffedcba9876543210
        byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
        byte[] c = GMSM4Util.encrypt_Ecb_Padding(key, key);
        // A 16-byte input that already fills a block gains a whole extra padding block: 16 + 16 =
        // 32.
        assertEquals(32, c.length);
        // ECB encrypts each block on its own, so the first block alone must equal the vector's
        // ciphertext.
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(Arrays.copyOf(c, 16)));
        assertArrayEquals(key, GMSM4Util.decrypt_Ecb_Padding(key, c));

        byte[] fresh = GMSM4Util.generateKey();
        byte[] data = "{\"a\":1}".getBytes();
        assertArrayEquals(data, GMSM4Util.decrypt_Ecb_Padding(fresh, GMSM4Util.encrypt_Ecb_Padding(fresh, data)));
        assertEquals(32, GMSM4Util.RandomEncodeKey().length());
    }
}
