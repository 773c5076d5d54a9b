package cn.com.talvevo.ida.util.pki.encoders;

/**
 * Base64 (RFC 4648, standard alphabet, padded) for the toolkit. Decoding skips white space.
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.encode(data);
    }

    public static String encodeToString(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }

    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }

    public static byte[] decode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }

    /** Decodes text known to be clean Base64 (no line breaks or other characters). */
    public static byte[] decodeFast(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
