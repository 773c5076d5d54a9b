/*
 * Checks SHA1TOTP, SHA256TOTP and SHA512TOTP against published reference values. totp sets a
 * 30-second step, and key builds each key by repeating the ASCII digits 1234567890 up to the
 * length each hash uses: 20, 32 and 64 bytes.
 */
package cn.com.talvevo.ida.util.otp;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

/** RFC 6238 appendix B test vectors (30 s step, 8 digits). */
public class SHATOTPTest {

    private static String totp(SHATOTP otp, long seconds) throws Exception {
        otp.setStep(30_000L);
        return otp.generateTOTP(new Date(seconds * 1000L), 0);
    }

    private static byte[] key(int length) {
        String seed = "1234567890";
        StringBuilder s = new StringBuilder();
        while (s.length() < length) {
            s.append(seed);
        }
        // For example, length 32 appends the seed four times, then cuts the result to 32
        // characters: three full copies plus "12".
        return s.substring(0, length).getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void sha1() throws Exception {
        assertEquals("94287082", totp(new SHA1TOTP(key(20)), 59));
        assertEquals("07081804", totp(new SHA1TOTP(key(20)), 1111111109));
    }

    @Test
    public void sha256() throws Exception {
        assertEquals("46119246", totp(new SHA256TOTP(key(32)), 59));
        assertEquals("77737706", totp(new SHA256TOTP(key(32)), 20000000000L));
    }

    @Test
    public void sha512() throws Exception {
        assertEquals("90693936", totp(new SHA512TOTP(key(64)), 59));
        assertEquals("47863826", totp(new SHA512TOTP(key(64)), 20000000000L));
    }

    @Test
    public void shortValueIsZeroPadded() throws Exception {
        // time step 580 truncates to 591651, which has fewer than 8 digits
        assertEquals("00591651", totp(new SHA1TOTP(key(20)), 580 * 30));
    }

    @Test
    public void seedShiftsTheTimeStep() throws Exception {
        SHA1TOTP otp = new SHA1TOTP(key(20));
        otp.setStep(30_000L);
        // At 29 seconds the step is 0, but the second argument adds one step. That gives step 1,
        // the same as 59 seconds, so the codes match.
        assertEquals("94287082", otp.generateTOTP(new Date(29_000L), 1));
    }
}
