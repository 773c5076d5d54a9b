package cn.com.talvevo.ida.util.pki.cipher.softsm;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 over the curve sm2p256v1 (GB/T 32918): the curve, its base point, a key pair generator, the
 * user hash Z and the sign/verify formulas. The curve arithmetic is BouncyCastle's.
 */
public class SM2 {

    private static final BigInteger ONE = BigInteger.ONE;
    private static final BigInteger ZERO = BigInteger.ZERO;

    private static SM2 instance;

    public final BigInteger ecc_p;
    public final BigInteger ecc_a;
    public final BigInteger ecc_b;
    public final BigInteger ecc_n;
    public final BigInteger ecc_gx;
    public final BigInteger ecc_gy;
    public final ECCurve ecc_curve;
    public final ECPoint ecc_point_g;
    public final ECDomainParameters ecc_bc_spec;
    public final ECKeyPairGenerator ecc_key_pair_generator;

    private SM2() {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        ecc_curve = x9.getCurve();
        ecc_point_g = x9.getG().normalize();
        ecc_p = ecc_curve.getField().getCharacteristic();
        ecc_a = ecc_curve.getA().toBigInteger();
        ecc_b = ecc_curve.getB().toBigInteger();
        ecc_n = x9.getN();
        ecc_gx = ecc_point_g.getAffineXCoord().toBigInteger();
        ecc_gy = ecc_point_g.getAffineYCoord().toBigInteger();
        ecc_bc_spec = new ECDomainParameters(ecc_curve, ecc_point_g, ecc_n, x9.getH());
        ecc_key_pair_generator = new ECKeyPairGenerator();
        ecc_key_pair_generator.init(new ECKeyGenerationParameters(ecc_bc_spec, new SecureRandom()));
    }

    public static synchronized SM2 Instance() {
        if (instance == null) {
            instance = new SM2();
        }
        return instance;
    }

    /**
     * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), ENTL being the ID length in bits
     * (two bytes, big-endian).
     */
    public byte[] Sm2GetZ(byte[] userId, ECPoint userKey) {
        SM3Digest sm3 = new SM3Digest();
        int len = userId.length * 8;
        sm3.update((byte) (len >> 8 & 0xFF));
        sm3.update((byte) (len & 0xFF));
        sm3.BlockUpdate(userId, 0, userId.length);

        byte[] p = BigIntegers.asUnsignedByteArray(32, ecc_a);
        sm3.BlockUpdate(p, 0, p.length);
        p = BigIntegers.asUnsignedByteArray(32, ecc_b);
        sm3.BlockUpdate(p, 0, p.length);
        p = BigIntegers.asUnsignedByteArray(32, ecc_gx);
        sm3.BlockUpdate(p, 0, p.length);
        p = BigIntegers.asUnsignedByteArray(32, ecc_gy);
        sm3.BlockUpdate(p, 0, p.length);

        ECPoint key = userKey.normalize();
        p = BigIntegers.asUnsignedByteArray(32, key.getAffineXCoord().toBigInteger());
        sm3.BlockUpdate(p, 0, p.length);
        p = BigIntegers.asUnsignedByteArray(32, key.getAffineYCoord().toBigInteger());
        sm3.BlockUpdate(p, 0, p.length);

        byte[] md = new byte[sm3.getDigestSize()];
        sm3.doFinal(md, 0);
        return md;
    }

    /**
     * Signs the 32-byte hash e with the private key d: r = (e + x1) mod n for a random k with
     * (x1, y1) = kG, s = (1 + d)^-1 (k - r d) mod n.
     */
    public void Sm2Sign(byte[] md, BigInteger userD, ECPoint userKey, SM2Result sm2Ret) {
        BigInteger e = new BigInteger(1, md);
        BigInteger k;
        BigInteger r;
        BigInteger s;
        do {
            do {
                AsymmetricCipherKeyPair keypair = ecc_key_pair_generator.generateKeyPair();
                k = ((ECPrivateKeyParameters) keypair.getPrivate()).getD();
                ECPoint kp = ((ECPublicKeyParameters) keypair.getPublic()).getQ().normalize();
                r = e.add(kp.getAffineXCoord().toBigInteger()).mod(ecc_n);
            } while (r.equals(ZERO) || r.add(k).equals(ecc_n));

            BigInteger da1 = userD.add(ONE).modInverse(ecc_n);
            s = da1.multiply(k.subtract(r.multiply(userD))).mod(ecc_n);
        } while (s.equals(ZERO));

        sm2Ret.r = r;
        sm2Ret.s = s;
    }

    /**
     * Verifies (r, s) over the 32-byte hash e with the public point P: sets R = (e + x1) mod n with
     * (x1, y1) = sG + (r + s)P. R stays null when r or s is out of [1, n-1] or r + s = 0 mod n.
     */
    public void Sm2Verify(byte[] md, ECPoint userKey, BigInteger r, BigInteger s, SM2Result sm2Ret) {
        sm2Ret.R = null;
        if (r == null || s == null || r.signum() <= 0 || s.signum() <= 0
                || r.compareTo(ecc_n) >= 0 || s.compareTo(ecc_n) >= 0) {
            return;
        }
        BigInteger e = new BigInteger(1, md);
        BigInteger t = r.add(s).mod(ecc_n);
        if (t.equals(ZERO)) {
            return;
        }
        ECPoint x1y1 = ecc_point_g.multiply(s).add(userKey.multiply(t)).normalize();
        sm2Ret.R = e.add(x1y1.getAffineXCoord().toBigInteger()).mod(ecc_n);
    }
}
