/*
 * Resets a password by SMS code against the server. askCode builds the screen, enters the phone
 * and taps send; submit enters the code and the new password, then submits. Success means the
 * reset toast, the screen finishing and logIn with the new password. An unknown phone must get the
 * not-registered toast, and a wrong code must leave the screen open and the old password still
 * working.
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

/** Find password by SMS (FindPasswordActivity, the login screen's 忘记密码) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordActivityTest {

    /**
     * Returns right after tapping send without waiting; callers poll for the toast that reports
     * the outcome.
     */
    private static Activity askCode(String phone) {
        Activity a = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        type(a, R.id.phone, phone);
        a.findViewById(R.id.code_btn).performClick();
        return a;
    }

    private static void submit(Activity a, String code, String pwd) {
        type(a, R.id.code, code);
        type(a, R.id.pwd, pwd);
        a.findViewById(R.id.submit).performClick();
    }

    @Test
    public void smsCodeResetsThePassword() throws Exception {
        register("13955500051", "冯四", "110102199303047899", "abc12345");
        Activity a = askCode("13955500051");
        assertNotNull(awaitToast(() -> "短信验证码已发送".equals(ShadowToast.getTextOfLatestToast())));
        // lastCode reads back the code the server issued for this phone, so the test needs no
        // knowledge of how codes are made.
        submit(a, backend().lastCode("13955500051"), "new12345");

        assertNotNull(awaitToast(() -> "密码已重置".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(a.isFinishing());
        assertNotNull(logIn("13955500051", "new12345").getString("token"));
    }

    @Test
    public void unknownPhoneGetsNoCode() throws Exception {
        // Called only for its side effect; its return value is unused.
        backend();
        askCode("13955500059");
        assertEquals("该账号未注册或已注销", awaitToast(() -> "该账号未注册或已注销".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void wrongCodeLeavesThePassword() throws Exception {
        register("13955500052", "陈五", "110106198904053216", "abc12345");
        Activity a = askCode("13955500052");
        assertNotNull(awaitToast(() -> "短信验证码已发送".equals(ShadowToast.getTextOfLatestToast())));
        // Picks a code that can't equal the issued one: "111111" if the server issued "000000",
        // otherwise "000000".
        submit(a, "000000".equals(backend().lastCode("13955500052")) ? "111111" : "000000", "new12345");

        // Matched with contains, since the toast may carry other text around 验证码错误.
        String toast = awaitToast(() -> ShadowToast.getTextOfLatestToast().contains("验证码错误"));
        assertNotNull(toast);
        assertTrue(!a.isFinishing());
        assertNotNull(logIn("13955500052", "abc12345").getString("token"));
    }
}
