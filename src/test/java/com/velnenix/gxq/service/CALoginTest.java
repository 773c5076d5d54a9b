/*
 * Builds CALogin with a login QR and, with carrierType SIM_CA, expects it to start SimCASign for a
 * result. The test builds that activity itself, answers its face step with the enrolled face and
 * passes its result back to CALogin. Unlike the soft-certificate test, no PIN is typed: answering
 * the face is the only input. CALogin's result is then checked in two ways: sourceBase64 must
 * decode to the challenge, and signBase64Data must verify against certBase64 as an SM2 signature
 * of it.
 */
package com.velnenix.gxq.service;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.admin;
import static com.velnenix.gxq.ca.CaKit.answerFace;
import static com.velnenix.gxq.ca.CaKit.await;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.simCert;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A QR "login" (J16): CALogin hands the data to SimCASign for the SIM certificate, whose PIN comes back
 * after the face; the result carries an SM2 signature of the data that the certificate verifies.
 */
@RunWith(RobolectricTestRunner.class)
public class CALoginTest {

    @Test
    public void loginDataIsSignedWithTheSimCertificate() throws Exception {
        standIns();
        String face = face(Color.rgb(140, 120, 100));
        account("吴十", id("11010119900307212"), "13912345632", face);
        // The certificate and answerFace below get the same face string the account was created
        // with.
        simCert(face);
        admin().edit().putString("carrierType", "SIM_CA").commit();
        String qr = "{\"bizType\":\"login\",\"bizCode\":\"WEB\",\"uuid\":\"u-1\",\"waitSignData\":\"login-challenge-8842\"}";
        Activity login = Robolectric.buildActivity(CALogin.class, new Intent().putExtra("data", qr)).setup().get();

        Intent toSign = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(SimCASign.class.getName(), toSign.getComponent().getClassName());
        SimCASign sign = Robolectric.buildActivity(SimCASign.class, toSign).setup().get();
        // No typePin call follows, so the flow has to complete from the face answer alone.
        answerFace(sign, face);
        assertNotNull(await(() -> sign.isFinishing() ? sign : null));
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        shadowOf(login).receiveResult(toSign, Activity.RESULT_OK, shadowOf(sign).getResultIntent());

        Intent result = shadowOf(login).getResultIntent();
        // sourceBase64 must give back the challenge as UTF-8, so CALogin has to pass on exactly
        // what waitSignData held.
        assertEquals("login-challenge-8842", new String(Base64.getMimeDecoder().decode(result.getStringExtra("sourceBase64")), StandardCharsets.UTF_8));
        X509CertificateHolder cert = new X509CertificateHolder(Base64.getMimeDecoder().decode(result.getStringExtra("certBase64")));
        SM2Signer verifier = new SM2Signer();
        // No ID is passed, so the verifier uses SM2Signer's default user ID, and a signature made
        // with any other ID would not verify.
        verifier.init(false, (ECPublicKeyParameters) PublicKeyFactory.createKey(cert.getSubjectPublicKeyInfo()));
        byte[] data = "login-challenge-8842".getBytes(StandardCharsets.UTF_8);
        verifier.update(data, 0, data.length);
        assertTrue(verifier.verifySignature(Base64.getMimeDecoder().decode(result.getStringExtra("signBase64Data"))));
    }
}
