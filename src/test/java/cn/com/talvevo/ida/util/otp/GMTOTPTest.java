/*
 * Checks SM3TOTP and SM4TOTP against values rebuilt here step by step. challenge lays out the
 * 16-byte input, sm3 and sm4 run the BouncyCastle primitives with the fixed key, and digits folds
 * the output into 8 decimal digits. Time steps are 60 seconds. The tests also cover a step offset,
 * counter and extension, zero padding of short values, and rejection of a short key or extension.
 */
package cn.com.talvevo.ida.util.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.com.talvevo.ida.util.pki.PKIException;

import java.util.Date;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * GM TOTP: challenge = time step (8 bytes) || counter (4) || extension, zero-padded to 16 bytes;
 * SM3(key || challenge) or the last SM4-CBC block (zero IV) of the challenge; the big-endian
 * words summed mod 2^32; the last 8 decimal digits. Expected values are computed here with
 * BouncyCastle's own SM3/SM4.
 */
public class GMTOTPTest {

    private static final byte[] KEY = Hex.decode("0123456789abcdeffedcba9876543210");
    /**
     * 1_700_000_123_456 ms divided by 60_000 gives time step 28_333_335.
     */
    private static final Date TIME = new Date(1_700_000_123_456L);

    private static byte[] challenge(long step, int count, byte[] ext) {
        byte[] c = new byte[16];
        for (int i = 0; i < 8; i++) {
            // Stored big-endian: the highest byte of step lands in c[0] and the lowest in c[7].
            c[7 - i] = (byte) (step >> (8 * i));
        }
        // With count 0 the counter and extension are left out and bytes 8 to 15 stay zero. ext is
        // read only when count is positive, which is why null is passed for the time-only case.
        if (count > 0) {
            for (int i = 0; i < 4; i++) {
                c[11 - i] = (byte) (count >> (8 * i));
            }
            System.arraycopy(ext, 0, c, 12, 4);
        }
        return c;
    }

    private static String digits(byte[] out) {
        long v = 0;
        for (int i = 0; i < out.length; i += 4) {
            // Each 4-byte group is read as an unsigned big-endian word, so sm3 output gives 8
            // words and sm4 output gives 4.
            v += ((out[i] & 0xffL) << 24) | ((out[i + 1] & 0xffL) << 16) | ((out[i + 2] & 0xffL) << 8) | (out[i + 3] & 0xffL);
        }
        // Only the low 32 bits of the sum are kept, then the last 8 decimal digits, left-padded
        // with zeros. For example, a value of 1234567 prints as 01234567.
        return String.format("%08d", (v & 0xffffffffL) % 100_000_000L);
    }

    private static String sm3(byte[] challenge) {
        SM3Digest d = new SM3Digest();
        d.update(KEY, 0, KEY.length);
        d.update(challenge, 0, challenge.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return digits(out);
    }

    private static String sm4(byte[] challenge) {
        CBCBlockCipher cbc = new CBCBlockCipher(new SM4Engine());
        cbc.init(true, new ParametersWithIV(new KeyParameter(KEY), new byte[16]));
        byte[] out = new byte[16];
        cbc.processBlock(challenge, 0, out, 0);
        return digits(out);
    }

    @Test
    public void sm3TimeOnlyAndWithCounterAndExtension() throws Exception {
        long step = TIME.getTime() / 60_000L;
        assertEquals(sm3(challenge(step, 0, null)), new SM3TOTP(KEY).generateSM3TOTP(TIME));
        byte[] ext = Hex.decode("a1b2c3d4");
        // The last argument shifts the time step by +1, which the expected challenge mirrors with
        // step + 1.
        assertEquals(sm3(challenge(step + 1, 7, ext)), new SM3TOTP(KEY).generateSM3TOTP(TIME, 7, ext, 1));
    }

    @Test
    public void valueWithFewerDigitsIsZeroPadded() throws Exception {
        // at this time step the word sum is a 7-digit number
        Date t = new Date(28_000_393L * 60_000L);
        String otp = new SM3TOTP(KEY).generateSM3TOTP(t);
        assertEquals(sm3(challenge(28_000_393L, 0, null)), otp);
        assertEquals('0', otp.charAt(0));
    }

    @Test
    public void sm4TimeOnly() throws Exception {
        long step = TIME.getTime() / 60_000L;
        assertEquals(sm4(challenge(step, 0, null)), new SM4TOTP(KEY).generateSM4TOTP(TIME));
        // An offset of -2 moves back two 60-second steps.
        assertEquals(sm4(challenge(step - 2, 0, null)), new SM4TOTP(KEY).generateSM4TOTP(TIME, -2));
    }

    @Test
    public void shortKeyAndShortExtensionAreRejected() throws Exception {
        try {
            // A 15-byte key is rejected by the constructor, while the 16-byte KEY is accepted
            // everywhere else.
            new SM3TOTP(new byte[15]);
            fail();
        } catch (PKIException expected) {
        }
        try {
            // A 3-byte extension, one byte short of the 4 the challenge holds, is rejected.
            new SM4TOTP(KEY).generateSM4TOTP(TIME, 1, new byte[3], 0);
            fail();
        } catch (PKIException expected) {
        }
    }
}
