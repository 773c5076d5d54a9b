/*
 * Drives the 我的 tab of MainActivity through its dialogs: picking a certificate carrier, tapping
 * the user head while logged out, and choosing the hard certificate. Accounts come from register
 * and logIn. CaKit's standIns, admin and cardPrefs prepare and read the card side and the "admin"
 * preferences. Results produced off the main thread are polled with await, awaitToast and
 * awaitStarted rather than read at once.
 */
package com.velnenix.gxq.eid.Fragement;

import static com.velnenix.gxq.ca.CaKit.admin;
import static com.velnenix.gxq.ca.CaKit.cardPrefs;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.eid.Activity.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.ca.Activity.ApplyCABegin;
import com.velnenix.gxq.login.LoginSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 我的 tab (MyFragment on MainActivity): the certificate carrier setting, and the way in when logged out. */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    @Test
    public void carrierChoiceIsSavedOnTheServerAndShown() throws Exception {
        register("13955500071", "沈九", "110101199707071119", "abc12345");
        logIn("13955500071", "abc12345");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.set_carrier_cert).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the list entry at position 1; performItemClick needs a row view, so one is built
        // from the adapter. The test expects that entry to show "软盾证书" and to be stored as
        // "MCTK_CA".
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);

        assertNotNull(awaitToast(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("软盾证书", ((TextView) main.findViewById(R.id.tv_cert_carrier)).getText().toString());
        // Logging in again reads the account back from the server, so this proves the choice was
        // saved there and not only shown on screen.
        assertEquals("MCTK_CA", logIn("13955500071", "abc12345").getString("carrierType"));
    }

    @Test
    public void loggedOutUserHeadOpensTheLoginChoice() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("登录/绑定", ((TextView) main.findViewById(R.id.userCplc)).getText().toString());
        main.findViewById(R.id.ll_user_head).performClick();
        Intent next;
        // Skips earlier started screens until the intent for LoginSelectActivity turns up; null
        // afterwards means the head click started no login choice.
        while ((next = shadowOf(main).getNextStartedActivity()) != null
                && !LoginSelectActivity.class.getName().equals(next.getComponent().getClassName())) {
            // MainActivity's own start-up screens (permissions) come first
        }
        assertNotNull(next);
    }

    /** Taps 证书 and picks 硬盾证书: the chip check runs on its own thread. */
    private static void checkHardCert(Activity main) {
        main.findViewById(R.id.ll_ca_cert).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 is the hard-certificate entry; as above, the row view comes from the adapter.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
    }

    @Test
    public void leavingWhileTheChipIsCheckedOpensNothing() throws Exception {
        standIns();
        register("13955500072", "韩十", id("11010119980808111"), "abc12345");
        logIn("13955500072", "abc12345");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        checkHardCert(controller.get());
        // the check's answer waits on the main thread while the user leaves
        for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        // The sleep loop stops once the main looper has work queued, which is the chip check's
        // posted answer, or after 300 × 50 ms = 15 s. The activity is then paused, stopped and
        // destroyed before that answer has run.
        controller.pause().stop().destroy();
        // Only now does the queued answer run, against the destroyed activity; the test passes as
        // long as this throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewSimWithoutTheCaAppletIsAppliedForUnderItsOwnCplc() throws Exception {
        standIns();
        // The property holds for this test only; the finally block clears it so later tests in the
        // same JVM don't see it.
        System.setProperty("valrevia.sim.caApplet", "absent");
        try {
            register("13955500073", "秦十一", id("11010119990909111"), "abc12345");
            logIn("13955500073", "abc12345");
            // the certificate was opened on the SIM the account had before
            admin().edit().putString("openCa", "00").putString("cplc", "0000").commit();
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            checkHardCert(main);
            Intent next;
            // awaitStarted is called repeatedly, passing other screens, until ApplyCABegin
            // appears; a null ends the loop and fails the assertion below.
            do {
                next = awaitStarted(main);
            } while (next != null && !ApplyCABegin.class.getName().equals(next.getComponent().getClassName()));
            assertNotNull(next);
            String kept = admin().getString("cplc", "");
            // The stored cplc must now equal cardPrefs(), so the apply flow runs under the current
            // card's cplc and not the "0000" written above.
            assertEquals(cardPrefs(), kept);
        } finally {
            System.clearProperty("valrevia.sim.caApplet");
        }
    }
}
