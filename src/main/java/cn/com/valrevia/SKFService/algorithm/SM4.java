/*
 * Keeps all key state in the caller's SM4_Context: a setkey call must come first to fill ctx.sk
 * and ctx.mode, and the crypt methods only read them. Each 16-byte block is read big-endian as
 * four 32-bit words, run through 32 rounds and written back in reversed word order. ECB handles
 * every block on its own, while CBC chains the blocks through a private copy of the IV. Decryption
 * is the same block routine driven by the round keys in reverse order.
 */
package cn.com.valrevia.SKFService.algorithm;

import java.io.ByteArrayOutputStream;

/**
 * SM4 block cipher (GB/T 32907) over an SM4_Context: sm4_setkey_enc fills the context's 32 round
 * keys, sm4_crypt_ecb / sm4_crypt_cbc run them. ctx.mode 1 encrypts, 0 decrypts; with
 * ctx.isPadding the input is PKCS#7 padded on encryption and unpadded on decryption, otherwise it
 * must be a whole number of 16-byte blocks.
 */
public class SM4 {
    /**
     * These are the values of ctx.mode; the setkey methods write them, and padding and both crypt
     * methods branch on them.
     */
    public static final int SM4_ENCRYPT = 1;
    public static final int SM4_DECRYPT = 0;

