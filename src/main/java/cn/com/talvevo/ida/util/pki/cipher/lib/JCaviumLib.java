/*
 * Implements the Session crypto interface by pairing a native RSA driver, loaded through JNI when
 * an instance is built, with JCE services looked up under the Bouncy Castle provider name. The
 * byte-array sign and verifySign map the mechanism name to a driver mode and send the key and data
 * to the driver. The stream variants of signing, and all digest, MAC, key generation and cipher
 * work, use JCE objects instead. Both doCipher overloads take PBE salt and iterations or a CBC IV
 * from the Mechanism, and send large-modulus RSA PKCS#1 work to a Bouncy Castle RSA engine.
 * Multi-part encryption and decryption keep an initialized Cipher inside a JHandle, so callers
 * must call Init, then Update, then Final with that handle, and caught failures are rethrown as
 * PKIException with an operation-specific code string.
 */
package cn.com.talvevo.ida.util.pki.cipher.lib;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.PKIToolConfig;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JHandle;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.EnvkeyParam;
import cn.com.talvevo.ida.util.pki.cipher.param.PBEParam;
import cn.com.talvevo.ida.util.pki.jce.JitCipher;
import cn.com.talvevo.ida.util.pki.jce.JitKeyGenerator;
import cn.com.talvevo.ida.util.pki.jce.JitKeyPairGenerator;
import cn.com.talvevo.ida.util.pki.jce.JitMac;
import cn.com.talvevo.ida.util.pki.jce.JitMessageDigest;
import cn.com.talvevo.ida.util.pki.jce.JitSignature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jce.provider.JCERSAPrivateCrtKey;
import org.bouncycastle.jce.provider.JCERSAPublicKey;

/**
 * Keeps no per-operation state of its own: each single-shot call builds a fresh JCE object or
 * makes one native call, while the multi-part cipher methods hold their state in the JHandle they
 * return.
 */
public class JCaviumLib implements Session {

    /**
     * Configuration reference set through setCfgTag and returned by getCfgTag; no crypto method in
     * this class reads it, so a null value does not change how operations run.
     */
    private PKIToolConfig CfgTag = null;// 当前session的配置管理

    /**
     * Provider name passed to every JitMessageDigest, JitMac, JitSignature, JitCipher,
     * JitKeyGenerator and JitKeyPairGenerator lookup, so those services come from whatever
     * provider is registered as "BC" (Bouncy Castle).
     */
    public static final String PROVIDER = "BC";

    /**
     * Fixed name returned by getCfgTagName; nothing reassigns it.
     */
    private String tag = "PKITOOL";

    /**
     * Loads the JNI library and starts the driver; a non-zero result from nativeInitDriver is only
     * printed, so the object is still created.
     */
    public JCaviumLib() {
        // Must run before any native method of this class is called, otherwise the JVM throws
        // UnsatisfiedLinkError on the first native call.
        System.loadLibrary("cavium_native"); // NOI18N
        if (nativeInitDriver() != 0) {
            System.out.println("FATAL ERROR : Failed to load native Cavium Driver "); //NOI18N
        }
    }

    /**
     * Runs when the garbage collector reclaims the instance, so the driver stays active as long as
     * the object is reachable and is released at a time the collector chooses.
     */
    public void finalize() {
        System.out.println("Deactivating Cavium Driver."); //NOI18N
        deactivateDriver();
    }

