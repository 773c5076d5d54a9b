/*
 * Runs SM4 in ECB mode through BouncyCastle buffered ciphers, either with PKCS#7 padding or, for
 * decryption only, without it. All three public operations go through ecb, which sizes, fills and
 * trims the output.
 */
package com.callelor.gmsm.gmhelper;

import java.security.SecureRandom;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class SM4Util extends GMBaseUtil {
    /**
     * Length in bytes of the keys that generateKey fills from SecureRandom.
     */
    public static final int KEY_SIZE = 16;

    public static byte[] generateKey() {
        byte[] key = new byte[KEY_SIZE];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public static byte[] encrypt_Ecb_Padding(byte[] key, byte[] data) throws InvalidCipherTextException {
        return ecb(new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding()), true, key, data);
    }

    public static byte[] decrypt_Ecb_Padding(byte[] key, byte[] cipherText) throws InvalidCipherTextException {
        return ecb(new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding()), false, key, cipherText);
    }

    /** 无填充解密：密文须为 16 字节的整数倍，明文的填充由调用方处理 */
    public static byte[] decrypt_Ecb_NoPadding(byte[] key, byte[] cipherText) throws InvalidCipherTextException {
        return ecb(new BufferedBlockCipher(new SM4Engine()), false, key, cipherText);
    }

    private static byte[] ecb(BufferedBlockCipher cipher, boolean forEncryption, byte[] key, byte[] data)
            throws InvalidCipherTextException {
        cipher.init(forEncryption, new KeyParameter(key));
        // getOutputSize is an upper bound: for padded decryption it still counts the padding, so
        // the real length is known only after doFinal.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        len += cipher.doFinal(out, len);
        // Trims when fewer bytes came out than were reserved. For example, 32 bytes of cipher text
        // ending in a full padding block give len 16, so 16 bytes are copied.
        if (len == out.length) {
            return out;
        }
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
}
