/*
 * Logs a registered account in through the helper, clicks log out in Setinstall and confirms the
 * latest dialog. It then checks the "admin" preferences, the next screen and that Setinstall is
 * finishing. The checks run right after the click with no wait, so they expect the logout to
 * complete on the click.
 */
package com.velnenix.gxq.eid.Activity;

import static com.velnenix.gxq.eid.Activity.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.Context;

import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings → log out: the session goes, the name and ID number stay for the next face login. */
@RunWith(RobolectricTestRunner.class)
public class SetinstallTest {

    @Test
    public void logOutKeepsOnlyNameAndIdNumber() throws Exception {
        register("13955500021", "吴九", "110108199505066543", "abc12345");
        logIn("13955500021", "abc12345");
        Activity a = Robolectric.buildActivity(Setinstall.class).setup().get();
        a.findViewById(R.id.log_out).performClick();
        // The confirm dialog is the most recent one shown, and its positive button carries out the
        // logout.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_positive).performClick();

        SharedPreferences prefs = a.getSharedPreferences("admin", Context.MODE_PRIVATE);
        // token is removed, while name and idNum keep the registered values.
        assertFalse(prefs.contains("token"));
        assertEquals("吴九", prefs.getString("name", ""));
        assertEquals("110108199505066543", prefs.getString("idNum", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
