/*
 * Drives the SIM CA certificate application across its screens with CaKit helpers, moving from
 * each activity to the one it started through next. At the end it reads the owner of the installed
 * certificate back from the card. A second test feeds a hand-built ASN.1 envelope to
 * BusinessServer.getEncryptEnvBlob and checks where the two C1 coordinates land in the blob. The
 * valrevia.sim.caApplet property is set for the first test only and cleared in finally.
 */
package com.velnenix.gxq.ca.Activity;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.admin;
import static com.velnenix.gxq.ca.CaKit.app;
import static com.velnenix.gxq.ca.CaKit.cardPrefs;
import static com.velnenix.gxq.ca.CaKit.answerFace;
import static com.velnenix.gxq.ca.CaKit.await;
import static com.velnenix.gxq.ca.CaKit.awaitToast;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.pick;
import static com.velnenix.gxq.ca.CaKit.qrPicture;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.ca.CaKit.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageView;

import android.util.Base64;

import com.velnenix.gxq.R;

import com.alibaba.fastjson.JSONObject;
import com.velnenix.gxq.ca.service.BusinessServer;
import com.velnenix.gxq.ca.service.CASimCardProvider;
import com.velnenix.gxq.service.SIMManagerProvider;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.valrevia.kpikey.manager.SimCaManager;
import example.backend.BackendServer;
import example.tsm.TsmServer;

/**
 * Applying for a SIM CA certificate from its first screen: the ID card pictures read by OCR (J2), phone,
 * SMS code, the CA PIN and the face (J5), then the card (J6): TSM login and the CA applet installed, the card
 * formatted with the CA's admin PIN, the P10 made on the card, the certificates issued and installed.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyCABeginTest {

    /**
     * Waits through await for a started intent that names a component, checks that it opens the
     * expected class, and builds and sets up that activity with the intent.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent intent = await(() -> {
            // Each poll drains the started intents, so one without a component is dropped for good
            // while the loop goes on to the next.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null) {
                    return i;
                }
            }
            return null;
        });
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Clicking the picture view starts a pick; pick is called with qrPicture(text). The view
     * switching to CENTER_CROP is taken as the sign that the picture was loaded.
     */
    static void pickCard(NaturalOCRCollectActivity ocr, int view, String text) throws Exception {
        ocr.findViewById(view).performClick();
        pick(ocr, qrPicture(text));
        ImageView image = ocr.findViewById(view);
        assertNotNull(await(() -> image.getScaleType() == ImageView.ScaleType.CENTER_CROP ? image : null));
    }

    @Test
    public void simCertificateIsAppliedForFromTheIdCardPictures() throws Exception {
        // Set before anything starts, so that the card has no CA applet and the flow has to
        // install it.
        System.setProperty("valrevia.sim.caApplet", "absent");
        try {
            BackendServer backend = standIns();
            TsmServer.start();
            String face = face(Color.rgb(200, 160, 130));
            String idNum = id("11010119900307617");
            // The account's name, ID number, phone and face are the ones the OCR pictures, the SMS
            // step and the face answer use below.
            account("褚四", idNum, "13912345651", face);
            cardPrefs();
            ApplyCABegin begin = Robolectric.buildActivity(ApplyCABegin.class, new Intent().putExtra("certType", "VELNENIX")).setup().get();

            begin.findViewById(R.id.set_info).performClick();
            NaturalOCRCollectActivity ocr = next(begin, NaturalOCRCollectActivity.class);
            assertNotNull(awaitToast("获取存证标识成功"));
            // The front picture's text holds the name and ID number, the back's the validity
            // period, as key=value pairs split by ';'.
            pickCard(ocr, R.id.iv_idcard_rx, "name=褚四;idNum=" + idNum);
            pickCard(ocr, R.id.iv_idcard_gh, "startTime=20200101;endTime=长期");
            ocr.findViewById(R.id.check_info).performClick();

            CAApplyInfoActivity info = next(ocr, CAApplyInfoActivity.class);
            info.findViewById(R.id.code_btn).performClick();
            assertNotNull(awaitToast("短信验证码已发送"));
            ((EditText) info.findViewById(R.id.code)).setText(backend.lastCode("13912345651"));
            // The same PIN goes into both fields and is used again below to read the certificate
            // from the card.
            info.findViewById(R.id.pwd).performClick();
            typePin(info, "123456");
            info.findViewById(R.id.confirm_pwd).performClick();
            typePin(info, "123456");
            info.findViewById(R.id.submit_phone).performClick();
            answerFace(info, face);

            // info starts MainActivity, which does the card work and then starts
            // OpenCaSuccessActivity.
            MainActivity card = next(info, MainActivity.class);
            next(card, OpenCaSuccessActivity.class);
            // openCa in the admin preferences must read 00 once the card work has finished.
            assertEquals("00", admin().getString("openCa", ""));
            SimCaManager manager = SIMManagerProvider.getInstance(app()).getSimCAManager();
            // The card is connected only around readCertInfo and disconnected right after; the
            // owner must read as the name, a hyphen, then the ID number.
            manager.simConnectDevice("", "");
            JSONObject cert = new CASimCardProvider().readCertInfo(manager, "123456");
            manager.simDisConnect();
            assertEquals("褚四-" + idNum, cert.getString("certOwner"));
        } finally {
            System.clearProperty("valrevia.sim.caApplet");
        }
    }

    @Test
    public void envelopeCoordinatesKeepThirtyTwoBytesWhateverTheirTopBit() throws Exception {
        // C1's x has its top bit set (a DER INTEGER of 33 bytes), y a leading zero byte (31 bytes)
        String x = "80" + "11".repeat(31);
        String y = "00" + "22".repeat(31);
        ASN1EncodableVector cipher = new ASN1EncodableVector();
        cipher.add(new ASN1Integer(new java.math.BigInteger(1, Hex.decode(x))));
        cipher.add(new ASN1Integer(new java.math.BigInteger(1, Hex.decode(y))));
        // The other fields are zero bytes of fixed lengths; the assertion looks only at the two
        // coordinates.
        cipher.add(new DEROctetString(new byte[32]));
        cipher.add(new DEROctetString(new byte[16]));
        ASN1EncodableVector env = new ASN1EncodableVector();
        env.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.104")));
        env.add(new DERSequence(cipher));
        env.add(new DERBitString(new byte[65]));
        env.add(new DERBitString(new byte[64]));
        // The key is a 132-byte run of 0x33, 264 hex digits, so indexOf can find its end in the
        // blob.
        String pubKey = "33".repeat(132);
        String blob = new BusinessServer().getEncryptEnvBlob(
                Base64.encodeToString(new DERSequence(env).getEncoded(), Base64.NO_WRAP), pubKey);
        // c1 is the index just after the key's hex. The blob must go on with x and then y, each as
        // exactly 64 hex digits, compared without regard to case.
        int c1 = blob.indexOf(pubKey) + pubKey.length();
        assertTrue(blob.substring(c1).toUpperCase().startsWith((x + y).toUpperCase()));
    }
}
