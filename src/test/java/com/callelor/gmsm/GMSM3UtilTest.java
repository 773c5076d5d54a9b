/*
 * Checks SM3 against a published vector, then confirms that GMSM3Util.MdigestHash produces the
 * same e that GMSM2Util signs over. It does this by redoing SM2 verification by hand: from the DER
 * signature's r and s it rebuilds x1 and requires r = (e + x1) mod n.
 */
package com.callelor.gmsm;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class GMSM3UtilTest {

    @Test
    public void sm3DigestAndZValueHash() {
        // GB/T 32905 example 1
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(GMSM3Util.MdigestSimpleHash("abc".getBytes(StandardCharsets.US_ASCII))));

        // e = SM3(Z || M) as the app computes it (key given as 04||X||Y) is the e an SM2 signature is made on
        AsymmetricCipherKeyPair kp = GMSM2Util.generateKeyPairParameter();
        ECPublicKeyParameters pub = (ECPublicKeyParameters) kp.getPublic();
        byte[] msg = "原文".getBytes(StandardCharsets.UTF_8);
        byte[] sig = GMSM2Util.sign((ECPrivateKeyParameters) kp.getPrivate(), msg);
        // The sign flag 1 reads the digest as a non-negative number, whatever its first byte.
        BigInteger e = new BigInteger(1, GMSM3Util.MdigestHash(Hex.decode(GMSM2Util.encodePublicKeyHex(pub)), msg));

        // The signature is a DER SEQUENCE of two INTEGERs, r then s.
        ASN1Sequence rs = ASN1Sequence.getInstance(sig);
        BigInteger r = ASN1Integer.getInstance(rs.getObjectAt(0)).getValue();
        BigInteger s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
        ECDomainParameters dp = pub.getParameters();
        // Should t come out zero, verification would reject; here it only feeds the point sum.
        BigInteger t = r.add(s).mod(dp.getN());
        // x1 is the X coordinate of s·G + t·Q, normalized to affine form before reading.
        BigInteger x1 = dp.getG().multiply(s).add(pub.getQ().multiply(t)).normalize().getAffineXCoord().toBigInteger();
        // This holds only if e equals the value the signature was computed over.
        assertEquals(r, e.add(x1).mod(dp.getN()));
    }
}
