/*
 * Follows the whole SIM path screen by screen. Each screen is a Robolectric activity built from
 * the intent the previous one started, because Robolectric only records started activities. The
 * static helpers next, choose and draw are also used by the other sign tests. The run ends when
 * the BackendServer holds a signed copy of the record with two signatures.
 */
package com.velnenix.gxq.sign;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.answerFace;
import static com.velnenix.gxq.ca.CaKit.await;
import static com.velnenix.gxq.ca.CaKit.awaitToast;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.pdf;
import static com.velnenix.gxq.ca.CaKit.simCert;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.ca.CaKit.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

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
 * Signing a waiting PDF with the SIM certificate, as a user goes: the wait list (J18), the preview with the
 * certificate choice and face (J20), the handwritten signature (J22), the PIN and the signing on the card (J23).
 */
@RunWith(RobolectricTestRunner.class)
public class WaitSignListTest {

    /**
     * Waits for the activity started from the given one, asserts its class, and builds it from
     * that same intent so its extras arrive. getNextStartedActivity also removes the intent from
     * the list, so each call moves on by one.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent intent = await(() -> shadowOf(from).getNextStartedActivity());
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Picks an item of the certificate type dialog the preview shows. */
    static void choose(PriviewPdfActivity preview, int item) {
        // The dialog is opened by clicking sign_signed and then read as the latest dialog, so no
        // other dialog may appear in between.
        preview.findViewById(R.id.sign_signed).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // item is passed as both position and id; 0 leads to the SIM signing here and 2 to the
        // cloud signing in YqCaSignActivityTest.
        list.performItemClick(list.getChildAt(item), item, item);
    }

    /**
     * Sends one stroke of three touch events, down at (10,10), a move to (60,40) and up at
     * (90,30), 10 ms apart in event time, so the pad holds a drawing before sign_save is clicked.
     */
    static void draw(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 30, 0));
    }

    @Test
    public void aListTheServerCannotGiveIsToldAsAFailure() throws Exception {
        // The server is stopped right away, so the wait list request gets no answer.
        standIns().stop();
        Robolectric.buildActivity(WaitSignList.class).setup();
        assertNotNull(awaitToast("请求异常"));
    }

    @Test
    public void waitingPdfIsSignedWithTheSimCertificate() throws Exception {
        BackendServer backend = standIns();
        String face = face(Color.rgb(130, 110, 90));
        String userId = account("郑一", id("11010119900307311"), "13912345641", face);
        simCert(face);
        // Two float arrays are passed, matching the two signature dictionaries asserted at the
        // end.
        String recId = backend.addWaitSign(userId, pdf(), "合同.pdf", "DEMO", "示例委托方", "BIZ-S1",
                new float[]{100, 100, 1}, new float[]{300, 100, 1});
        WaitSignList list = Robolectric.buildActivity(WaitSignList.class).setup().get();
        ListView items = list.findViewById(R.id.iv_wait_sign_list);
        // The list fills after an asynchronous load, so the test waits for an adapter with exactly
        // one item.
        assertNotNull(await(() -> items.getAdapter() != null && items.getAdapter().getCount() == 1 ? items : null));

        items.performItemClick(null, 0, 0);
        PriviewPdfActivity preview = next(list, PriviewPdfActivity.class);
        choose(preview, 0);
        // The face is answered in the preview after the certificate is chosen; only then does the
        // preview start SignCollectActivity.
        answerFace(preview, face);
        SignCollectActivity collect = next(preview, SignCollectActivity.class);
        draw(collect.findViewById(R.id.sign_write));
        collect.findViewById(R.id.sign_save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        SimCaSignActivity sign = next(collect, SimCaSignActivity.class);
        // The SIM PIN is typed only after the drawing has been saved and confirmed.
        typePin(sign, "123456");

        assertNotNull(awaitToast("签署成功"));
        // signedDocument returns the bytes the server stored for recId, which PDFBox loads here to
        // count signatures.
        try (PDDocument signed = Loader.loadPDF(backend.signedDocument(recId))) {
            assertEquals(2, signed.getSignatureDictionaries().size());
        }
    }
}
