package cn.com.talvevo.ida.util.pki.cipher;

/**
 * A key as the toolkit passes it around: a type name ("RSA_Public", "SM2_Private", "SM4", ...)
 * and its encoded bytes, or the number of a key kept inside a device (keyID, -1 when none).
 */
public class JKey {

    private String keyType;
    private byte[] key;
    private long keyID = -1L;
    /** Curve name of a device-held EC key that has no bytes here. */
    private String ecdsaType;

    public JKey() {
    }

    public JKey(String keyType, byte[] key) {
        this.keyType = keyType;
        this.key = key;
    }

    public JKey(String keyType, int keyID) {
        this.keyType = keyType;
        this.keyID = keyID;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public long getKeyID() {
        return keyID;
    }

    public String getEcdsaType() {
        return ecdsaType;
    }
}
