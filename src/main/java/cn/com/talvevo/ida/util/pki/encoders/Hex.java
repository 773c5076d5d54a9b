/*
 * Hex text for the toolkit: each method hands its arguments unchanged to the Bouncy Castle Hex
 * encoder and returns its result.
 */
package cn.com.talvevo.ida.util.pki.encoders;

/**
 * Lower-case hexadecimal for the toolkit. Decoding accepts either case and skips white space.
 */
public class Hex {

    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.encode(data);
    }

    /**
     * Encodes only the bytes from data[off] up to data[off + length - 1]. Each byte becomes two
     * characters, so off 2 and length 3 give six output bytes.
     */
    public static byte[] encode(byte[] data, int off, int length) {
        return org.bouncycastle.util.encoders.Hex.encode(data, off, length);
    }

    public static String encodeToString(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }

    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Hex.decode(data);
    }

    public static byte[] decode(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.decode(data);
    }
}