    /**
     * Substitution table read only by tau and indexed by one unsigned byte; its entries are stored
     * as signed bytes and masked back to 0..255 when used.
     */
    private static final byte[] SBOX = {
            (byte) 0xd6, (byte) 0x90, (byte) 0xe9, (byte) 0xfe, (byte) 0xcc, (byte) 0xe1, (byte) 0x3d, (byte) 0xb7,
            (byte) 0x16, (byte) 0xb6, (byte) 0x14, (byte) 0xc2, (byte) 0x28, (byte) 0xfb, (byte) 0x2c, (byte) 0x05,
            (byte) 0x2b, (byte) 0x67, (byte) 0x9a, (byte) 0x76, (byte) 0x2a, (byte) 0xbe, (byte) 0x04, (byte) 0xc3,
            (byte) 0xaa, (byte) 0x44, (byte) 0x13, (byte) 0x26, (byte) 0x49, (byte) 0x86, (byte) 0x06, (byte) 0x99,
            (byte) 0x9c, (byte) 0x42, (byte) 0x50, (byte) 0xf4, (byte) 0x91, (byte) 0xef, (byte) 0x98, (byte) 0x7a,
            (byte) 0x33, (byte) 0x54, (byte) 0x0b, (byte) 0x43, (byte) 0xed, (byte) 0xcf, (byte) 0xac, (byte) 0x62,
            (byte) 0xe4, (byte) 0xb3, (byte) 0x1c, (byte) 0xa9, (byte) 0xc9, (byte) 0x08, (byte) 0xe8, (byte) 0x95,
            (byte) 0x80, (byte) 0xdf, (byte) 0x94, (byte) 0xfa, (byte) 0x75, (byte) 0x8f, (byte) 0x3f, (byte) 0xa6,
            (byte) 0x47, (byte) 0x07, (byte) 0xa7, (byte) 0xfc, (byte) 0xf3, (byte) 0x73, (byte) 0x17, (byte) 0xba,
            (byte) 0x83, (byte) 0x59, (byte) 0x3c, (byte) 0x19, (byte) 0xe6, (byte) 0x85, (byte) 0x4f, (byte) 0xa8,
            (byte) 0x68, (byte) 0x6b, (byte) 0x81, (byte) 0xb2, (byte) 0x71, (byte) 0x64, (byte) 0xda, (byte) 0x8b,
            (byte) 0xf8, (byte) 0xeb, (byte) 0x0f, (byte) 0x4b, (byte) 0x70, (byte) 0x56, (byte) 0x9d, (byte) 0x35,
            (byte) 0x1e, (byte) 0x24, (byte) 0x0e, (byte) 0x5e, (byte) 0x63, (byte) 0x58, (byte) 0xd1, (byte) 0xa2,
            (byte) 0x25, (byte) 0x22, (byte) 0x7c, (byte) 0x3b, (byte) 0x01, (byte) 0x21, (byte) 0x78, (byte) 0x87,
            (byte) 0xd4, (byte) 0x00, (byte) 0x46, (byte) 0x57, (byte) 0x9f, (byte) 0xd3, (byte) 0x27, (byte) 0x52,
            (byte) 0x4c, (byte) 0x36, (byte) 0x02, (byte) 0xe7, (byte) 0xa0, (byte) 0xc4, (byte) 0xc8, (byte) 0x9e,
            (byte) 0xea, (byte) 0xbf, (byte) 0x8a, (byte) 0xd2, (byte) 0x40, (byte) 0xc7, (byte) 0x38, (byte) 0xb5,
            (byte) 0xa3, (byte) 0xf7, (byte) 0xf2, (byte) 0xce, (byte) 0xf9, (byte) 0x61, (byte) 0x15, (byte) 0xa1,
            (byte) 0xe0, (byte) 0xae, (byte) 0x5d, (byte) 0xa4, (byte) 0x9b, (byte) 0x34, (byte) 0x1a, (byte) 0x55,
            (byte) 0xad, (byte) 0x93, (byte) 0x32, (byte) 0x30, (byte) 0xf5, (byte) 0x8c, (byte) 0xb1, (byte) 0xe3,
            (byte) 0x1d, (byte) 0xf6, (byte) 0xe2, (byte) 0x2e, (byte) 0x82, (byte) 0x66, (byte) 0xca, (byte) 0x60,
            (byte) 0xc0, (byte) 0x29, (byte) 0x23, (byte) 0xab, (byte) 0x0d, (byte) 0x53, (byte) 0x4e, (byte) 0x6f,
            (byte) 0xd5, (byte) 0xdb, (byte) 0x37, (byte) 0x45, (byte) 0xde, (byte) 0xfd, (byte) 0x8e, (byte) 0x2f,
            (byte) 0x03, (byte) 0xff, (byte) 0x6a, (byte) 0x72, (byte) 0x6d, (byte) 0x6c, (byte) 0x5b, (byte) 0x51,
            (byte) 0x8d, (byte) 0x1b, (byte) 0xaf, (byte) 0x92, (byte) 0xbb, (byte) 0xdd, (byte) 0xbc, (byte) 0x7f,
            (byte) 0x11, (byte) 0xd9, (byte) 0x5c, (byte) 0x41, (byte) 0x1f, (byte) 0x10, (byte) 0x5a, (byte) 0xd8,
            (byte) 0x0a, (byte) 0xc1, (byte) 0x31, (byte) 0x88, (byte) 0xa5, (byte) 0xcd, (byte) 0x7b, (byte) 0xbd,
            (byte) 0x2d, (byte) 0x74, (byte) 0xd0, (byte) 0x12, (byte) 0xb8, (byte) 0xe5, (byte) 0xb4, (byte) 0xb0,
            (byte) 0x89, (byte) 0x69, (byte) 0x97, (byte) 0x4a, (byte) 0x0c, (byte) 0x96, (byte) 0x77, (byte) 0x7e,
            (byte) 0x65, (byte) 0xb9, (byte) 0xf1, (byte) 0x09, (byte) 0xc5, (byte) 0x6e, (byte) 0xc6, (byte) 0x84,
            (byte) 0x18, (byte) 0xf0, (byte) 0x7d, (byte) 0xec, (byte) 0x3a, (byte) 0xdc, (byte) 0x4d, (byte) 0x20,
            (byte) 0x79, (byte) 0xee, (byte) 0x5f, (byte) 0x3e, (byte) 0xd7, (byte) 0xcb, (byte) 0x39, (byte) 0x48
    };

    /**
     * Four constants XORed into the four key words before the key schedule begins.
     */
    private static final long[] FK = {0xa3b1bac6L, 0x56aa3350L, 0x677d9197L, 0xb27022dcL};

    /**
     * Reads the four bytes at i as one unsigned big-endian word, so bytes 01 02 03 04 give
     * 0x01020304; a long is used so that a set top bit never makes the word negative.
     */
    private static long getULong(byte[] b, int i) {
        return ((long) (b[i] & 0xff) << 24) | ((long) (b[i + 1] & 0xff) << 16)
                | ((long) (b[i + 2] & 0xff) << 8) | (long) (b[i + 3] & 0xff);
    }

