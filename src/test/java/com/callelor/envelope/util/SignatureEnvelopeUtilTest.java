/*
 * Tests the sign-only envelope. Packing with a private key yields JSON whose "source" field
 * carries the text in the clear, and unpacking with the matching public key returns that text.
 * Editing "source" makes unpacking return null, while a public key that cannot be decoded into a
 * point throws.
 */
package com.callelor.envelope.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callelor.gmsm.GMSM2Util;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.junit.Test;

public class SignatureEnvelopeUtilTest {

    @Test
    public void makeAndCheckSignatureEnvelope() {
        AsymmetricCipherKeyPair kp = GMSM2Util.generateKeyPairParameter();
        String envelope = SignatureEnvelopeUtil.getPackSignatureEnvelope("合同原文", DigitalEnvelopeUtilTest.priv(kp));
        // Unlike the digital envelope, the original text is readable directly from the JSON.
        assertEquals("合同原文", JSON.parseObject(envelope).getString("source"));
        assertEquals("合同原文", SignatureEnvelopeUtil.getUnPackSignatureEnvelope(envelope, DigitalEnvelopeUtilTest.pub(kp)));
    }

    @Test
    public void tamperedSourceGivesNull() {
        AsymmetricCipherKeyPair kp = GMSM2Util.generateKeyPairParameter();
        JSONObject envelope = JSON.parseObject(
                SignatureEnvelopeUtil.getPackSignatureEnvelope("合同原文", DigitalEnvelopeUtilTest.priv(kp)));
        // One appended character changes the signed content while the signature is left as it was.
        envelope.put("source", "合同原文!");
        assertNull(SignatureEnvelopeUtil.getUnPackSignatureEnvelope(envelope.toJSONString(), DigitalEnvelopeUtilTest.pub(kp)));
    }

    @Test(expected = RuntimeException.class)
    public void badPublicKeyFails() {
        AsymmetricCipherKeyPair kp = GMSM2Util.generateKeyPairParameter();
        String envelope = SignatureEnvelopeUtil.getPackSignatureEnvelope("合同原文", DigitalEnvelopeUtilTest.priv(kp));
        // "04" followed by 64 zero bytes has the length and prefix of an uncompressed key, but
        // with X = Y = 0 it does not lie on the curve; this must throw, not return null.
        SignatureEnvelopeUtil.getUnPackSignatureEnvelope(envelope, "04" + "00".repeat(64));
    }
}
