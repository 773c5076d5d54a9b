package cn.com.talvevo.ida.util.pki.cipher.param;

import java.security.SecureRandom;

/**
 * Salt and iteration count of a password-based mechanism. The no-argument form draws an 8-byte
 * random salt and uses 1024 iterations.
 */
public class PBEParam {

    private final byte[] salt;
    private final int iterations;

    public PBEParam() {
        this.salt = new byte[8];
        new SecureRandom().nextBytes(this.salt);
        this.iterations = 1024;
    }

    public PBEParam(byte[] salt, int iterations) {
        this.salt = salt;
        this.iterations = iterations;
    }

    public byte[] getSalt() {
        return salt;
    }

    public int getIterations() {
        return iterations;
    }
}