    private static void putULong(long n, byte[] b, int i) {
        b[i] = (byte) (n >>> 24);
        b[i + 1] = (byte) (n >>> 16);
        b[i + 2] = (byte) (n >>> 8);
        b[i + 3] = (byte) n;
    }

    /**
     * Rotates a 32-bit word held in a long, and the mask drops bits shifted past bit 31, so
     * rotl(0x80000001, 1) = 0x00000003.
     */
    private static long rotl(long x, int n) {
        return ((x << n) | (x >>> (32 - n))) & 0xffffffffL;
    }

    /** The non-linear part: each byte through the S-box. */
    private static long tau(long a) {
        return ((long) (SBOX[(int) (a >>> 24) & 0xff] & 0xff) << 24)
                | ((long) (SBOX[(int) (a >>> 16) & 0xff] & 0xff) << 16)
                | ((long) (SBOX[(int) (a >>> 8) & 0xff] & 0xff) << 8)
                | (long) (SBOX[(int) a & 0xff] & 0xff);
    }

    /**
     * Transform for the encryption rounds; keyT below differs only in its rotations of 13 and 23
     * bits and is used by the key schedule.
     */
    private static long roundT(long a) {
        long b = tau(a);
        return b ^ rotl(b, 2) ^ rotl(b, 10) ^ rotl(b, 18) ^ rotl(b, 24);
    }

    private static long keyT(long a) {
        long b = tau(a);
        return b ^ rotl(b, 13) ^ rotl(b, 23);
    }

    /**
     * Builds round constant i byte by byte as (4i+j)*7 mod 256 for j = 0..3, so ck(0) = 0x00070e15
     * and ck(1) = 0x1c232a31.
     */
    private static long ck(int i) {
        long v = 0;
        for (int j = 0; j < 4; j++) {
            v = (v << 8) | (((4 * i + j) * 7) & 0xff);
        }
        return v;
    }

    /**
     * Each k[i+4] depends on the four words before it, so the 32 round keys must be produced in
     * order, and sk receives k[4..35]; the key length of 16 is checked by the setkey callers.
     */
    private void setKey(long[] sk, byte[] key) {
        long[] k = new long[36];
        for (int i = 0; i < 4; i++) {
            k[i] = getULong(key, i * 4) ^ FK[i];
        }
        for (int i = 0; i < 32; i++) {
            k[i + 4] = k[i] ^ keyT(k[i + 1] ^ k[i + 2] ^ k[i + 3] ^ ck(i));
            sk[i] = k[i + 4];
        }
    }

    /**
     * Runs all 32 rounds on the block at inOff. Every input word is read into x before anything is
     * written, so in and out could share storage. The output is x[35], x[34], x[33], x[32] in that
     * order.
     */
    private void oneRound(long[] sk, byte[] in, int inOff, byte[] out, int outOff) {
        long[] x = new long[36];
        for (int i = 0; i < 4; i++) {
            x[i] = getULong(in, inOff + i * 4);
        }
        for (int i = 0; i < 32; i++) {
            x[i + 4] = x[i] ^ roundT(x[i + 1] ^ x[i + 2] ^ x[i + 3] ^ sk[i]);
        }
        for (int i = 0; i < 4; i++) {
            putULong(x[35 - i], out, outOff + i * 4);
        }
    }

    /**
     * The key must be exactly 16 bytes, and ctx.sk must have room for 32 entries because setKey
     * writes indices 0..31.
     */
    public void sm4_setkey_enc(SM4_Context ctx, byte[] key) throws Exception {
        if (ctx == null) {
            throw new Exception("ctx is null!");
        }
        if (key == null || key.length != 16) {
            throw new Exception("key error!");
        }
        ctx.mode = SM4_ENCRYPT;
        setKey(ctx.sk, key);
    }

