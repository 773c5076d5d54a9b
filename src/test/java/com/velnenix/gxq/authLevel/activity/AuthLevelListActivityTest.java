/*
 * Tests the auth level list. Each test signs an account up and in with the Accounts helpers, opens
 * the list, taps a level button and drives the screen that the tap started, then hands that
 * screen's result back to the list. list waits until the maximum level text is filled. tap returns
 * the intent the click started, and done checks that the level screen finished, forwards its
 * result code and waits for the button to read 已认证.
 */
package com.velnenix.gxq.authLevel.activity;

import static com.velnenix.gxq.eid.Activity.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.velnenix.gxq.Config;
import com.velnenix.gxq.R;
import com.velnenix.gxq.eid.common.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Auth levels (AuthLevelListActivity, 我的 → 认证等级): each level's screen against the backend stand-in, then the list reloads. */
@RunWith(RobolectricTestRunner.class)
public class AuthLevelListActivityTest {

    /**
     * The level text is filled only after setup, so the list is returned once max_level holds
     * text; a null from await fails the assertNotNull.
     */
    private static Activity list() throws Exception {
        Activity list = Robolectric.buildActivity(AuthLevelListActivity.class).setup().get();
        TextView max = list.findViewById(R.id.max_level);
        assertNotNull(await(() -> max.getText().length() > 0 ? max : null));
        return list;
    }

    /** Taps a level's button; returns the level's screen and the intent that opened it. */
    private static Intent tap(Activity list, int button) {
        list.findViewById(button).performClick();
        // This intent is reused in done as the request for receiveResult, which matches it to the
        // startActivityForResult call to find the request code.
        return shadowOf(list).getNextStartedActivity();
    }

    /** The level's screen ends with RESULT_OK; the list reloads and greys the button. */
    private static void done(Activity list, Intent request, Activity level, int button) throws Exception {
        assertTrue(level.isFinishing());
        // Only the level screen's own result code is forwarded, with no data intent; the button
        // turns to 已认证 only if the list reloads after it.
        shadowOf(list).receiveResult(request, shadowOf(level).getResultCode(), null);
        Button b = list.findViewById(button);
        assertNotNull(await(() -> "已认证".equals(b.getText().toString()) ? b : null));
    }

    @Test
    public void mailThenRealNameThenFaceStep() throws Exception {
        // The account starts with a phone and a password only: the mail level is passed first,
        // then real name at level three.
        register("13955500061", null, null, "abc12345");
        logIn("13955500061", "abc12345");
        Activity list = list();
        assertEquals("认证等级：未认证", ((TextView) list.findViewById(R.id.max_level)).getText().toString());

        Intent toMail = tap(list, R.id.level_one_btn);
        Activity mail = open(toMail);
        type(mail, R.id.mail, "chu.liu@example.com");
        mail.findViewById(R.id.code_btn).performClick();
        assertNotNull(awaitToast(() -> "邮箱验证码已发送".equals(ShadowToast.getTextOfLatestToast())));
        // The code is read from the backend after the toast confirms the mail was sent, so it is
        // the one just issued for this address.
        type(mail, R.id.code, backend().lastCode("chu.liu@example.com"));
        mail.findViewById(R.id.submit_mail).performClick();
        assertNotNull(awaitToast(() -> "邮箱验证成功".equals(ShadowToast.getTextOfLatestToast())));
        done(list, toMail, mail, R.id.level_one_btn);

        Intent toRealName = tap(list, R.id.level_three_btn);
        Activity realName = open(toRealName);
        type(realName, R.id.name, "褚六");
        type(realName, R.id.idCard, "110108199605066540");
        realName.findViewById(R.id.next_step).performClick();
        assertNotNull(awaitToast(() -> "实名认证成功".equals(ShadowToast.getTextOfLatestToast())));
        done(list, toRealName, realName, R.id.level_three_btn);
        assertEquals("认证等级：三级", ((TextView) list.findViewById(R.id.max_level)).getText().toString());

        // Level four is checked only up to its intent: it must target FaceRealPersonActivity and
        // carry hasRealName true, since real-name verification has just succeeded.
        Intent toFace = tap(list, R.id.level_four_btn);
        assertEquals(FaceRealPersonActivity.class.getName(), toFace.getComponent().getClassName());
        assertTrue(toFace.getBooleanExtra("hasRealName", false));
    }

    @Test
    public void phoneForAMailAccount() throws Exception {
        backend();
        // This account is created by posting sendMail and register straight to Config.REQ_URL with
        // the code recorded for the address, so it has a mail but no phone.
        Map<String, String> form = new HashMap<>();
        form.put("mail", "wei.qi@example.com");
        HttpRequest.sendPost(Config.REQ_URL + "app/sendMail", form);
        form.clear();
        form.put("base", "wei.qi@example.com");
        form.put("code", backend().lastCode("wei.qi@example.com"));
        form.put("password", "abc12345");
        HttpRequest.sendPost(Config.REQ_URL + "app/register", form);
        logIn("wei.qi@example.com", "abc12345");
        Activity list = list();

        Intent toPhone = tap(list, R.id.level_two_btn);
        Activity phone = open(toPhone);
        type(phone, R.id.phone, "13955500062");
        phone.findViewById(R.id.code_btn).performClick();
        assertNotNull(awaitToast(() -> "短信验证码已发送".equals(ShadowToast.getTextOfLatestToast())));
        type(phone, R.id.code, backend().lastCode("13955500062"));
        phone.findViewById(R.id.submit_phone).performClick();
        assertNotNull(awaitToast(() -> "手机号验证成功".equals(ShadowToast.getTextOfLatestToast())));
        done(list, toPhone, phone, R.id.level_two_btn);
        // Verifying the phone must raise the maximum level to two.
        assertEquals("认证等级：二级", ((TextView) list.findViewById(R.id.max_level)).getText().toString());
    }

    @Test
    public void idNumberWithAWrongCheckDigitIsRefused() throws Exception {
        register("13955500063", null, null, "abc12345");
        logIn("13955500063", "abc12345");
        // BindRealNameActivity is opened on its own, without the list, since only the refusal is
        // checked.
        Activity realName = Robolectric.buildActivity(BindRealNameActivity.class).setup().get();
        type(realName, R.id.name, "蒋八");
        // The backend must refuse this name and ID number pair with a toast containing 姓名与身份证号不一致.
        type(realName, R.id.idCard, "110101199406079871");
        realName.findViewById(R.id.next_step).performClick();

        String toast = awaitToast(() -> ShadowToast.getTextOfLatestToast().contains("姓名与身份证号不一致"));
        assertNotNull(toast);
        // A refused check must leave the screen open for another try.
        assertTrue(!realName.isFinishing());
    }
}
