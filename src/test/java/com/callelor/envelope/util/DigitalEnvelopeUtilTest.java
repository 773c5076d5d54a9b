/*
 * Tests the signed-and-encrypted envelope between two SM2 key pairs. Packing takes the signer's
 * private key and the recipient's public key. Unpacking takes the recipient's private key and the
 * signer's public key. The tests check that the plaintext is hidden, that a signature from the
 * wrong signer yields null, and that decrypting with the wrong key throws.
 */
package com.callelor.envelope.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.callelor.gmsm.GMSM2Util;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.junit.Test;

public class DigitalEnvelopeUtilTest {
    private static final String SOURCE = "{\"name\":\"张三\",\"amount\":100}";

    /**
     * Hex encodings of a pair's keys, package-visible so SignatureEnvelopeUtilTest can reuse them.
     */
    static String priv(AsymmetricCipherKeyPair kp) {
        return GMSM2Util.encodePrivateKeyHex((ECPrivateKeyParameters) kp.getPrivate());
    }

    static String pub(AsymmetricCipherKeyPair kp) {
        return GMSM2Util.encodePublicKeyHex((ECPublicKeyParameters) kp.getPublic());
    }

    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own fresh pair of
     * keys.
     */
    private final AsymmetricCipherKeyPair sender = GMSM2Util.generateKeyPairParameter();
    private final AsymmetricCipherKeyPair receiver = GMSM2Util.generateKeyPairParameter();

    @Test
    public void makeAndOpenDigitalEnvelope() {
        String envelope = DigitalEnvelopeUtil.getPackdigtalEnvelope(SOURCE, priv(sender), pub(receiver));
        // The non-ASCII name must not appear anywhere in the packed text.
        assertEquals(-1, envelope.indexOf("张三"));
        assertEquals(SOURCE, DigitalEnvelopeUtil.getUnPackdigtalEnvelope(envelope, priv(receiver), pub(sender)));
    }

    @Test
    public void envelopeFromAnotherSignerGivesNull() {
        String envelope = DigitalEnvelopeUtil.getPackdigtalEnvelope(SOURCE, priv(receiver), pub(receiver));
        // Decryption succeeds because the envelope was encrypted for the receiver, but it was
        // signed with the receiver's key, so checking against the sender's key fails and null
        // comes back.
        assertNull(DigitalEnvelopeUtil.getUnPackdigtalEnvelope(envelope, priv(receiver), pub(sender)));
    }

    @Test(expected = RuntimeException.class)
    public void wrongDecryptionKeyFails() {
        String envelope = DigitalEnvelopeUtil.getPackdigtalEnvelope(SOURCE, priv(sender), pub(receiver));
        // A private key that does not match the encryption key throws rather than returning null,
        // which keeps decryption failure distinct from signature failure.
        DigitalEnvelopeUtil.getUnPackdigtalEnvelope(envelope, priv(sender), pub(sender));
    }
}
