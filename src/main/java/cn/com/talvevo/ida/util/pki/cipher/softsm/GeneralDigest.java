package cn.com.talvevo.ida.util.pki.cipher.softsm;

/**
 * Base of the Merkle-Damgard digests with 32-bit words and a 64-bit big-endian bit length (SM3):
 * gathers input into words, counts the bytes, and pads at the end (0x80, zeros, length).
 */
public abstract class GeneralDigest {

    private final byte[] xBuf = new byte[4];
    private int xBufOff;
    private long byteCount;

    protected GeneralDigest() {
        xBufOff = 0;
    }

    protected GeneralDigest(GeneralDigest t) {
        System.arraycopy(t.xBuf, 0, xBuf, 0, t.xBuf.length);
        xBufOff = t.xBufOff;
        byteCount = t.byteCount;
    }

    public void update(byte input) {
        xBuf[xBufOff++] = input;
        if (xBufOff == xBuf.length) {
            ProcessWord(xBuf, 0);
            xBufOff = 0;
        }
        byteCount++;
    }

    public void BlockUpdate(byte[] input, int inOff, int length) {
        // fill the current word
        while (xBufOff != 0 && length > 0) {
            update(input[inOff]);
            inOff++;
            length--;
        }
        // whole words
        while (length > xBuf.length) {
            ProcessWord(input, inOff);
            inOff += xBuf.length;
            length -= xBuf.length;
            byteCount += xBuf.length;
        }
        // the rest
        while (length > 0) {
            update(input[inOff]);
            inOff++;
            length--;
        }
    }

    public void Finish() {
        long bitLength = byteCount << 3;
        update((byte) 128);
        while (xBufOff != 0) {
            update((byte) 0);
        }
        ProcessLength(bitLength);
        ProcessBlock();
    }

    public void reset() {
        byteCount = 0;
        xBufOff = 0;
        for (int i = 0; i < xBuf.length; i++) {
            xBuf[i] = 0;
        }
    }

    public abstract void ProcessWord(byte[] in, int inOff);

    public abstract void ProcessLength(long bitLength);

    public abstract void ProcessBlock();
}
