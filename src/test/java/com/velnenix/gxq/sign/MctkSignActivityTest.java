/*
 * Starts at SignCollectActivity instead of the wait list or preview, passing the record id, bizId,
 * clientCode and signType "1" directly as extras. It reuses draw and next from WaitSignListTest to
 * stroke the pad and to follow each started activity, then types the soft certificate's PIN into
 * MctkSignActivity. Finally the backend's stored copy of the document is opened with PDFBox to
 * count its signatures.
 */
package com.velnenix.gxq.sign;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.awaitToast;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.pdf;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.ca.CaKit.typePin;
import static com.velnenix.gxq.ca.SoftKit.softCert;
import static com.velnenix.gxq.sign.WaitSignListTest.draw;
import static com.velnenix.gxq.sign.WaitSignListTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Color;

import com.velnenix.gxq.R;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import example.backend.BackendServer;

/**
 * Signing a waiting PDF with the soft certificate (J24), from just behind the licence check: the handwritten
 * signature for the soft type ("1"), the PIN, the PDF signed with the soft key and accepted by the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class MctkSignActivityTest {

    @Test
    public void waitingPdfIsSignedWithTheSoftCertificate() throws Exception {
        BackendServer backend = standIns();
        String face = face(Color.rgb(120, 90, 140));
        String userId = account("褚四", id("11010119900307615"), "13912345671", face);
        softCert(face, "135790");
        // Two float arrays are passed here and two signature dictionaries are expected at the end;
        // the cloud test passes only one.
        String recId = backend.addWaitSign(userId, pdf(), "合同.pdf", "DEMO", "示例委托方", "BIZ-M1",
                new float[]{100, 100, 1}, new float[]{300, 100, 1});
        SignCollectActivity collect = Robolectric.buildActivity(SignCollectActivity.class, new Intent()
                .putExtra("waitSignRecId", recId).putExtra("bizId", "BIZ-M1").putExtra("clientCode", "DEMO")
                .putExtra("signType", "1")).setup().get();
        draw(collect.findViewById(R.id.sign_write));
        collect.findViewById(R.id.sign_save).performClick();
        // Saving the drawing shows a confirmation dialog, and its positive button has to be
        // clicked before the next activity starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // next fails unless the started activity is MctkSignActivity, which is what signType "1"
        // leads to here.
        MctkSignActivity sign = next(collect, MctkSignActivity.class);
        typePin(sign, "135790");

        assertNotNull(awaitToast("签署成功"));
        try (PDDocument signed = Loader.loadPDF(backend.signedDocument(recId))) {
            // Counts the signature dictionaries in the PDF that the backend stored for recId.
            assertEquals(2, signed.getSignatureDictionaries().size());
        }
    }
}
