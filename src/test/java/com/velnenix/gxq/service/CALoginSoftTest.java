/*
 * Drives CALogin and MctkCASign as real Robolectric activities and judges the outcome by
 * cryptography, not by any UI text. The first test stores an account, a soft certificate with its
 * PIN and the carrier type. It then builds MctkCASign from the intent CALogin started and passes
 * MctkCASign's result back by hand, because Robolectric only records started activities and never
 * runs them. The second test creates no account: stored preference entries and an empty
 * certificate file are enough to make MctkCASign open a face step, whose cancellation must end it
 * with RESULT_CANCELED.
 */
package com.velnenix.gxq.service;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.admin;
import static com.velnenix.gxq.ca.CaKit.app;
import static com.velnenix.gxq.ca.CaKit.await;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.ca.CaKit.typePin;
import static com.velnenix.gxq.ca.SoftKit.softCert;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A QR "login" signed with the soft certificate (J17), from just behind the licence check: CALogin hands the
 * data to MctkCASign, the PIN is typed, and the result's signature of the data verifies with the certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class CALoginSoftTest {

    @Test
    public void loginDataIsSignedWithTheSoftCertificate() throws Exception {
        standIns();
        String face = face(Color.rgb(90, 140, 110));
        account("陈三", id("11010119900307514"), "13912345661", face);
        // This PIN is the same one typed into MctkCASign below.
        softCert(face, "135790");
        // With carrierType MCTK_CA the assertion below expects MctkCASign, while CALoginTest sets
        // SIM_CA and expects SimCASign.
        admin().edit().putString("carrierType", "MCTK_CA").commit();
        // waitSignData is the text that gets signed, and the verification below rebuilds exactly
        // these bytes as UTF-8.
        String qr = "{\"bizType\":\"login\",\"bizCode\":\"WEB\",\"uuid\":\"u-2\",\"waitSignData\":\"login-challenge-9153\"}";
        Activity login = Robolectric.buildActivity(CALogin.class, new Intent().putExtra("data", qr)).setup().get();

        // CALogin does not sign by itself; it starts MctkCASign for a result, so the recorded
        // intent is taken and the activity is built from it.
        Intent toSign = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(MctkCASign.class.getName(), toSign.getComponent().getClassName());
        MctkCASign sign = Robolectric.buildActivity(MctkCASign.class, toSign).setup().get();
        typePin(sign, "135790");
        // The lambda gives the activity only once it is finishing, so this assert holds only after
        // MctkCASign has ended on its own.
        assertNotNull(await(() -> sign.isFinishing() ? sign : null));
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        // Delivers MctkCASign's result intent to CALogin as its activity result; only after this
        // call does CALogin hold its own result.
        shadowOf(login).receiveResult(toSign, Activity.RESULT_OK, shadowOf(sign).getResultIntent());

        Intent result = shadowOf(login).getResultIntent();
        // certBase64 and signBase64Data are read with the MIME decoder, which also accepts Base64
        // split by line breaks.
        X509CertificateHolder cert = new X509CertificateHolder(Base64.getMimeDecoder().decode(result.getStringExtra("certBase64")));
        SM2Signer verifier = new SM2Signer();
        // Passing false sets SM2Signer up for verification with the certificate's public key. No
        // user ID is given, so the signature must have been made with SM2Signer's default ID.
        verifier.init(false, (ECPublicKeyParameters) PublicKeyFactory.createKey(cert.getSubjectPublicKeyInfo()));
        byte[] data = "login-challenge-9153".getBytes(StandardCharsets.UTF_8);
        verifier.update(data, 0, data.length);
        assertTrue(verifier.verifySignature(Base64.getMimeDecoder().decode(result.getStringExtra("signBase64Data"))));
    }

    @Test
    public void aCancelledFaceStepEndsTheSigning() throws Exception {
        // PIN pieces and a certificate file from an earlier run send the PIN through the face step
        admin().edit().putString("idNum", id("11010119900307514")).commit();
        // Only the presence of these entries is relied on, because the test cancels at the face
        // step.
        app().getSharedPreferences("simeid_SM4", 0).edit().putString("soft_pinKey", "k").putString("soft_pin1Enc", "p").commit();
        // createNewFile returns false when cert.dat already exists, so this assert also needs an
        // external files folder without that file.
        assertTrue(new File(app().getExternalFilesDir(null), "cert.dat").createNewFile());
        MctkCASign sign = Robolectric.buildActivity(MctkCASign.class, new Intent().putExtra("data", "{}")).setup().get();

        // The face step's intent is only awaited, not checked for its target class.
        Intent faceStep = await(() -> shadowOf(sign).getNextStartedActivity());
        shadowOf(sign).receiveResult(faceStep, Activity.RESULT_CANCELED, null);
        assertNotNull(await(() -> sign.isFinishing() ? sign : null));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sign).getResultCode());
    }
}
