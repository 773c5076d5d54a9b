/*
 * Exercises SM2 keys as they move between BouncyCastle parameter objects, hex strings, raw bytes
 * and JCA key pairs, requiring each form to read what another wrote. Signing, verifying,
 * encrypting and decrypting are mixed across these forms, so a mismatch in any encoder or decoder
 * breaks a check. Keys whose leading bits are set catch decoders that read bytes as signed. Also
 * covered are refusal of a bad point and rejection of a signature with one flipped bit.
 */
package com.callelor.gmsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class GMSM2UtilTest {
    /**
     * UTF-8 bytes mixing Chinese and ASCII characters, so multi-byte input is signed and
     * encrypted.
     */
    private static final byte[] DATA = "待签名数据 data".getBytes(StandardCharsets.UTF_8);

    /** A key pair whose d and public X both have the top bit set (read as negative if decoded signed). */
    private static AsymmetricCipherKeyPair highBitKeyPair() {
        // d and X each fill 256 bits roughly half the time, so about four draws are expected
        // before both do.
        while (true) {
            AsymmetricCipherKeyPair kp = GMSM2Util.generateKeyPairParameter();
            ECPublicKeyParameters pub = (ECPublicKeyParameters) kp.getPublic();
            ECPrivateKeyParameters priv = (ECPrivateKeyParameters) kp.getPrivate();
            if (priv.getD().bitLength() == 256 && pub.getQ().getAffineXCoord().toBigInteger().bitLength() == 256) {
                return kp;
            }
        }
    }

    @Test
    public void keyPairSignVerifyEncryptDecryptWithHexKeys() {
        AsymmetricCipherKeyPair kp = highBitKeyPair();
        String privHex = GMSM2Util.encodePrivateKeyHex((ECPrivateKeyParameters) kp.getPrivate());
        String pubHex = GMSM2Util.encodePublicKeyHex((ECPublicKeyParameters) kp.getPublic());
        // 65 bytes as hex: a one-byte prefix plus 32-byte X and Y gives 2 + 64 + 64 = 130
        // characters.
        assertEquals(130, pubHex.length());

        // raw hex keys: sign / verify, encrypt / decrypt
        byte[] sig = GMSM2Util.sign(Hex.decode(privHex), DATA);
        assertTrue(GMSM2Util.verifySign(Hex.decode(pubHex), DATA, sig));
        byte[] c = GMSM2Util.encrypt(Hex.decode(pubHex), DATA);
        assertArrayEquals(DATA, GMSM2Util.decrypt(Hex.decode(privHex), c));

        // hex back to key parameters: each form reads what the other wrote
        ECPrivateKeyParameters priv = GMSM2Util.createECPrivateKeyParameters(privHex);
        ECPublicKeyParameters pub = GMSM2Util.createECPublicKeyParameters(pubHex);
        // A signature made from raw key bytes must verify with the parameter form parsed from hex.
        assertTrue(GMSM2Util.verifySign(pub, DATA, sig));
        assertTrue(GMSM2Util.verifySign(Hex.decode(pubHex), DATA, GMSM2Util.sign(priv, DATA)));
        assertArrayEquals(DATA, GMSM2Util.decrypt(priv, GMSM2Util.encrypt(pub, DATA)));
        // Splitting the key into X and Y hex and rebuilding it must reproduce the same full hex
        // string.
        assertEquals(pubHex, GMSM2Util.encodePublicKeyHex(GMSM2Util.createECPublicKeyParameters(
                GMSM2Util.encodePublicKeyXCodeHex(pub), GMSM2Util.encodePublicKeyYCodeHex(pub))));
        // the JCA form and back
        assertEquals(pubHex, GMSM2Util.encodePublicKeyHex((ECPublicKeyParameters)
                GMSM2Util.conventKeyPairToParamters(GMSM2Util.convertParametersToKeyPair(kp)).getPublic()));
    }

    @Test
    public void privateKeyHexInFixed32ByteFormIsReadUnsigned() {
        AsymmetricCipherKeyPair kp = highBitKeyPair();
        ECPrivateKeyParameters priv = (ECPrivateKeyParameters) kp.getPrivate();
        // Exactly 32 bytes with no leading sign byte; because d's top bit is set, a signed read
        // would give a negative number and the equality would fail.
        String d32 = Hex.toHexString(BigIntegers.asUnsignedByteArray(32, priv.getD()));
        assertEquals(priv.getD(), GMSM2Util.createECPrivateKeyParameters(d32).getD());
    }

    @Test(expected = RuntimeException.class)
    public void publicKeyNotOnTheCurveIsRefused() {
        // X and Y given as short hex strings; building the key itself is expected to throw rather
        // than return a key.
        GMSM2Util.createECPublicKeyParameters("01", "02");
    }

    @Test
    public void tamperedSignatureDoesNotVerify() {
        AsymmetricCipherKeyPair kp = GMSM2Util.generateKeyPairParameter();
        byte[] pub = Hex.decode(GMSM2Util.encodePublicKeyHex((ECPublicKeyParameters) kp.getPublic()));
        byte[] sig = GMSM2Util.sign((ECPrivateKeyParameters) kp.getPrivate(), DATA);
        // Flipping the low bit of the final byte alters s but leaves the DER structure parseable,
        // so verification returns false instead of throwing.
        sig[sig.length - 1] ^= 1;
        assertFalse(GMSM2Util.verifySign(pub, DATA, sig));
    }
}