    public void sm4_setkey_dec(SM4_Context ctx, byte[] key) throws Exception {
        if (ctx == null) {
            throw new Exception("ctx is null!");
        }
        if (key == null || key.length != 16) {
            throw new Exception("key error!");
        }
        ctx.mode = SM4_DECRYPT;
        setKey(ctx.sk, key);
        // Only the first half is looped over, so each pair is swapped once; looping to 31 would
        // swap every pair back.
        for (int i = 0; i < 16; i++) {
            long t = ctx.sk[i];
            ctx.sk[i] = ctx.sk[31 - i];
            ctx.sk[31 - i] = t;
        }
    }

    private static byte[] padding(byte[] input, int mode) {
        if (mode == SM4_ENCRYPT) {
            // Adds 1 to 16 bytes, each equal to the count: 20 bytes gain twelve 0x0c bytes for a
            // total of 32, and 16 bytes gain a whole block of 0x10.
            int p = 16 - input.length % 16;
            byte[] ret = new byte[input.length + p];
            System.arraycopy(input, 0, ret, 0, input.length);
            for (int i = 0; i < p; i++) {
                ret[input.length + i] = (byte) p;
            }
            return ret;
        }
        // The last byte gives the count to drop, so 32 bytes ending in 0x0c come back as 20.
        int p = input[input.length - 1] & 0xff;
        byte[] ret = new byte[input.length - p];
        System.arraycopy(input, 0, ret, 0, ret.length);
        return ret;
    }

    public byte[] sm4_crypt_ecb(SM4_Context ctx, byte[] input) throws Exception {
        if (input == null) {
            throw new Exception("input is null!");
        }
        // Padding is applied before the length check, so with isPadding any length becomes whole
        // blocks; an empty input encrypts to one block of 0x10. Without padding, the caller must
        // supply whole blocks.
        if (ctx.isPadding && ctx.mode == SM4_ENCRYPT) {
            input = padding(input, SM4_ENCRYPT);
        }
        if (input.length % 16 != 0) {
            throw new Exception("input length is not a multiple of 16");
        }
        byte[] out = new byte[input.length];
        for (int off = 0; off < input.length; off += 16) {
            oneRound(ctx.sk, input, off, out, off);
        }
        // Unpadding runs only after every block is decrypted, because the count byte is readable
        // only in plaintext.
        if (ctx.isPadding && ctx.mode == SM4_DECRYPT) {
            out = padding(out, SM4_DECRYPT);
        }
        return out;
    }

    public byte[] sm4_crypt_cbc(SM4_Context ctx, byte[] iv, byte[] input) throws Exception {
        if (iv == null || iv.length != 16) {
            throw new Exception("iv error!");
        }
        if (input == null) {
            throw new Exception("input is null!");
        }
        if (ctx.isPadding && ctx.mode == SM4_ENCRYPT) {
            input = padding(input, SM4_ENCRYPT);
        }
        if (input.length % 16 != 0) {
            throw new Exception("input length is not a multiple of 16");
        }
        // Cloned so that chaining never writes into the caller's iv array.
        byte[] chain = iv.clone();
        ByteArrayOutputStream bous = new ByteArrayOutputStream();
        byte[] block = new byte[16];
        byte[] out = new byte[16];
        for (int off = 0; off < input.length; off += 16) {
            if (ctx.mode == SM4_ENCRYPT) {
                // Each plaintext block is XORed with the previous ciphertext, with the IV for the
                // first block, then encrypted, and the result becomes the next chain value.
                for (int i = 0; i < 16; i++) {
                    block[i] = (byte) (input[off + i] ^ chain[i]);
                }
                oneRound(ctx.sk, block, 0, out, 0);
                System.arraycopy(out, 0, chain, 0, 16);
            } else {
                // The ciphertext block is decrypted and XORed with the previous ciphertext. The
                // chain is then refilled from input, because out now holds plaintext.
                oneRound(ctx.sk, input, off, out, 0);
                for (int i = 0; i < 16; i++) {
                    out[i] = (byte) (out[i] ^ chain[i]);
                }
                System.arraycopy(input, off, chain, 0, 16);
            }
            // write copies the bytes of out, so the single 16-byte buffer can be reused on each
            // pass.
            bous.write(out, 0, 16);
        }
        byte[] result = bous.toByteArray();
        if (ctx.isPadding && ctx.mode == SM4_DECRYPT) {
            result = padding(result, SM4_DECRYPT);
        }
        return result;
    }
}
