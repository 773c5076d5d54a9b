/*
 * Registers accounts by e-mail on the mail screen. askCode enters the address and taps send. The
 * code the server issued is then typed with matching password fields and submitted. A finished
 * registration must log in with logIn. Asking for a code again for an address already registered
 * must give the already-registered toast instead of a code.
 */
package com.velnenix.gxq.login;

import static com.velnenix.gxq.eid.Activity.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velnenix.gxq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register by e-mail (MailRegisterActivity): mail code from the backend stand-in, then the account, which can log in. */
@RunWith(RobolectricTestRunner.class)
public class MailRegisterActivityTest {

    /**
     * Calls backend() before building the screen, then returns right after tapping send; the
     * caller reads the outcome from the toast.
     */
    private static Activity askCode(String mail) throws Exception {
        backend();
        Activity a = Robolectric.buildActivity(MailRegisterActivity.class).setup().get();
        type(a, R.id.mail, mail);
        a.findViewById(R.id.code_btn).performClick();
        return a;
    }

    @Test
    public void mailCodeRegistersAnAccountThatLogsIn() throws Exception {
        Activity a = askCode("qian.yi@example.com");
        assertNotNull(awaitToast(() -> "邮箱验证码已发送".equals(ShadowToast.getTextOfLatestToast())));
        type(a, R.id.code, backend().lastCode("qian.yi@example.com"));
        type(a, R.id.pwd, "abc12345");
        type(a, R.id.confirm_pwd, "abc12345");
        a.findViewById(R.id.submit_mail).performClick();

        assertNotNull(awaitToast(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast())));
        // A successful submit also finishes the screen, which the test treats as part of success.
        assertTrue(a.isFinishing());
        assertNotNull(logIn("qian.yi@example.com", "abc12345").getString("token"));
    }

    @Test
    public void takenMailGetsNoCode() throws Exception {
        Activity first = askCode("zhou.er@example.com");
        assertNotNull(awaitToast(() -> "邮箱验证码已发送".equals(ShadowToast.getTextOfLatestToast())));
        type(first, R.id.code, backend().lastCode("zhou.er@example.com"));
        type(first, R.id.pwd, "abc12345");
        type(first, R.id.confirm_pwd, "abc12345");
        first.findViewById(R.id.submit_mail).performClick();
        assertNotNull(awaitToast(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast())));

        // A fresh screen for the address registered just above; only the toast it produces is
        // checked.
        askCode("zhou.er@example.com");
        // The predicate matches only this text, so the returned value equals it when the toast
        // appeared in time.
        assertEquals("该邮箱已注册", awaitToast(() -> "该邮箱已注册".equals(ShadowToast.getTextOfLatestToast())));
    }
}
