/*
 * Named algorithm constants, each a Mechanism built from one name string, that callers pass as the
 * mech argument of Session methods. They cover SM3 and SM2, RSA encryption and signatures, MACs,
 * AES and DESede in several modes, the SM1, SM4 and SF33 modes, and bare key-type names.
 */
package cn.com.talvevo.ida.util.pki.cipher;

/**
 * Ready-made mechanisms. They are shared objects: clone one before giving it a parameter.
 */
public class Mechanisms {

    /**
     * SM3_SM2_HASH differs from SM3_SM2 only in its name string. RSA_PKCS is written in
     * algorithm/mode/padding form, like the block-cipher names further down.
     */
    public static final Mechanism SM3 = new Mechanism("SM3");
    public static final Mechanism SM3_SM2 = new Mechanism("SM3withSM2Encryption");
    public static final Mechanism SM3_SM2_HASH = new Mechanism("SM3HashWithSM2Encryption");
    public static final Mechanism SM2_RAW = new Mechanism("SM2_RAW");
    public static final Mechanism RSA_PKCS = new Mechanism("RSA/ECB/PKCS1PADDING");

    /**
     * RSA signature names, one per digest, each of the form <digest>withRSAEncryption.
     */
    public static final Mechanism MD5_RSA = new Mechanism("MD5withRSAEncryption");
    public static final Mechanism SHA1_RSA = new Mechanism("SHA1withRSAEncryption");
    public static final Mechanism SHA224_RSA = new Mechanism("SHA224withRSAEncryption");
    public static final Mechanism SHA256_RSA = new Mechanism("SHA256withRSAEncryption");
    public static final Mechanism SHA384_RSA = new Mechanism("SHA384withRSAEncryption");
    public static final Mechanism SHA512_RSA = new Mechanism("SHA512withRSAEncryption");

    public static final Mechanism CMAC_AES = new Mechanism("AESCMAC");
    public static final Mechanism CMAC_DES3 = new Mechanism("DESEDEMAC");
    public static final Mechanism CMAC_SF33 = new Mechanism("SSF33CMAC");
    public static final Mechanism CMAC_SM1 = new Mechanism("SM1CMAC");
    public static final Mechanism CMAC_SM4 = new Mechanism("SM4CMAC");

    /**
     * With the NoPadding variants the caller handles padding, so the input must already be a
     * multiple of the 16-byte AES block.
     */
    public static final Mechanism AES_CBC = new Mechanism("AES/CBC/PKCS7Padding");
    public static final Mechanism AES_ECB = new Mechanism("AES/ECB/PKCS7Padding");
    public static final Mechanism AES_XTS = new Mechanism("AES/XTS/PKCS7Padding");
    public static final Mechanism AES_CTR = new Mechanism("AES/CTR/PKCS7Padding");
    public static final Mechanism AES_CBC_NOPADDING = new Mechanism("AES/CBC/NoPadding");
    public static final Mechanism AES_ECB_NOPADDING = new Mechanism("AES/ECB/NoPadding");

    /**
     * These are the DESede counterparts of the AES names; with NoPadding the input must be a
     * multiple of the 8-byte DESede block.
     */
    public static final Mechanism DES3_CBC = new Mechanism("DESede/CBC/PKCS7Padding");
    public static final Mechanism DES3_ECB = new Mechanism("DESede/ECB/PKCS7Padding");
    public static final Mechanism DES3_CBC_NOPADDING = new Mechanism("DESede/CBC/NoPadding");
    public static final Mechanism DES3_ECB_NOPADDING = new Mechanism("DESede/ECB/NoPadding");

    /**
     * An underscore joins algorithm and mode, and there is no padding part; SM1_CBC and SM1_ECB
     * carry the string SCB2.
     */
    public static final Mechanism SM1_CBC = new Mechanism("SCB2_CBC");
    public static final Mechanism SM1_ECB = new Mechanism("SCB2_ECB");
    public static final Mechanism SM4_CBC = new Mechanism("SM4_CBC");
    public static final Mechanism SM4_ECB = new Mechanism("SM4_ECB");
    public static final Mechanism SM4_XTS = new Mechanism("SM4_XTS");
    public static final Mechanism SM4_CTR = new Mechanism("SM4_CTR");
    public static final Mechanism SF33_CBC = new Mechanism("SF33_CBC");
    public static final Mechanism SF33_ECB = new Mechanism("SF33_ECB");

    /**
     * Algorithm names with no mode or padding; SM4 has no _KEY suffix in its constant name.
     */
    public static final Mechanism AES_KEY = new Mechanism("AES");
    public static final Mechanism DES3_KEY = new Mechanism("DESede");
    public static final Mechanism SM1_KEY = new Mechanism("SCB2");
    public static final Mechanism SF33_KEY = new Mechanism("SF33");
    public static final Mechanism SM4 = new Mechanism("SM4");

    /**
     * Private, so the class is never instantiated and the constants are reached statically.
     */
    private Mechanisms() {
    }
}
