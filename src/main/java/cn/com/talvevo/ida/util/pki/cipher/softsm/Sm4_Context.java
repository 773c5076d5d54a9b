package cn.com.talvevo.ida.util.pki.cipher.softsm;

/**
 * State of one SM4 use: direction and key (set by SM4.sm4_setkey_enc/dec), PKCS#7 padding on or
 * off, and the CBC chaining value carried from one call to the next with the same IV array.
 */
public class Sm4_Context {

    /** SM4.SM4_ENCRYPT or SM4.SM4_DECRYPT. */
    public int mode = SM4.SM4_ENCRYPT;
    public byte[] key;
    public boolean isPadding = true;

    /** The IV array last given to sm4_crypt_cbc and the chaining value reached after it. */
    byte[] cbcIvRef;
    byte[] cbcChain;

    public Sm4_Context() {
    }
}
