/*
 * Checks that SM2Utils.getZaMH, given a user ID, a message and the public key's affine X and Y,
 * yields the same digest that GMSM3Util.MdigestHash computes from the uncompressed encoded point
 * and the message.
 */
package com.velnenix.guomi;

import static org.junit.Assert.assertEquals;

import com.callelor.gmsm.GMSM2Util;
import com.callelor.gmsm.GMSM3Util;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class SM2UtilsTest {

    @Test
    public void zaMHMatchesGmsm3HashForAKeyWithAShortX() {
        ECPoint q;
        // Key pairs are drawn until X has at most 248 bits, so the digest has to cover a
        // coordinate whose first byte is zero; how many rounds this takes is random.
        do {
            AsymmetricCipherKeyPair kp = GMSM2Util.generateKeyPairParameter();
            q = ((ECPublicKeyParameters) kp.getPublic()).getQ();
        } while (q.getAffineXCoord().toBigInteger().bitLength() > 248);  // X starts with a zero byte
        byte[] userId = Util.hexToByte("31323334353637383132333435363738");
        byte[] msg = "待签数据".getBytes(StandardCharsets.UTF_8);

        String zaMH = SM2Utils.getZaMH(userId, msg, q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
        assertEquals(Hex.toHexString(GMSM3Util.MdigestHash(q.getEncoded(false), msg)), zaMH.toLowerCase());
    }
}
