package com.velnenix.gxq.ca.Activity;

import static com.velnenix.gxq.ca.CaKit.account;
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageView;

import com.velnenix.gxq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.backend.BackendServer;

/**
 * Applying for a SIM CA certificate from its first screen: the ID card pictures read by OCR (J2), phone,
 * SMS code, the CA PIN and the face (J5), then the card screen (J6).
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyCABeginTest {

    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent intent = await(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i == null) {
                org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
                i = r == null ? null : r.intent;
            }
            return i;
        });
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void pickCard(NaturalOCRCollectActivity ocr, int view, String text) throws Exception {
        ocr.findViewById(view).performClick();
        pick(ocr, qrPicture(text));
        ImageView image = ocr.findViewById(view);
        assertNotNull(await(() -> image.getScaleType() == ImageView.ScaleType.CENTER_CROP ? image : null));
    }

    @Test
    public void simCertificateIsAppliedForFromTheIdCardPictures() throws Exception {
        BackendServer backend = standIns();
        String face = face(Color.rgb(200, 160, 130));
        String idNum = id("11010119900307617");
        account("褚四", idNum, "13912345651", face);
        ApplyCABegin begin = Robolectric.buildActivity(ApplyCABegin.class, new Intent().putExtra("certType", "VELNENIX")).setup().get();

        begin.findViewById(R.id.set_info).performClick();
        NaturalOCRCollectActivity ocr = next(begin, NaturalOCRCollectActivity.class);
        assertNotNull(awaitToast("获取存证标识成功"));
        pickCard(ocr, R.id.iv_idcard_rx, "name=褚四;idNum=" + idNum);
        pickCard(ocr, R.id.iv_idcard_gh, "startTime=20200101;endTime=长期");
        ocr.findViewById(R.id.check_info).performClick();

        CAApplyInfoActivity info = next(ocr, CAApplyInfoActivity.class);
        info.findViewById(R.id.code_btn).performClick();
        assertNotNull(awaitToast("短信验证码已发送"));
        ((EditText) info.findViewById(R.id.code)).setText(backend.lastCode("13912345651"));
        info.findViewById(R.id.pwd).performClick();
        typePin(info, "123456");
        info.findViewById(R.id.confirm_pwd).performClick();
        typePin(info, "123456");
        info.findViewById(R.id.submit_phone).performClick();
        answerFace(info, face);

        MainActivity card = next(info, MainActivity.class);
    }
}
