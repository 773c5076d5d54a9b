/*
 * Registers by phone with a local await that idles the main looper and sleeps 50 ms between tries,
 * giving up after 100. open launches the screen with a name and an ID card. The test types a
 * phone, asks for a code, reads it back from BackendServer and submits. Success must finish with
 * RESULT_OK, the phone under "base" and the password under "pwd". A second registration with the
 * same phone must be refused, and so must a wrong code.
 */
package com.velnenix.gxq.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.velnenix.gxq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import example.backend.BackendServer;

/** Registering by phone (PhoneRegisterActivity) against the backend stand-in: SMS code, then the account. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRegisterActivityTest {

    /**
     * Runs pending main-looper work, then asks what, returning the first non-null answer or null
     * after 100 tries × 50 ms, about 5 s; idling first lets work posted from background threads
     * run before each check.
     */
    private static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = what.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Returns expected once the latest toast equals it exactly, else null when polling runs out.
     */
    private static String awaitToast(String expected) throws InterruptedException {
        return await(() -> expected.equals(ShadowToast.getTextOfLatestToast()) ? expected : null);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Builds the screen with the name and idCard extras it is launched with; each call in the
     * tests passes a different idCard.
     */
    private static Activity open(String idCard) {
        Intent intent = new Intent().putExtra("name", "张三").putExtra("idCard", idCard);
        return Robolectric.buildActivity(PhoneRegisterActivity.class, intent).setup().get();
    }

    @Test
    public void smsCodeThenRegisterReturnsPhoneAndPassword() throws Exception {
        // The started server is kept so its lastCode can read back the codes it issues.
        BackendServer backend = BackendServer.start();
        String phone = "13912345601";
        Activity a = open("110101199003071234");
        type(a, R.id.phone, phone);
        a.findViewById(R.id.code_btn).performClick();
        assertNotNull(awaitToast("短信验证码已发送"));
        String code = backend.lastCode(phone);
        assertNotNull(code);
        // Once a code has been sent the send button is disabled.
        assertTrue(!a.findViewById(R.id.code_btn).isEnabled());

        type(a, R.id.code, code);
        type(a, R.id.pwd, "abc12345");
        type(a, R.id.confirm_pwd, "abc12345");
        a.findViewById(R.id.submit_phone).performClick();
        assertNotNull(awaitToast("注册成功"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(phone, shadowOf(a).getResultIntent().getStringExtra("base"));
        assertEquals("abc12345", shadowOf(a).getResultIntent().getStringExtra("pwd"));

        // Same phone with a different ID card, so the refusal comes from the phone already being
        // taken.
        Activity again = open("110101199003072345");
        type(again, R.id.phone, phone);
        again.findViewById(R.id.code_btn).performClick();
        assertNotNull(awaitToast("该手机号已注册"));
    }

    @Test
    public void wrongCodeIsRefusedByTheServer() throws Exception {
        BackendServer backend = BackendServer.start();
        Activity a = open("110101199003073456");
        type(a, R.id.phone, "13912345602");
        a.findViewById(R.id.code_btn).performClick();
        assertNotNull(awaitToast("短信验证码已发送"));
        // Picks a code that can't equal the issued one: "111111" if the server issued "000000",
        // otherwise "000000".
        type(a, R.id.code, "000000".equals(backend.lastCode("13912345602")) ? "111111" : "000000");
        type(a, R.id.pwd, "abc12345");
        type(a, R.id.confirm_pwd, "abc12345");
        a.findViewById(R.id.submit_phone).performClick();
        // Waits for any toast other than the code-sent one, since the exact error text isn't
        // fixed; the contains check then looks for 验证码错误.
        String toast = await(() -> {
            String t = ShadowToast.getTextOfLatestToast();
            return t != null && !t.equals("短信验证码已发送") ? t : null;
        });
        assertTrue(toast, toast.contains("验证码错误"));
        assertTrue(!a.isFinishing());
    }
}
