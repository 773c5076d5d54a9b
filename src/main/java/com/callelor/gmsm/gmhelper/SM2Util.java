/*
 * Wraps BouncyCastle's SM2 signer and engine on the named curve. DOMAIN_PARAMS is built once at
 * class load, and keys here and in SM2Utils are bound to it. Each call makes its own signer or
 * engine and its own SecureRandom, so no state is kept between calls. The overloads without userId
 * use DEFAULT_USER_ID, and a signature verifies only with the ID it was made with.
 */
package com.callelor.gmsm.gmhelper;

import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM2 曲线 sm2p256v1 上的密钥生成、签名（DER 编码的 r、s）与加密（C1C3C2）
 */
public class SM2Util extends GMBaseUtil {
    public static final X9ECParameters X9_SM2 = GMNamedCurves.getByName("sm2p256v1");
    public static final ECDomainParameters DOMAIN_PARAMS =
            new ECDomainParameters(X9_SM2.getCurve(), X9_SM2.getG(), X9_SM2.getN(), X9_SM2.getH());
    /** 默认用户ID */
    public static final byte[] DEFAULT_USER_ID = Hex.decode("31323334353637383132333435363738");

    public static AsymmetricCipherKeyPair generateKeyPairParameter() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN_PARAMS, new SecureRandom()));
        return generator.generateKeyPair();
    }

    public static byte[] sign(ECPrivateKeyParameters priKey, byte[] srcData) throws CryptoException {
        return sign(priKey, DEFAULT_USER_ID, srcData);
    }

    public static byte[] sign(ECPrivateKeyParameters priKey, byte[] userId, byte[] srcData) throws CryptoException {
        SM2Signer signer = new SM2Signer();
        CipherParameters param = new ParametersWithRandom(priKey, new SecureRandom());
        // ParametersWithID wraps the key together with its random source. The signer hashes the
        // user ID into its digest ahead of srcData and draws a fresh nonce, so two signatures of
        // the same data differ.
        signer.init(true, new ParametersWithID(param, userId));
        signer.update(srcData, 0, srcData.length);
        return signer.generateSignature();
    }

    public static boolean verify(ECPublicKeyParameters pubKey, byte[] srcData, byte[] sign) {
        return verify(pubKey, DEFAULT_USER_ID, srcData, sign);
    }

    public static boolean verify(ECPublicKeyParameters pubKey, byte[] userId, byte[] srcData, byte[] sign) {
        SM2Signer signer = new SM2Signer();
        signer.init(false, new ParametersWithID(pubKey, userId));
        signer.update(srcData, 0, srcData.length);
        // Returns false, without throwing, for a signature that does not match.
        return signer.verifySignature(sign);
    }

    public static byte[] encrypt(ECPublicKeyParameters pubKey, byte[] srcData) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(pubKey, new SecureRandom()));
        // The output is C1, the 65-byte uncompressed ephemeral point, then C3, the 32-byte SM3
        // digest, then C2, which is as long as srcData. For example, 16 bytes of data give 113.
        return engine.processBlock(srcData, 0, srcData.length);
    }

    public static byte[] decrypt(ECPrivateKeyParameters priKey, byte[] cipherText) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, priKey);
        // Expects the same C1C3C2 order; a wrong order or a C3 that does not match fails with
        // InvalidCipherTextException.
        return engine.processBlock(cipherText, 0, cipherText.length);
    }
}
