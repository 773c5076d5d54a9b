/*
 * Runs SM4 over whole 16-byte blocks, building a fresh BouncyCastle engine from the context's key
 * and direction on every call. A caller first sets the key and direction with sm4_setkey_enc or
 * sm4_setkey_dec, then calls sm4_crypt_ecb or sm4_crypt_cbc; a crypt call before that fails with
 * "key not set!". Padding, when the context asks for it, applies to each call on its own.
 */
package cn.com.talvevo.ida.util.pki.cipher.softsm;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 (GB/T 32907) in ECB and CBC mode with optional PKCS#7 padding (added when encrypting,
 * checked and removed when decrypting). The block cipher is BouncyCastle's SM4Engine.
 * When sm4_crypt_cbc is called again with the same context and the same IV array, it carries on
 * the chain from the previous call, so data may be given in parts of whole blocks.
 */
public class SM4 {

    /**
     * These values are stored in Sm4_Context.mode; the crypt methods treat any value other than
     * SM4_ENCRYPT as decryption.
     */
    public static final int SM4_ENCRYPT = 1;
    public static final int SM4_DECRYPT = 0;

    private static final int BLOCK = 16;

    public void sm4_setkey_enc(Sm4_Context ctx, byte[] key) throws Exception {
        setKey(ctx, key, SM4_ENCRYPT);
    }

    public void sm4_setkey_dec(Sm4_Context ctx, byte[] key) throws Exception {
        setKey(ctx, key, SM4_DECRYPT);
    }

    private void setKey(Sm4_Context ctx, byte[] key, int mode) throws Exception {
        if (ctx == null) {
            throw new Exception("ctx is null!");
        }
        // SM4 keys are 128 bits, so anything other than exactly 16 bytes is refused before the
        // context is changed.
        if (key == null || key.length != 16) {
            throw new Exception("key error!");
        }
        ctx.mode = mode;
        ctx.key = key.clone();
        // Setting a key drops any carried CBC chain, so the next sm4_crypt_cbc starts from its IV.
        ctx.cbcIvRef = null;
        ctx.cbcChain = null;
    }

    public byte[] sm4_crypt_ecb(Sm4_Context ctx, byte[] input) throws Exception {
        if (input == null) {
            throw new Exception("input is null!");
        }
        boolean enc = ctx.mode == SM4_ENCRYPT;
        // Padding is added before the block check, so when encrypting with padding on, any input
        // length passes; otherwise the length must be a multiple of 16.
        if (ctx.isPadding && enc) {
            input = padding(input);
        }
        checkBlocks(input);
        SM4Engine engine = engine(ctx);
        byte[] out = new byte[input.length];
        for (int off = 0; off < input.length; off += BLOCK) {
            engine.processBlock(input, off, out, off);
        }
        if (ctx.isPadding && !enc) {
            out = unpadding(out);
        }
        return out;
    }

    public byte[] sm4_crypt_cbc(Sm4_Context ctx, byte[] iv, byte[] input) throws Exception {
        if (iv == null || iv.length != BLOCK) {
            throw new Exception("iv error!");
        }
        if (input == null) {
            throw new Exception("input is null!");
        }
        boolean enc = ctx.mode == SM4_ENCRYPT;
        if (ctx.isPadding && enc) {
            input = padding(input);
        }
        checkBlocks(input);
        // The chain carries on only when the same IV array object is passed again (reference
        // equality, not equal contents). For example, with padding off, encrypting 32 bytes and
        // then 16 more with one iv array gives the same output as a single 48-byte call.
        byte[] chain = (ctx.cbcIvRef == iv && ctx.cbcChain != null) ? ctx.cbcChain.clone() : iv.clone();
        SM4Engine engine = engine(ctx);
        byte[] out = new byte[input.length];
        byte[] block = new byte[BLOCK];
        for (int off = 0; off < input.length; off += BLOCK) {
            if (enc) {
                for (int i = 0; i < BLOCK; i++) {
                    block[i] = (byte) (input[off + i] ^ chain[i]);
                }
                engine.processBlock(block, 0, out, off);
                System.arraycopy(out, off, chain, 0, BLOCK);
            } else {
                engine.processBlock(input, off, block, 0);
                for (int i = 0; i < BLOCK; i++) {
                    out[off + i] = (byte) (block[i] ^ chain[i]);
                }
                // In decryption the next chaining value is the ciphertext block just read.
                System.arraycopy(input, off, chain, 0, BLOCK);
            }
        }
        ctx.cbcIvRef = iv;
        ctx.cbcChain = chain;
        if (ctx.isPadding && !enc) {
            out = unpadding(out);
        }
        return out;
    }

    private SM4Engine engine(Sm4_Context ctx) throws Exception {
        if (ctx.key == null) {
            throw new Exception("key not set!");
        }
        SM4Engine engine = new SM4Engine();
        engine.init(ctx.mode == SM4_ENCRYPT, new KeyParameter(ctx.key));
        return engine;
    }

    private static void checkBlocks(byte[] input) throws Exception {
        if (input.length % BLOCK != 0) {
            throw new Exception("input length is not a multiple of 16!");
        }
    }

    private static byte[] padding(byte[] input) {
        // p is always 1 to 16. A 20-byte input gets 12 bytes of value 12, making 32 bytes; a
        // 16-byte input gets a full extra block of value 16, also making 32.
        int p = BLOCK - input.length % BLOCK;
        byte[] ret = new byte[input.length + p];
        System.arraycopy(input, 0, ret, 0, input.length);
        for (int i = 0; i < p; i++) {
            ret[input.length + i] = (byte) p;
        }
        return ret;
    }

    private static byte[] unpadding(byte[] input) throws Exception {
        if (input.length == 0) {
            throw new Exception("padding error!");
        }
        int p = input[input.length - 1] & 0xff;
        // The last byte gives the pad length. It must be 1 to 16 and fit in the data, and every
        // pad byte must equal it; otherwise the call fails with "padding error!".
        if (p < 1 || p > BLOCK || p > input.length) {
            throw new Exception("padding error!");
        }
        for (int i = input.length - p; i < input.length; i++) {
            if ((input[i] & 0xff) != p) {
                throw new Exception("padding error!");
            }
        }
        byte[] ret = new byte[input.length - p];
        System.arraycopy(input, 0, ret, 0, ret.length);
        return ret;
    }
}
