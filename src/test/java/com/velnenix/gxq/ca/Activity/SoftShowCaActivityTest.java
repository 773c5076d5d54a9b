package com.velnenix.gxq.ca.Activity;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.answerFace;
import static com.velnenix.gxq.ca.CaKit.app;
import static com.velnenix.gxq.ca.CaKit.awaitToast;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.ca.CaKit.typePin;
import static com.velnenix.gxq.ca.SoftKit.softCert;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;

import com.velnenix.gxq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Removing the soft certificate (from just behind the licence check), the PIN typed on the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class SoftShowCaActivityTest {

    @Test
    public void aWrongPinRevokesNothingSoTheRightOneStillRemovesTheCertificate() throws Exception {
        standIns();
        String face = face(Color.rgb(165, 135, 110));
        account("孙十", id("11010119900307218"), "13912345627", face);
        softCert(face, "135790");
        app().getSharedPreferences("simeid_SM4", 0).edit().clear().commit();
        SoftShowCaActivity a = Robolectric.buildActivity(SoftShowCaActivity.class).setup().get();

        remove(a, "111111", face);
        assertNotNull(awaitToast("PIN incorrect"));
        remove(a, "135790", face);
        assertNotNull(awaitToast("移除成功"));
    }

    private static void remove(SoftShowCaActivity a, String pin, String face) throws Exception {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.cert_detach));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        typePin(a, pin);
        answerFace(a, face);
    }
}
