/*
 * Tests Changepsw against the local backend. Each test registers and logs in a fresh phone number,
 * fills the old, new and confirm fields and clicks confirm. It then checks the toast, the next
 * screen, the "admin" token and which password the backend accepts.
 */
package com.velnenix.gxq.eid.Activity;

import static com.velnenix.gxq.eid.Activity.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Change password (Changepsw, opened from the 我的 tab when logged in) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChangepswTest {

    /**
     * The confirm field always gets the new password, so only the old-password check can fail
     * here.
     */
    private static Activity change(String oldPwd, String newPwd) {
        Activity a = Robolectric.buildActivity(Changepsw.class).setup().get();
        type(a, R.id.change_oldPsw, oldPwd);
        type(a, R.id.change_newPsw, newPwd);
        type(a, R.id.change_confirm_psw, newPwd);
        a.findViewById(R.id.change_btSure).performClick();
        return a;
    }

    @Test
    public void newPasswordLogsOutAndIsTheOneThatWorks() throws Exception {
        register("13955500011", "孙七", "110102199203047891", "abc12345");
        logIn("13955500011", "abc12345");
        Activity a = change("abc12345", "xyz98765");

        // The toast is awaited because the change goes through the backend after the click.
        // Afterwards the app has started MainActivity and dropped the token, and the new password
        // logs in and returns the registered ID number.
        assertNotNull(awaitToast(() -> "密码已修改".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(a.getSharedPreferences("admin", Context.MODE_PRIVATE).contains("token"));
        assertEquals("110102199203047891", logIn("13955500011", "xyz98765").getString("idNum"));
    }

    @Test
    public void wrongOldPasswordIsRefused() throws Exception {
        register("13955500012", "周八", "110106198804053219", "abc12345");
        logIn("13955500012", "abc12345");
        Activity a = change("abc99999", "xyz98765");

        // A refused change leaves the screen open and the session token in place.
        String toast = awaitToast(() -> ShadowToast.getTextOfLatestToast().contains("原密码"));
        assertNotNull(toast);
        assertTrue(!a.isFinishing());
        assertTrue(a.getSharedPreferences("admin", Context.MODE_PRIVATE).contains("token"));
    }
}
