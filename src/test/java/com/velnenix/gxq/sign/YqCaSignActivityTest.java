/*
 * Starts directly at PriviewPdfActivity with the record's extras and creates no certificate. It
 * picks the third dialog item and answers the face. After the drawing is saved, it only checks
 * that YqCaSignActivity starts, and it types no PIN. It then waits for the success toast and
 * asserts only that the server holds a signed copy, without counting signatures.
 */
package com.velnenix.gxq.sign;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.answerFace;
import static com.velnenix.gxq.ca.CaKit.awaitToast;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.pdf;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.sign.WaitSignListTest.choose;
import static com.velnenix.gxq.sign.WaitSignListTest.draw;
import static com.velnenix.gxq.sign.WaitSignListTest.next;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Color;

import com.velnenix.gxq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import example.backend.BackendServer;

/** The cloud ("YQ") signature (J25): chosen in the preview, the PDF is signed on the server. */
@RunWith(RobolectricTestRunner.class)
public class YqCaSignActivityTest {

    @Test
    public void cloudSignatureIsMadeOnTheServer() throws Exception {
        BackendServer backend = standIns();
        String face = face(Color.rgb(120, 100, 80));
        String userId = account("冯二", id("11010119900307410"), "13912345642", face);
        String recId = backend.addWaitSign(userId, pdf(), "授权书.pdf", "DEMO", "示例委托方", "BIZ-Y1", new float[]{100, 100, 1});
        PriviewPdfActivity preview = Robolectric.buildActivity(PriviewPdfActivity.class, new Intent()
                .putExtra("waitSignRecId", recId).putExtra("bizId", "BIZ-Y1").putExtra("clientCode", "DEMO")).setup().get();

        // Item 2 leads to YqCaSignActivity, while index 0 in WaitSignListTest leads to the SIM
        // signing.
        choose(preview, 2);
        answerFace(preview, face);
        SignCollectActivity collect = next(preview, SignCollectActivity.class);
        draw(collect.findViewById(R.id.sign_write));
        collect.findViewById(R.id.sign_save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // The built activity is not kept, because it needs no input and completes the signing by
        // itself.
        next(collect, YqCaSignActivity.class);

        assertNotNull(awaitToast("签署成功"));
        // Only the presence of a stored signed copy is checked here.
        assertNotNull(backend.signedDocument(recId));
    }
}
