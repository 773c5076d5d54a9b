/*
 * Decrypts SM4 in ECB mode with no padding, using a key and a format switch set beforehand. All
 * decoding and decryption is done in one try block, and any failure is rethrown through
 * ExceptionFactory.
 */
package com.velnenix.guomi;

import com.callelor.gmsm.exception.ExceptionFactory;
import com.callelor.gmsm.gmhelper.SM4Util;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Base64;

/**
 * SM4-ECB 解密。hexString 为 true 时密钥、密文、结果都是十六进制串；
 * 否则密钥取字符串字节，密文为 Base64，结果为 UTF-8 文本。不去填充，由调用方截取。
 */
public class SM4Utils {
    private String secretKey = "";
    private boolean hexString = false;

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setHexString(boolean hexString) {
        this.hexString = hexString;
    }

    public String decryptData_ECB(String cipherText) {
        try {
            // In hex mode the key string must be valid hex. Otherwise the key is the UTF-8 bytes
            // of the string.
            byte[] key = hexString ? Util.hexToByte(secretKey) : secretKey.getBytes(StandardCharsets.UTF_8);
            byte[] data = hexString ? Util.hexToByte(cipherText) : Base64.decode(cipherText);
            // SM4 works on 16-byte blocks, and NoPadding removes nothing, so any padding stays in
            // the result.
            byte[] plain = SM4Util.decrypt_Ecb_NoPadding(key, data);
            return hexString ? Util.byteToHex(plain) : new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw ExceptionFactory.wrapException(e);
        }
    }
}
