/*
 * Tests the password login reached from LoginSelectActivity, whose account button starts
 * LoginActivity. Success stores the session in the "admin" preferences and starts MainActivity.
 * The server reports a wrong password, and the click itself catches a bad password format.
 */
package com.velnenix.gxq.eid.Activity;

import static com.velnenix.gxq.eid.Activity.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.login.LoginSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login by password: the choice screen opens LoginActivity, whose LoginFragment logs in against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static Activity loginScreen() throws Exception {
        Activity select = Robolectric.buildActivity(LoginSelectActivity.class).setup().get();
        select.findViewById(R.id.bt_account_login).performClick();
        // The choice screen must start LoginActivity, which open then builds from the intent.
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return open(next);
    }

    @Test
    public void passwordLoginStoresTheSessionAndGoesHome() throws Exception {
        register("13955500001", "王五", "110101199001011237", "abc12345");
        Activity login = loginScreen();
        // tv_cplc takes the phone number here; the second test logs in by ID number in the same
        // field.
        type(login, R.id.tv_cplc, "13955500001");
        type(login, R.id.tv_pwd, "abc12345");
        login.findViewById(R.id.bt_login).performClick();

        Intent home = awaitStarted(login);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        SharedPreferences prefs = login.getSharedPreferences("admin", Context.MODE_PRIVATE);
        // Stored are a token longer than 18 characters, the registered ID number and a nick that
        // is the name with its first character replaced by *.
        assertTrue(prefs.getString("token", "").length() > 18);
        assertEquals("110101199001011237", prefs.getString("idNum", ""));
        assertEquals("*五", prefs.getString("nick", ""));
    }

    @Test
    public void wrongPasswordIsRefusedAndStaysLoggedOut() throws Exception {
        register("13955500002", "赵六", "110105198502034569", "abc12345");
        Activity login = loginScreen();
        // The account is looked up by its ID number and given the right password plus one extra
        // digit.
        type(login, R.id.tv_cplc, "110105198502034569");
        type(login, R.id.tv_pwd, "abc123456");
        login.findViewById(R.id.bt_login).performClick();

        // The matcher waits for any toast mentioning the password; the next assertion checks its
        // exact message.
        String toast = awaitToast(() -> ShadowToast.getTextOfLatestToast().contains("密码"));
        assertNotNull(toast);
        assertTrue(toast, toast.contains("账号或密码错误"));
        // No screen was started, and reading the token falls back to "".
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", login.getSharedPreferences("admin", Context.MODE_PRIVATE).getString("token", ""));
    }

    @Test
    public void badPasswordFormatIsCaughtBeforeTheServer() throws Exception {
        Activity login = loginScreen();
        type(login, R.id.tv_cplc, "13955500003");
        // A digits-only password; the format toast is read right after the click with no await,
        // and this phone number is never registered.
        type(login, R.id.tv_pwd, "12345678");
        login.findViewById(R.id.bt_login).performClick();
        assertEquals("密码格式不对", ShadowToast.getTextOfLatestToast());
    }
}
