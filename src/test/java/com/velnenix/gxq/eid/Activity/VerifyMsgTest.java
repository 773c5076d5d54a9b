/*
 * Round-trips the eID QR code. Qrcode draws the logged-in user's code, the test decodes it with
 * ZXing and feeds the text to CardFragment as a scan result, and the VerifyMsg screen that opens
 * must show the holder's name and ID number. An unknown code instead produces a toast and leaves
 * the name empty.
 */
package com.velnenix.gxq.eid.Activity;

import static com.velnenix.gxq.eid.Activity.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.eid.Fragement.CardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * My eID QR code (Qrcode, app/getDigital) scanned on the home tab (CardFragment's scan result) opens VerifyMsg,
 * which reads the holder back (parseDigital).
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyMsgTest {

    private static String decode(Bitmap qr) throws Exception {
        // Pixels are read row by row, width times height ints, into the ARGB array
        // RGBLuminanceSource expects; QRCodeReader throws when it finds no code.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    /** The home screen's scan result handed to CardFragment; returns the screen it opens. */
    private static Activity scanOnHomeTab(String content) throws Exception {
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each CardFragment among MainActivity's fragments gets the scan as onActivityResult with
        // request code 1001, RESULT_OK and the text in the "codedContent" extra.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CardFragment) {
                f.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("codedContent", content));
            }
        }
        // Drains MainActivity's started intents until one is for VerifyMsg, skipping the others;
        // returns null when none is.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (VerifyMsg.class.getName().equals(next.getComponent().getClassName())) {
                return open(next);
            }
        }
        return null;
    }

    @Test
    public void myQrCodeScannedShowsNameAndIdNumber() throws Exception {
        // One colon-separated user record: the login phone and password, then the name and ID
        // number the verify screen must show.
        backend().addUsers("13955500031:abc12345:郑十:110101199306079873:4790A0B1C2D3E4F5061728394A5B6C7D8E9F00112233");
        logIn("13955500031", "abc12345");
        Activity qrScreen = Robolectric.buildActivity(Qrcode.class).setup().get();
        ImageView qr = qrScreen.findViewById(R.id.qrcode);
        // Polls until the ImageView holds a BitmapDrawable, in case the code is drawn after setup.
        Bitmap image = await(() -> qr.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) qr.getDrawable()).getBitmap() : null);
        assertNotNull(image);
        String digital = decode(image);
        // The decoded text must start with "eID" and is the assertion message if it does not.
        assertTrue(digital, digital.startsWith("eID"));

        Activity verify = scanOnHomeTab(digital);
        assertNotNull(verify);
        TextView name = verify.findViewById(R.id.verify_name);
        // Polls until the name is filled in, in case that happens after the screen opens.
        assertNotNull(await(() -> name.getText().length() > 0 ? name : null));
        assertEquals("郑十", name.getText().toString());
        assertEquals("110101199306079873", ((TextView) verify.findViewById(R.id.verify_number)).getText().toString());
    }

    @Test
    public void unknownCodeIsReported() throws Exception {
        backend();
        // An "eID"-prefixed code, with no users added to the backend.
        Activity verify = scanOnHomeTab("eID00000ISJ1904220929258040FFFF");
        assertNotNull(awaitToast(() -> ShadowToast.getTextOfLatestToast().contains("无效")));
        // After the refusal the name field stays empty.
        assertEquals("", ((TextView) verify.findViewById(R.id.verify_name)).getText().toString());
    }
}
