package cn.com.valrevia.SKFService.algorithm;

import java.nio.charset.Charset;

/**
 * RC4 stream cipher for SKF_RC4Encrypt / SKF_RC4Decrypt, done locally (no card command). The key
 * is the text's bytes; encryption takes the data as text in the given charset, decryption gives
 * the plain bytes back as UTF-8 text.
 */
public class RC4Util {

    public static byte[] encryRC4Byte(String key, String data, String charset) throws Exception {
        if (key == null || key.length() == 0 || data == null) {
            return null;
        }
        Charset cs = Charset.forName(charset);
        return rc4(data.getBytes(cs), key.getBytes(Charset.forName("UTF-8")));
    }

    public static String decryRC4(byte[] data, String key) {
        if (data == null || key == null || key.length() == 0) {
            return null;
        }
        return new String(rc4(data, key.getBytes(Charset.forName("UTF-8"))), Charset.forName("UTF-8"));
    }

    private static byte[] rc4(byte[] input, byte[] key) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[input.length];
        for (int n = 0, i = 0, j = 0; n < input.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (input[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