    /**
     * Hashes the whole array in one update; the mechanism must report isDigestabled, and any
     * provider error, such as an unknown algorithm name, becomes code 8122.
     */
    public byte[] digest(Mechanism mechanism, byte[] data) throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!mechanism.isDigestabled()) {
            //算法错误
            throw new PKIException(
                    "8122",
                    "Digest operation failed This operation does not support this type of mechanism "
                            + algorithmName);
        }

        try {
            MessageDigest messageDigest = JitMessageDigest.getInstance(algorithmName, PROVIDER);
            messageDigest.update(data);
            return messageDigest.digest();
        } catch (Exception e) {
            throw new PKIException("8122", "Digest operation failed", e);
        }
    }

    /**
     * Accepts only the three exact HMac names checked below; the mechanism name is used as the JCE
     * Mac algorithm, and Parser.convertSecretKey turns the JKey into the SecretKey passed to init.
     */
    public byte[] mac(Mechanism mechanism, JKey key, byte[] data) throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!(algorithmName.equals("HMac-MD2") || algorithmName.equals("HMac-MD5") || algorithmName
                .equals("HMac-SHA1"))) {
            //算法错误
            throw new PKIException(
                    "8123",
                    "MAC operation failed This operation does not support this type of mechanism "
                            + algorithmName);
        }

        try {
            Mac mac = JitMac.getInstance(mechanism.getMechanismType(), PROVIDER);
            mac.init(Parser.convertSecretKey(key));
            mac.update(data);
            return mac.doFinal();
        } catch (Exception e) {
            throw new PKIException("8123", "MAC operation failed", e);
        }
    }

    /**
     * Recomputes the MAC over the data and compares it with the supplied value through
     * Parser.isEqualArray, so true means the two byte arrays match.
     */
    public boolean verifyMac(Mechanism mechanism, JKey key, byte[] data, byte[] mac)
            throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!(algorithmName.equals("HMac-MD2") || algorithmName.equals("HMac-MD5") || algorithmName
                .equals("HMac-SHA1"))) {
            //算法错误
            throw new PKIException(
                    "8124",
                    "Verify MAC operation failed This operation does not support this type of mechanism "
                            + algorithmName);
        }

        try {

            // mac repeats the name check and throws its own 8123 PKIException on failure; the
            // catch below wraps it as 8124, so callers see the verify code with the MAC error as
            // the cause.
            byte[] mac_bytes = mac(mechanism, key, data);
            return Parser.isEqualArray(mac_bytes, mac);

        } catch (Exception e) {
            throw new PKIException("8124", "Verify MAC operation failed",
                    e);
        }
    }

    /**
     * Signs through the native driver, not JCE: only three names are mapped to driver modes, so a
     * mechanism that passes isSignabled can still be rejected with 8125 at the mapping step.
     */
    public byte[] sign(Mechanism mechanism, JKey key, byte[] data) throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!mechanism.isSignabled()) {
            //算法错误
            throw new PKIException(
                    "8125",
                    "signature operation failed This operation does not support this type of mechanism "
                            + algorithmName);

        }

        // use only rsa operation; policy ids understood by the native driver

        long plcyid = -1;
        // The mode chosen here goes unchanged to nativeRSASign; verifySign uses the same
        // name-to-mode table, so the two tables must stay in step.
        if (algorithmName.equals("MD5withRSAEncryption")) {
            plcyid = 1;
        } else if (algorithmName.equals("SHA1withRSAEncryption")) {
            plcyid = 2;
        } else if (algorithmName.equals("RSA/ECB/PKCS1PADDING")) {
            plcyid = 6;
        } else {
            throw new PKIException(
                    "8125",
                    "signature operation failed This operation does not support this type of mechanism "
                            + algorithmName);
        }

        // A key that does not convert to an RSAPrivateKey fails the cast with ClassCastException,
        // which the catch turns into 8125.
        try {
            //检测和转化key类型
            RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) Parser.convertPrivateKey(key);

            // Output buffer sized from the modulus, e.g. a 2048-bit modulus gives 256 bytes; the
            // driver reports the length it actually wrote through signlenPtr.
            byte[] signature = new byte[rsaPrivateKey.getModulus().bitLength() / 8];

            // One-element array used as an out parameter, filled by the native code with the
            // signature length.
            int[] signlenPtr = new int[1];

            // 0. Sign
            if (nativeRSASign(
                    (int) plcyid,
                    roundup8(rsaPrivateKey.getPrivateExponent()),
                    rsaPrivateKey.getPrivateExponent().bitLength(),
                    roundup8(rsaPrivateKey.getModulus()),
                    rsaPrivateKey.getModulus().bitLength(),
                    data,
                    data.length,
                    signature,
                    signlenPtr
            ) != 0) {
                // This exception is raised inside the try, so the catch below rethrows it as a new
                // 8125 PKIException with this one as the cause.
                throw new PKIException("8125", "signature operation failed");
            }
            // When the driver wrote fewer bytes than the buffer holds, only the first
            // signlenPtr[0] bytes are copied out, e.g. 255 of 256; equal lengths return the buffer
            // itself without a copy.
            if (signature.length == signlenPtr[0])
                return signature;
            else {
                byte[] newsig = new byte[signlenPtr[0]];
                System.arraycopy(signature, 0, newsig, 0, signlenPtr[0]);
                return newsig;
            }

        } catch (Exception e) {
            throw new PKIException("8125", "signature operation failed", e);
        }
    }

    /**
     * Checks an RSA signature over the raw data with nativeRSAVerify, passing the public exponent
     * and modulus as unsigned big-endian bytes from roundup8, together with their bit lengths.
     */
    public boolean verifySign(Mechanism mechanism, JKey key, byte[] data, byte[] signature)
            throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!mechanism.isSignabled()) {
            //算法错误
            throw new PKIException(
                    "8126",
                    "Verify signature failed operation This operation does not support this type of mechanism "
                            + algorithmName);

        }

        // use only rsa operation; policy ids understood by the native driver
        long pcID;
        // Same name-to-mode table as sign; a signable mechanism outside these three names fails
        // with 8126 before any key conversion.
        if (algorithmName.equals("MD5withRSAEncryption")) {
            pcID = 1;
        } else if (algorithmName.equals("SHA1withRSAEncryption")) {
            pcID = 2;
        } else if (algorithmName.equals("RSA/ECB/PKCS1PADDING")) {
            pcID = 6;
        } else {
            throw new PKIException(
                    "8126",
                    "Verify signature failed operation This operation does not support this type of mechanism "
                            + algorithmName);
        }

        try {
            // A key that does not convert or cast to RSAPublicKey ends in the catch and becomes
            // 8126.
            RSAPublicKey rsaPublicKey = (RSAPublicKey) Parser.convertPublicKey(key);

            // 1 = valid, 0 = invalid, anything else is a driver error
            long result = nativeRSAVerify(
                    (int) pcID,
                    roundup8(rsaPublicKey.getPublicExponent()),
                    rsaPublicKey.getPublicExponent().bitLength(),
                    roundup8(rsaPublicKey.getModulus()),
                    rsaPublicKey.getModulus().bitLength(),
                    signature,
                    signature.length,
                    data,
                    data.length
            );
            // Any result other than 1 or 0 raises a PKIException here, which the catch rewraps as
            // 8126, so a driver error reaches the caller as an exception and never as a false
            // result.
            if (result == 1)
                return true;
            else if (result == 0)
                return false;
            else
                throw new PKIException("8126",
                        "Verify signature failed operation");

        } catch (Exception e) {
            throw new PKIException("8126",
                    "Verify signature failed operation", e);
        }
    }

    /**
     * Single-shot encryption of a byte array; every exception from doCipher, including the
     * PKIExceptions it raises itself, is wrapped as 8120.
     */
    public byte[] encrypt(Mechanism mechanism, JKey key, byte[] data) throws PKIException {
        try {
            return doCipher(mechanism, key, true, data);
        } catch (Exception e) {
            throw new PKIException("8120", "encryption failed", e);
        }
    }

    /**
     * Decrypting mirror of encrypt; all failures become 8121.
     */
    public byte[] decrypt(Mechanism mechanism, JKey key, byte[] enveloped) throws PKIException {
        try {
            return doCipher(mechanism, key, false, enveloped);
        } catch (Exception e) {
            throw new PKIException("8121", "decryption operation failed", e);
        }
    }

    /**
     * Accepts the seven symmetric names listed below; keySize goes straight to KeyGenerator.init,
     * so the accepted sizes are whatever the provider allows for that algorithm, and a rejected
     * size becomes 8110.
     */
    public JKey generateKey(Mechanism mechanism, int keySize) throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!(algorithmName.equals("DES") || algorithmName.equals("DESede")
                || algorithmName.equals("RC2") || algorithmName.equals("RC4")
                || algorithmName.equals("CAST5") || algorithmName.equals("IDEA") || algorithmName
                .equals("AES"))) {
            //算法错误
            throw new PKIException(
                    "8110",
                    "A symmetric key operation failed This operation does not support this type of mechanism "
                            + algorithmName);
        }

        try {
            KeyGenerator keyGenerator = JitKeyGenerator.getInstance(mechanism.getMechanismType(),
                    PROVIDER);
            keyGenerator.init(keySize);

            SecretKey secKey = keyGenerator.generateKey();

            // The JKey takes the algorithm name reported by the generated key together with its
            // raw encoded bytes.
            return new JKey(secKey.getAlgorithm(), secKey.getEncoded());

        } catch (Exception e) {
            throw new PKIException("8110",
                    "A symmetric key operation failed", e);
        }
    }

    /**
     * Generates a JCE key pair and stores each half as encoded bytes in a JKey labelled with the
     * algorithm plus _Public or _Private, the same RSA labels that doCipher and doCipher_RSA_ext
     * test.
     */
    public JKeyPair generateKeyPair(Mechanism mechanism, int keySize) throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!mechanism.isGenerateKeyPairabled()) {
            //算法错误
            throw new PKIException(
                    "8111",
                    "An asymmetric key pair failed This operation does not support this type of mechanism "
                            + algorithmName);
        }
        try {
            KeyPairGenerator keyPairGenerator = JitKeyPairGenerator.getInstance(algorithmName,
                    PROVIDER);
            // A fresh SecureRandom per call feeds the generator, and keySize is passed to
            // initialize unchanged.
            SecureRandom random = new SecureRandom();
            keyPairGenerator.initialize(keySize, random);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();

            PublicKey pubKey = keyPair.getPublic();
            PrivateKey priKey = keyPair.getPrivate();

            byte[] pubKeyValue = pubKey.getEncoded();
            byte[] priKeyValue = priKey.getEncoded();
            JKey pubKeyObj = null;
            JKey priKeyObj = null;

            // Labels are matched on the exact, case-sensitive mechanism name.
            if (mechanism.getMechanismType().equals("RSA")) {
                pubKeyObj = new JKey("RSA_Public", pubKeyValue);
                priKeyObj = new JKey("RSA_Private", priKeyValue);
            } else if (mechanism.getMechanismType().equals("DSA")) {
                pubKeyObj = new JKey("DSA_Public", pubKeyValue);
                priKeyObj = new JKey("DSA_Private", priKeyValue);
            } else if (mechanism.getMechanismType().equals("ECDSA")) {
                pubKeyObj = new JKey("ECDSA_Public", pubKeyValue);
                priKeyObj = new JKey("ECDSA_Private", priKeyValue);
            } else if (mechanism.getMechanismType().equals("ECIES")) {
                pubKeyObj = new JKey("ECIES_Public", pubKeyValue);
                priKeyObj = new JKey("ECIES_Private", priKeyValue);
            }

            return new JKeyPair(pubKeyObj, priKeyObj);
        } catch (Exception e) {
            throw new PKIException("8111",
                    "An asymmetric key pair failed", e);
        }
    }

    /**
     * Throws an unchecked UnsupportedOperationException rather than PKIException, so a caller that
     * catches only PKIException will not catch it.
     */
    public boolean DestroyKeyPair(Mechanism mechanism) {
        throw new UnsupportedOperationException(
                "Method DestroyKeyPair() not yet implemented in JSOFT_LIB.");
    }

    /**
     * Returns a JKey that carries the password bytes themselves; no key derivation happens here,
     * because the salt and iteration count are applied later, when doCipher or an Init method
     * initializes a PBE cipher from a PBEParam.
     */
    public JKey generatePBEKey(Mechanism mechanism, char password[]) throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!(algorithmName.equals("PBEWithMD5AndDES")
                || algorithmName.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC") || algorithmName
                .equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC"))) {
            // PBE/PKCS5 is accepted in any letter case as an alias and stored under the
            // PBEWithMD5AndDES name.
            if (algorithmName.equalsIgnoreCase("PBE/PKCS5")) {
                algorithmName = "PBEWithMD5AndDES";
            } else {
                //算法错误
                throw new PKIException(
                        "8112",
                        "Failed to generate PBE key This operation does not support this type of mechanism "
                                + algorithmName);
            }
        }
        try {

            // Converts the chars with the platform default charset, so a non-ASCII password can
            // give different key bytes on machines whose defaults differ.
            byte[] encoding = new String(password).getBytes();

            if (algorithmName.equals("PBEWithMD5AndDES")) {
                return new JKey("PBEWithMD5AndDES", encoding);
            } else if (algorithmName.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC")) {
                return new JKey("PBEWITHSHAAND2-KEYTRIPLEDES-CBC", encoding);
            } else {
                // Only the three-key name reaches this branch, because the check above admits
                // nothing else.
                return new JKey("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", encoding);
            }

        } catch (Exception e) {
            throw new PKIException("8112",
                    "Failed to generate PBE key", e);
        }
    }

    /**
     * keySize counts bytes here, not bits: 16 yields 16 random bytes. This method has no try, so a
     * negative keySize makes the array allocation throw NegativeArraySizeException instead of a
     * PKIException.
     */
    public byte[] generateRandom(Mechanism mechanism, int keySize) throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!mechanism.getMechanismType().equals("Random")) {
            //算法错误
            throw new PKIException(
                    "8113",
                    "Failed to generate random number This operation does not support this type of mechanism "
                            + algorithmName);
        }

        SecureRandom random = new SecureRandom();
        byte result[] = new byte[keySize];
        random.nextBytes(result);
        return result;

    }

    /**
     * Single-shot cipher for byte arrays: the mechanism name is used as the full JCE
     * transformation string, and the mechanism parameter is cast to PBEParam or CBCParam depending
     * on that name.
     */
    private byte[] doCipher(Mechanism mechanism, JKey key, boolean isEncrypt, byte[] data)
            throws PKIException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, InvalidCipherTextException {
        String algorithmName = mechanism.getMechanismType();
        // RSA keys with a modulus above 2048 bits go through the raw RSA engine
        if (algorithmName.equalsIgnoreCase("RSA/ECB/PKCS1PADDING")) {
            // Stays -1 when the key carries neither RSA label, which keeps such keys on the JCE
            // path below.
            int rsalen = -1;
            if (key.getKeyType().equals("RSA_Public")) {
                rsalen = ((RSAPublicKey) Parser.convertPublicKey(key)).getModulus().bitLength();
            } else if (key.getKeyType().equals("RSA_Private")) {
                rsalen = ((RSAPrivateKey) Parser.convertPrivateKey(key)).getModulus().bitLength();
            }
            // Example: a 4096-bit modulus goes to doCipher_RSA_ext, while 2048 bits or fewer stay
            // on the JCE cipher; the test compares bit lengths.
            if (rsalen > 2048)
                return doCipher_RSA_ext(mechanism, key, isEncrypt, data);
        }
        Cipher cipher = JitCipher.getInstance(algorithmName, PROVIDER);
        int mode = isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

        // PBE is tested before CBC because PBE names such as PBEWITHSHAAND3-KEYTRIPLEDES-CBC also
        // contain CBC; testing in the other order would cast a PBEParam to CBCParam.
        if (algorithmName.indexOf("PBE") != -1) {
            PBEParam param = (PBEParam) mechanism.getParam();
            // A PBE or CBC transformation whose mechanism has no parameter is rejected, so callers
            // must build such mechanisms with a PBEParam or CBCParam.
            if (param == null)
                throw new PKIException("PBE parameter is empty");
            PBEParameterSpec paramSpec = new PBEParameterSpec(param.getSalt(),
                    param.getIterations());
            cipher.init(mode, Parser.convertKey(key), paramSpec);
        } else if (algorithmName.indexOf("CBC") != -1) {
            CBCParam param = (CBCParam) mechanism.getParam();
            if (param == null)
                throw new PKIException("CBC parameter is empty");
            IvParameterSpec paramSpec = new IvParameterSpec(param.getIv());
            cipher.init(mode, Parser.convertKey(key), paramSpec);
        } else
            cipher.init(mode, Parser.convertKey(key));
        // doFinal processes the whole input in one call, so both input and output are held fully
        // in memory.
        return cipher.doFinal(data);
    }

    /**
     * Manual round trip through the session opened as JSOFT_LIB: encrypts with a PBE key, decrypts
     * the result, and prints both.
     */
    public static void main(String[] args) {
        System.out.println("OK"); //NOI18N
        try {
            JCrypto jcrypto = JCrypto.getInstance();
            jcrypto.initialize("JSOFT_LIB", null);
            Session session = jcrypto.openSession("JSOFT_LIB");

            //PBE加解密测试
            Mechanism pbeMech = new Mechanism("PBEWITHSHAAND3-KEYTRIPLEDES-CBC");
            // A second mechanism carrying a PBEParam is needed for the cipher calls, because
            // doCipher throws when a PBE mechanism has no parameter; the plain one is enough for
            // generatePBEKey.
            Mechanism pbeMech2 = new Mechanism("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", new PBEParam());
            JKey pbeKey = session.generatePBEKey(pbeMech, "HELLO".toCharArray());
            // The same PBEParam object serves both encrypt and decrypt, so both sides use the same
            // salt and iteration count.
            byte[] pbe_enc = session.encrypt(pbeMech2, pbeKey, "Acme公司测试".getBytes());
            System.out.println(new String(pbe_enc));
            byte[] pbe_dec = session.decrypt(pbeMech2, pbeKey, pbe_enc);
            System.out.println(new String(pbe_dec));
            //end test
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Runs exactly one RSA block through Bouncy Castle's RSAEngine wrapped in PKCS1Encoding,
     * skipping the JCE Cipher entirely.
     */
    private byte[] doCipher_RSA_ext(Mechanism mechanism, JKey key, boolean isEncrypt, byte[] data)
            throws PKIException, InvalidCipherTextException {
        AsymmetricBlockCipher engine = new PKCS1Encoding(new RSAEngine());
        RSAKeyParameters pubParameters;
        // Any key type other than RSA_Public is treated as private, and that key must convert to a
        // JCERSAPrivateCrtKey, otherwise the cast throws ClassCastException.
        if (key.getKeyType().equals("RSA_Public")) {
            JCERSAPublicKey publicKey = (JCERSAPublicKey) Parser.convertPublicKey(key);
            pubParameters = new RSAKeyParameters(false, publicKey.getModulus(), publicKey
                    .getPublicExponent());
        } else {
            JCERSAPrivateCrtKey privateKey = (JCERSAPrivateCrtKey) Parser.convertPrivateKey(key);
            // In this branch pubParameters holds the full CRT private parameters, despite its
            // name.
            pubParameters = new RSAPrivateCrtKeyParameters(privateKey.getModulus(), privateKey
                    .getPublicExponent(), privateKey.getPrivateExponent(), privateKey.getPrimeP(),
                    privateKey.getPrimeQ(), privateKey.getPrimeExponentP(), privateKey
                    .getPrimeExponentQ(), privateKey.getCrtCoefficient());
        }
        // true selects encryption and false decryption; the parameter object decides whether the
        // public or the private exponent is applied.
        engine.init(isEncrypt, pubParameters);

        // processBlock handles a single block, so under PKCS#1 v1.5 encryption the input can be at
        // most the modulus length minus 11 bytes, e.g. 501 bytes for a 4096-bit key; longer input
        // makes the engine throw.
        return engine.processBlock(data, 0, data.length);
    }

    /**
     * Streaming digest: feeds 1024-byte chunks into the digest, then finishes it; the stream is
     * not closed here.
     */
    public byte[] digest(Mechanism mechanism, InputStream stream) throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!mechanism.isDigestabled()) {
            //算法错误
            throw new PKIException(
                    "8122",
                    "Digest operation failed This operation does not support this type of mechanism "
                            + algorithmName);
        }

        try {

            MessageDigest messageDigest = JitMessageDigest.getInstance(algorithmName, PROVIDER);
            int i = 0;
            // 这就是用来存放读取到的内容的东东
            byte[] buffer = new byte[1024];
            // The > 0 test ends the loop on a read that returns zero bytes as well as at end of
            // stream; the other stream loops in this class use the same test.
            while ((i = stream.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, i);
            }

            return messageDigest.digest();
        } catch (Exception e) {
            throw new PKIException("8122", "Digest operation failed", e);
        }
    }

    /**
     * Same name check and key conversion as the byte-array mac, but feeds the stream in 1024-byte
     * chunks and leaves it open.
     */
    public byte[] mac(Mechanism mechanism, JKey key, InputStream stream) throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!(algorithmName.equals("HMac-MD2") || algorithmName.equals("HMac-MD5") || algorithmName
                .equals("HMac-SHA1"))) {
            //算法错误
            throw new PKIException(
                    "8123",
                    "MAC operation failed This operation does not support this type of mechanism "
                            + algorithmName);
        }

        try {

            Mac mac = JitMac.getInstance(mechanism.getMechanismType(), PROVIDER);
            mac.init(Parser.convertSecretKey(key));

            int i = 0;
            // 这就是用来存放读取到的内容的东东
            byte[] buffer = new byte[1024];
            while ((i = stream.read(buffer)) > 0) {
                mac.update(buffer, 0, i);
            }

            return mac.doFinal();
        } catch (Exception e) {
            throw new PKIException("8123", "MAC operation failed", e);
        }
    }

    /**
     * Reads the stream through the stream form of mac, so the stream is fully consumed before the
     * comparison runs.
     */
    public boolean verifyMac(Mechanism mechanism, JKey key, InputStream stream, byte[] mac)
            throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!(algorithmName.equals("HMac-MD2") || algorithmName.equals("HMac-MD5") || algorithmName
                .equals("HMac-SHA1"))) {
            //算法错误
            throw new PKIException(
                    "8124",
                    "Verify MAC operation failed This operation does not support this type of mechanism "
                            + algorithmName);
        }

        try {

            byte[] mac_bytes = mac(mechanism, key, stream);
            return Parser.isEqualArray(mac_bytes, mac);

        } catch (Exception e) {
            throw new PKIException("8124", "Verify MAC operation failed",
                    e);
        }
    }

    /**
     * Unlike the byte-array sign, this uses a JCE Signature from the BC provider: any mechanism
     * that passes isSignabled is taken as the signature algorithm name, and the native driver is
     * not involved.
     */
    public byte[] sign(Mechanism mechanism, JKey key, InputStream stream) throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!mechanism.isSignabled()) {
            //算法错误
            throw new PKIException(
                    "8125",
                    "signature operation failed This operation does not support this type of mechanism "
                            + algorithmName);

        }

        try {

            Signature signature = JitSignature.getInstance(algorithmName, PROVIDER);
            //检测和转化key类型
            signature.initSign(Parser.convertPrivateKey(key));

            int i = 0;
            // 这就是用来存放读取到的内容的东东
            byte[] buffer = new byte[1024];
            while ((i = stream.read(buffer)) > 0) {
                signature.update(buffer, 0, i);
            }
            return signature.sign();

        } catch (Exception e) {
            throw new PKIException("8125", "signature operation failed", e);
        }
    }

    /**
     * JCE counterpart of the byte-array verifySign; a mismatching signature returns false from
     * sig.verify, while thrown exceptions, such as SignatureException or a key conversion error,
     * become 8126.
     */
    public boolean verifySign(Mechanism mechanism, JKey key, InputStream stream, byte[] signature)
            throws PKIException {
        String algorithmName = mechanism.getMechanismType();
        if (!mechanism.isSignabled()) {
            //算法错误
            throw new PKIException(
                    "8126",
                    "Verify signature failed operation This operation does not support this type of mechanism "
                            + algorithmName);

        }

        try {
            Signature sig = JitSignature.getInstance(mechanism.getMechanismType(), PROVIDER);

            sig.initVerify(Parser.convertPublicKey(key));

            int i = 0;
            // 这就是用来存放读取到的内容的东东
            byte[] buffer = new byte[1024];
            while ((i = stream.read(buffer)) > 0) {
                sig.update(buffer, 0, i);
            }

            return sig.verify(signature);
        } catch (Exception e) {
            throw new PKIException("8126",
                    "Verify signature failed operation", e);
        }
    }

    /**
     * Stream form of encrypt; doCipher collects the whole result in memory and returns it as one
     * array.
     */
    public byte[] encrypt(Mechanism mechanism, JKey key, InputStream stream) throws PKIException {
        try {
            return doCipher(mechanism, key, true, stream);
        } catch (Exception e) {
            throw new PKIException("8120", "encryption failed", e);
        }
    }

    /**
     * Stream form of decrypt; all failures become 8121.
     */
    public byte[] decrypt(Mechanism mechanism, JKey key, InputStream stream) throws PKIException {
        try {
            return doCipher(mechanism, key, false, stream);
        } catch (Exception e) {
            throw new PKIException("8121", "decryption operation failed", e);
        }
    }

    /**
     * Stream counterpart of the byte-array doCipher, with the same RSA size switch and parameter
     * rules; it passes input to Cipher.update chunk by chunk and gathers the output in a
     * ByteArrayOutputStream.
     */
    private byte[] doCipher(Mechanism mechanism, JKey key, boolean isEncrypt, InputStream stream)
            throws PKIException, IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            InvalidCipherTextException {
        String algorithmName = mechanism.getMechanismType();
        // RSA keys with a modulus above 2048 bits go through the raw RSA engine
        if (algorithmName.equalsIgnoreCase("RSA/ECB/PKCS1PADDING")) {
            int rsalen = -1;
            if (key.getKeyType().equals("RSA_Public")) {
                rsalen = ((RSAPublicKey) Parser.convertPublicKey(key)).getModulus().bitLength();
            } else if (key.getKeyType().equals("RSA_Private")) {
                rsalen = ((RSAPrivateKey) Parser.convertPrivateKey(key)).getModulus().bitLength();
            }
            // processBlock cannot take RSA input in pieces, so the whole stream is read into
            // memory first; this loop reads until -1 and closes the stream, which the other
            // readers in this class do not do.
            if (rsalen > 2048) {
                ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
                byte[] readBuf = new byte[1024];
                int n;
                while ((n = stream.read(readBuf)) != -1) {
                    dataOut.write(readBuf, 0, n);
                }
                stream.close();
                return doCipher_RSA_ext(mechanism, key, isEncrypt, dataOut.toByteArray());
            }
        }

        Cipher cipher = JitCipher.getInstance(algorithmName, PROVIDER);
        int mode = isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

        // CBC here explicitly excludes PBE names, which gives the same choice as the PBE-first
        // order in the byte-array doCipher.
        if (algorithmName.indexOf("CBC") != -1 && algorithmName.indexOf("PBE") == -1) {
            CBCParam param = (CBCParam) mechanism.getParam();
            if (param == null)
                throw new PKIException("CBC parameter is empty");
            IvParameterSpec paramSpec = new IvParameterSpec(param.getIv());
            cipher.init(mode, Parser.convertKey(key), paramSpec);
        } else if (algorithmName.indexOf("PBE") != -1) {
            PBEParam param = (PBEParam) mechanism.getParam();
            if (param == null)
                throw new PKIException("PBE parameter is empty");
            PBEParameterSpec paramSpec = new PBEParameterSpec(param.getSalt(),
                    param.getIterations());
            cipher.init(mode, Parser.convertKey(key), paramSpec);
        } else
            cipher.init(mode, Parser.convertKey(key));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int i = 0;
        // 这就是用来存放读取到的内容的东东
        byte[] buffer = new byte[1024];
        // Each update returns output only for the blocks completed so far; the doFinal call below
        // adds the remainder together with any padding.
        while ((i = stream.read(buffer)) > 0) {
            // 将读取到的内容写到输出流
            bos.write(cipher.update(buffer, 0, i));
        }
        bos.write(cipher.doFinal());

        return bos.toByteArray();

    }

    /**
     * Completes a decryption started by decryptInit, processing the last data and returning the
     * rest of the plaintext; afterwards the JCE resets the cipher to its state right after init.
     */
    public byte[] decryptFinal(JHandle handle, Mechanism mechanism, byte[] data) throws PKIException {
        try {
            return handle.getSoftLibHandle().doFinal(data);
        } catch (Exception e) {
            throw new PKIException("8121", "decryption operation failed", e);
        }
    }

    /**
     * Builds and initializes a decrypting Cipher with the same PBE-before-CBC parameter rules as
     * doCipher and returns it inside a JHandle; that handle is the only place the state lives, so
     * decryptUpdate and decryptFinal must receive it.
     */
    public JHandle decryptInit(Mechanism mechanism, JKey key) throws PKIException {
        try {

            String algorithmName = mechanism.getMechanismType();
            Cipher cipher = JitCipher.getInstance(algorithmName, PROVIDER);

            if (algorithmName.indexOf("PBE") != -1) {
                PBEParam param = (PBEParam) mechanism.getParam();
                if (param == null)
                    throw new PKIException("PBE parameter is empty");
                PBEParameterSpec paramSpec = new PBEParameterSpec(param.getSalt(),
                        param.getIterations());
                cipher.init(Cipher.DECRYPT_MODE, Parser.convertKey(key), paramSpec);
            } else if (algorithmName.indexOf("CBC") != -1) {
                CBCParam param = (CBCParam) mechanism.getParam();
                if (param == null)
                    throw new PKIException("CBC parameter is empty");
                IvParameterSpec paramSpec = new IvParameterSpec(param.getIv());
                cipher.init(Cipher.DECRYPT_MODE, Parser.convertKey(key), paramSpec);
            } else
                cipher.init(Cipher.DECRYPT_MODE, Parser.convertKey(key));
            // The Update and Final methods read this Cipher back through getSoftLibHandle.
            return new JHandle(0, cipher);
        } catch (Exception e) {
            throw new PKIException("8120", "decryption operation failed", e);
        }
    }

    /**
     * Returns whatever output the cipher in the handle can produce so far; the mechanism argument
     * is not used.
     */
    public byte[] decryptUpdate(JHandle handle, Mechanism mechanism, byte[] data) throws PKIException {
        try {
            return handle.getSoftLibHandle().update(data);
        } catch (Exception e) {
            throw new PKIException("8121", "decryption operation failed", e);
        }
    }

    /**
     * Finishes an encryption started by encryptInit; as in decryptFinal, only the handle and the
     * data are used.
     */
    public byte[] encryptFinal(JHandle handle, Mechanism mechanism, byte[] data) throws PKIException {
        try {
            return handle.getSoftLibHandle().doFinal(data);
        } catch (Exception e) {
            throw new PKIException("8121", "decryption operation failed", e);
        }
    }

    /**
     * Encrypting twin of decryptInit; the call order is encryptInit, then any number of
     * encryptUpdate calls, then encryptFinal, all with the returned handle.
     */
    public JHandle encryptInit(Mechanism mechanism, JKey key) throws PKIException {
        try {
            String algorithmName = mechanism.getMechanismType();
            Cipher cipher = JitCipher.getInstance(algorithmName, PROVIDER);

            if (algorithmName.indexOf("PBE") != -1) {
                PBEParam param = (PBEParam) mechanism.getParam();
                if (param == null)
                    throw new PKIException("PBE parameter is empty");
                PBEParameterSpec paramSpec = new PBEParameterSpec(param.getSalt(),
                        param.getIterations());
                cipher.init(Cipher.ENCRYPT_MODE, Parser.convertKey(key), paramSpec);
            } else if (algorithmName.indexOf("CBC") != -1) {
                CBCParam param = (CBCParam) mechanism.getParam();
                if (param == null)
                    throw new PKIException("CBC parameter is empty");
                IvParameterSpec paramSpec = new IvParameterSpec(param.getIv());
                cipher.init(Cipher.ENCRYPT_MODE, Parser.convertKey(key), paramSpec);
            } else
                cipher.init(Cipher.ENCRYPT_MODE, Parser.convertKey(key));
            return new JHandle(0, cipher);
        } catch (Exception e) {
            throw new PKIException("8120", "decryption operation failed", e);
        }
    }

    /**
     * Passes data to the cipher in the handle and returns the ciphertext produced so far, which
     * for a block cipher can be shorter than the input.
     */
    public byte[] encryptUpdate(JHandle handle, Mechanism mechanism, byte[] data) throws PKIException {
        try {
            return handle.getSoftLibHandle().update(data);
        } catch (Exception e) {
            throw new PKIException("8121", "decryption operation failed", e);
        }
    }

    /**
     * Always throws a PKIException, so key pairs cannot be replaced through this session.
     */
    public boolean updateKeyPair(Mechanism mechanism, JKey pubKey, JKey priKey, int keySize) throws PKIException {
        throw new PKIException("8128195", "PKIERRORNO updateKeyPair() JSoftLib didn't support Stream-Operation yet. ");
    }

    public byte[] DigestFinal(JHandle handle) {
        return null;
    }

    public JHandle DigestInit(Mechanism mechanism) {
        return null;
    }

    public void DigestUpdate(JHandle handle, byte[] data) {
    }

    public byte[] SignFinal(JHandle handle) {
        return null;
    }

    public byte[] SignFinal(JHandle handle, int length) {
        return null;
    }

    public JHandle SignInit(Mechanism mechanism, JKey key) {
        return null;
    }

    public void SignUpdate(JHandle handle, byte[] data) {
    }

    public boolean VerifyFinal(JHandle handle, byte[] signature) {
        return false;
    }

    public JHandle VerifyInit(Mechanism mechanism, JKey key) {
        return null;
    }

    public void VerifyUpdate(JHandle handle, byte[] data) {
    }

    public List WrapKeyEnc(JKey arg0, JKey arg1, Mechanism arg2, Mechanism arg3,
                           byte[] arg4) {
        return null;
    }

    public byte[] WrapPriKey(JKey arg0, JKey arg1, Mechanism arg2, Mechanism arg3,
                             JKey arg4) {
        return null;
    }

    public byte[] WrapPriKey(JKey arg0, JKey arg1, Mechanism arg2, Mechanism arg3,
                             JKey arg4, JKey arg5) {
        return null;
    }

    // native init函数
    public native long nativeInitDriver();

    // native deactivate函数
    public native long deactivateDriver();

    //native RSA sign 函数
    public static native long nativeRSASign(
            int mode,
            byte[] rsaKeyD,
            int rsaKeyDBitLength,
            byte[] rsaKeyN,
            int rsaKeyNBitLength,
            byte[] dataToSign,
            int dataToSignLength,
            byte[] outputSignature,
            int[] outputSignatureLength
    );

    //native RSA verify sign 函数
    public static native long nativeRSAVerify(
            int mode,
            byte[] rsaKeyE,
            int rsaKeyEBitLength,
            byte[] rsaKeyN,
            int rsaKeyNBitLength,
            byte[] signature,
            int signatureLength,
            byte[] dataToVerify,
            int dataToVerifyLength
    );

    //native create New Handle 函数
    public static native double nativeAllocContext();

    //native release Handle 函数
    public static native long nativeFreeContext(
            double digestHandlePtr
    );

    //native digest process 函数
    public native long nativeDigestProcess(
            byte[] digestPtr,
            int inLen,
            byte[] tempData,
            int[] digestLenPtr,
            int digestHandlePtr
    );

    public boolean createCertObject(byte[] arg0, byte[] arg1, byte[] arg2) {
        return false;
    }

    public boolean destroyCertObject(byte[] arg0, byte[] arg1) {
        return false;
    }

    public JKey decryptPrvEnv(JKey arg0, byte[] arg1) {
        return null;
    }

    public EnvkeyParam generateKeyPair_ex(JKey arg0, Mechanism arg1, int arg2,
                                          String productName, String signatureNo) {
        return null;
    }

    public byte[] getCertObject(byte[] arg0) {
        return null;
    }

    /**
     * Hash-only signing is not offered: the method always throws, using the sign error code 8125.
     */
    @Override
    public byte[] signHash(Mechanism mechanism, JKey key, byte[] hash) throws PKIException {
        throw new PKIException("8125",
                "failed signature signature operation" +
                        "function not support in JCaviumLib");
    }

    /**
     * Hash-only verification is likewise always rejected, with code 8126.
     */
    @Override
    public boolean verifySignHash(Mechanism mechanism, JKey key, byte[] hash, byte[] signature) throws PKIException {
        throw new PKIException("8126",
                "failed verify signature operation" +
                        "function not support in JCaviumLib");
    }

    /**
     * Returns the unsigned big-endian magnitude of n without BigInteger's sign byte. A 2048-bit
     * modulus gives a 257-byte toByteArray with a leading zero, len is 256, and the copy starts at
     * index 1. For exponent 65537 (17 bits), len is 3 and all three bytes are copied; for zero,
     * len is 0 and the result is empty.
     */
    public static byte[] roundup8(BigInteger n) {
        int len = (n.bitLength() + 7) / 8;
        byte[] returnthis = new byte[len];
        System.arraycopy(n.toByteArray(), n.toByteArray().length - len, returnthis, 0, len);
        return returnthis;
    }

    /**
     * Encrypts the stream fully in memory, writes the result to out in a single write, and returns
     * the number of bytes written; out is neither flushed nor closed.
     */
    @Override
    public long encrypt(Mechanism mechanism, JKey key, InputStream stream, OutputStream out) throws PKIException {
        byte[] byteData;
        try {
            byteData = doCipher(mechanism, key, true, stream);
            out.write(byteData);
        } catch (Exception e) {
            throw new PKIException("8120", "encryption failed", e);
        }
        // Reached only when the try completed, so byteData is always assigned here.
        return byteData.length;
    }

    /**
     * Decrypting counterpart; a failure while reading, in the cipher, or while writing to out
     * becomes 8121.
     */
    @Override
    public long decrypt(Mechanism mechanism, JKey key, InputStream stream, OutputStream out) throws PKIException {
        byte[] byteData;
        try {
            byteData = doCipher(mechanism, key, false, stream);
            out.write(byteData);
        } catch (Exception e) {
            throw new PKIException("8121", "decryption operation failed", e);
        }
        return byteData.length;
    }

    public String getCfgTagName() {
        return tag;
    }

    /**
     * Stores the configuration reference exactly as given; null is accepted.
     */
    public void setCfgTag(PKIToolConfig cfgTag) {
        this.CfgTag = cfgTag;
    }

    public PKIToolConfig getCfgTag() {
        return this.CfgTag;
    }


}
