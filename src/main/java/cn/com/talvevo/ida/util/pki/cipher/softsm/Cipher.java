package cn.com.talvevo.ida.util.pki.cipher.softsm;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 public-key encryption state (GB/T 32918.4): C1 = kG, the shared point (x2, y2) = kP (or dC1),
 * the key stream KDF(x2 || y2) with SM3 and a 32-bit counter, and C3 = SM3(x2 || M || y2).
 * Encrypt/Decrypt work on the data in place; Dofinal writes C3.
 */
public class Cipher {

    private int ct;
    private ECPoint p2;
    private SM3Digest sm3keybase;
    private SM3Digest sm3c3;
    private final byte[] key = new byte[32];
    private int keyOff;

    private void Reset() {
        sm3keybase = new SM3Digest();
        sm3c3 = new SM3Digest();

        byte[] p = BigIntegers.asUnsignedByteArray(32, p2.getAffineXCoord().toBigInteger());
        sm3keybase.BlockUpdate(p, 0, p.length);
        sm3c3.BlockUpdate(p, 0, p.length);

        p = BigIntegers.asUnsignedByteArray(32, p2.getAffineYCoord().toBigInteger());
        sm3keybase.BlockUpdate(p, 0, p.length);
        ct = 1;
        NextKey();
    }

    private void NextKey() {
        SM3Digest sm3keycur = new SM3Digest(sm3keybase);
        sm3keycur.update((byte) (ct >> 24 & 0xff));
        sm3keycur.update((byte) (ct >> 16 & 0xff));
        sm3keycur.update((byte) (ct >> 8 & 0xff));
        sm3keycur.update((byte) (ct & 0xff));
        sm3keycur.doFinal(key, 0);
        keyOff = 0;
        ct++;
    }

    /** Draws k, sets up the key stream for the public point, and returns C1 = kG. */
    public ECPoint Init_enc(SM2 sm2, ECPoint userKey) {
        AsymmetricCipherKeyPair keypair = sm2.ecc_key_pair_generator.generateKeyPair();
        BigInteger k = ((ECPrivateKeyParameters) keypair.getPrivate()).getD();
        ECPoint c1 = ((ECPublicKeyParameters) keypair.getPublic()).getQ().normalize();
        p2 = userKey.multiply(k).normalize();
        Reset();
        return c1;
    }

    public void Encrypt(byte[] data) {
        sm3c3.BlockUpdate(data, 0, data.length);
        for (int i = 0; i < data.length; i++) {
            if (keyOff == key.length) {
                NextKey();
            }
            data[i] ^= key[keyOff++];
        }
    }

    /** Sets up the key stream from C1 and the private key. */
    public void Init_dec(BigInteger userD, ECPoint c1) {
        p2 = c1.multiply(userD).normalize();
        Reset();
    }

    public void Decrypt(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (keyOff == key.length) {
                NextKey();
            }
            data[i] ^= key[keyOff++];
        }
        sm3c3.BlockUpdate(data, 0, data.length);
    }

    /** Writes C3 (32 bytes) and starts over with the same shared point. */
    public void Dofinal(byte[] c3) {
        byte[] p = BigIntegers.asUnsignedByteArray(32, p2.getAffineYCoord().toBigInteger());
        sm3c3.BlockUpdate(p, 0, p.length);
        sm3c3.doFinal(c3, 0);
        Reset();
    }
}
