/*
 * Wraps SM4 key generation and ECB-mode encryption with padding, rethrowing any exception through
 * ExceptionFactory.wrapException; RandomEncodeKey separately builds a random string.
 */
package com.callelor.gmsm;

import com.callelor.gmsm.exception.ExceptionFactory;
import com.callelor.gmsm.gmhelper.GMBaseUtil;
import com.callelor.gmsm.gmhelper.SM4Util;

import java.security.SecureRandom;

public class GMSM4Util extends GMBaseUtil {
    public static String RandomEncodeKey() {
        StringBuilder sb = new StringBuilder();
        char[] mChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        int len = 32;
        SecureRandom mRandom = new SecureRandom();
        int mCharsLength = mChars.length;
        // The loop runs 32 times (i from 1 to 32), each pick drawn from 16 hex characters, so the
        // result is 32 uppercase hex characters carrying 128 random bits.
        for (int i = 1; i < len + 1; ++i)
            sb.append(mChars[mRandom.nextInt(mCharsLength)]);
        String s = sb.toString();
        return s;
    }

    public static byte[] generateKey() {
        try {
            return SM4Util.generateKey();
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static byte[] encrypt_Ecb_Padding(byte[] key, byte[] var) {
        try {
            // decrypt_Ecb_Padding with the same key reverses this and strips the padding.
            return SM4Util.encrypt_Ecb_Padding(key, var);
        }catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

    public static byte[] decrypt_Ecb_Padding(byte[] key, byte[] cipherText) {
        try {
            return SM4Util.decrypt_Ecb_Padding(key, cipherText);
        }catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }

}
