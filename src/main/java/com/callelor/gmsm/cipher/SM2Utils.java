/*
 * Turns raw key bytes into BouncyCastle key parameters on SM2Util.DOMAIN_PARAMS and hands each
 * operation to SM2Util. Signing and verifying here always take an explicit user ID instead of the
 * default one.
 */
package com.callelor.gmsm.cipher;

import com.callelor.gmsm.gmhelper.SM2Util;

import java.math.BigInteger;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

/**
 * 以字节数组表示密钥的 SM2 运算：私钥为 d（无符号大端），公钥为 04||X||Y
 */
public class SM2Utils {

    /**
     * userId comes first here, but second in SM2Util.sign; the verifier must use the same ID.
     */
    public static byte[] sign(byte[] userId, byte[] privateKey, byte[] sourceData) throws CryptoException {
        return SM2Util.sign(toPrivateKey(privateKey), userId, sourceData);
    }

    public static boolean verifySign(byte[] userId, byte[] publicKey, byte[] sourceData, byte[] signData) {
        return SM2Util.verify(toPublicKey(publicKey), userId, sourceData, signData);
    }

    public static byte[] encrypt(byte[] publicKey, byte[] data) throws InvalidCipherTextException {
        return SM2Util.encrypt(toPublicKey(publicKey), data);
    }

    public static byte[] decrypt(byte[] privateKey, byte[] encryptedData) throws InvalidCipherTextException {
        return SM2Util.decrypt(toPrivateKey(privateKey), encryptedData);
    }

    /**
     * The sign flag 1 reads the bytes as unsigned, so a first byte of 0x80 or more still gives a
     * positive d.
     */
    private static ECPrivateKeyParameters toPrivateKey(byte[] privateKey) {
        return new ECPrivateKeyParameters(new BigInteger(1, privateKey), SM2Util.DOMAIN_PARAMS);
    }

    /**
     * For this 256-bit curve the 04||X||Y form is 65 bytes; decodePoint throws
     * IllegalArgumentException on a malformed encoding.
     */
    private static ECPublicKeyParameters toPublicKey(byte[] publicKey) {
        return new ECPublicKeyParameters(SM2Util.DOMAIN_PARAMS.getCurve().decodePoint(publicKey), SM2Util.DOMAIN_PARAMS);
    }
}
