/*
 * The contract each crypto library implements: every operation takes a Mechanism naming the
 * algorithm and, where needed, a JKey, and reports failure as PKIException. One-shot operations
 * come in byte-array and InputStream forms. Multi-part operations go through a JHandle returned by
 * an Init method, which must then be passed to the matching Update calls and one Final call, in
 * that order. The interface also covers key and random generation, key wrapping, certificate
 * objects and the configuration the session was set up with.
 */
package cn.com.talvevo.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.PKIToolConfig;
import cn.com.talvevo.ida.util.pki.cipher.param.EnvkeyParam;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A crypto library as JCrypto hands it out ("JSOFT_LIB" and the device libraries): digest, MAC,
 * sign/verify, encrypt/decrypt (whole, from a stream, or in parts through a JHandle), key
 * generation and key wrapping, each with a Mechanism naming the algorithm.
 */
public interface Session {

    /**
     * The byte[] and InputStream overloads of each one-shot operation take the same mechanism and
     * key; only the way the data arrives differs.
     */
    byte[] digest(Mechanism mech, byte[] data) throws PKIException;

    byte[] digest(Mechanism mech, InputStream in) throws PKIException;

    byte[] mac(Mechanism mech, JKey key, byte[] data) throws PKIException;

    byte[] mac(Mechanism mech, JKey key, InputStream in) throws PKIException;

    /**
     * verifyMac and verifySign report the outcome as a boolean rather than handing back a
     * recomputed value.
     */
    boolean verifyMac(Mechanism mech, JKey key, byte[] data, byte[] mac) throws PKIException;

    boolean verifyMac(Mechanism mech, JKey key, InputStream in, byte[] mac) throws PKIException;

    byte[] sign(Mechanism mech, JKey key, byte[] data) throws PKIException;

    byte[] sign(Mechanism mech, JKey key, InputStream in) throws PKIException;

    boolean verifySign(Mechanism mech, JKey key, byte[] data, byte[] signature) throws PKIException;

    boolean verifySign(Mechanism mech, JKey key, InputStream in, byte[] signature) throws PKIException;

    /**
     * hashData is already a digest, so the caller must hash the data first with the digest the
     * mechanism expects.
     */
    byte[] signHash(Mechanism mech, JKey key, byte[] hashData) throws PKIException;

    boolean verifySignHash(Mechanism mech, JKey key, byte[] hashData, byte[] signature) throws PKIException;

    byte[] encrypt(Mechanism mech, JKey key, byte[] data) throws PKIException;

    byte[] encrypt(Mechanism mech, JKey key, InputStream in) throws PKIException;

    /**
     * The stream-to-stream forms write their result to out and return a long instead of the bytes.
     */
    long encrypt(Mechanism mech, JKey key, InputStream in, OutputStream out) throws PKIException;

    byte[] decrypt(Mechanism mech, JKey key, byte[] cipher) throws PKIException;

    byte[] decrypt(Mechanism mech, JKey key, InputStream in) throws PKIException;

    long decrypt(Mechanism mech, JKey key, InputStream in, OutputStream out) throws PKIException;

    /**
     * The JHandle from encryptInit carries the state; each encryptUpdate and the closing
     * encryptFinal take it together with the same mechanism.
     */
    JHandle encryptInit(Mechanism mech, JKey key) throws PKIException;

    byte[] encryptUpdate(JHandle hd, Mechanism mech, byte[] in) throws PKIException;

    byte[] encryptFinal(JHandle hd, Mechanism mech, byte[] in) throws PKIException;

    JHandle decryptInit(Mechanism mech, JKey key) throws PKIException;

    byte[] decryptUpdate(JHandle hd, Mechanism mech, byte[] in) throws PKIException;

    byte[] decryptFinal(JHandle hd, Mechanism mech, byte[] in) throws PKIException;

    /**
     * Unlike the cipher calls, Update and Final here take only the handle, because the mechanism
     * and key were fixed at Init; one SignFinal overload also takes a p7SignatureLength.
     */
    JHandle SignInit(Mechanism mech, JKey prvKey) throws PKIException;

    void SignUpdate(JHandle hd, byte[] data) throws PKIException;

    byte[] SignFinal(JHandle hd) throws PKIException;

    byte[] SignFinal(JHandle hd, int p7SignatureLength) throws PKIException;

    JHandle VerifyInit(Mechanism mech, JKey pubKey) throws PKIException;

    void VerifyUpdate(JHandle hd, byte[] data) throws PKIException;

    boolean VerifyFinal(JHandle hd, byte[] signature) throws PKIException;

    /**
     * Multi-part digest, in the same Init, Update, Final order, with no key.
     */
    JHandle DigestInit(Mechanism mech) throws PKIException;

    void DigestUpdate(JHandle hd, byte[] in) throws PKIException;

    byte[] DigestFinal(JHandle hd) throws PKIException;

    JKey generateKey(Mechanism mech, int keyLen) throws PKIException;

    JKeyPair generateKeyPair(Mechanism mech, int keyLen) throws PKIException;

    EnvkeyParam generateKeyPair_ex(JKey cert, Mechanism encAlg, int keyLen, String userId, String persistLabel)
            throws PKIException;

    boolean DestroyKeyPair(Mechanism mech) throws PKIException;

    boolean updateKeyPair(Mechanism mech, JKey masterKey, JKey newKey, int alg) throws PKIException;

    JKey generatePBEKey(Mechanism mech, char[] passwd) throws PKIException;

    byte[] generateRandom(Mechanism mech, int len) throws PKIException;

    /**
     * WrapKeyEnc returns a list of byte arrays, while the WrapPriKey forms return one array; the
     * second WrapPriKey overload adds a saltKEK key.
     */
    List<byte[]> WrapKeyEnc(JKey encKey, JKey key, Mechanism encMech, Mechanism keyType, byte[] data)
            throws PKIException;

    byte[] WrapPriKey(JKey encKey, JKey key, Mechanism encMech, Mechanism keyType, JKey wrapKey)
            throws PKIException;

    byte[] WrapPriKey(JKey encKey, JKey key, Mechanism encMech, Mechanism keyType, JKey wrapKey, JKey saltKEK)
            throws PKIException;

    JKey decryptPrvEnv(JKey wrapKey, byte[] prvEnv) throws PKIException;

    boolean createCertObject(byte[] certType, byte[] certAttr, byte[] certAttrName) throws PKIException;

    boolean destroyCertObject(byte[] cn, byte[] destroyInfo) throws PKIException;

    byte[] getCertObject(byte[] cn) throws PKIException;

    /** The library name this session belongs to. */
    String getCfgTagName();

    void setCfgTag(PKIToolConfig config);

    /** The pkitool.ini settings given at initialize, or null when none were. */
    PKIToolConfig getCfgTag();
}
