/*
 * Opens CAApplyInfoActivity directly with a Bundle holding a name, an ID number, an apply code and
 * a biz code, then drives it like a user. The test sends the SMS code, sets the PIN twice, submits
 * and answers the face check. The application must then end with the apply-code toast, and the
 * screen must finish with RESULT_OK.
 */
package com.velnenix.gxq.ca.Activity;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.answerFace;
import static com.velnenix.gxq.ca.CaKit.await;
import static com.velnenix.gxq.ca.CaKit.awaitToast;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.ca.CaKit.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;

import com.velnenix.gxq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.backend.BackendServer;

/** An apply code the CA does not know (or has used) ends the application at the face check (code 2). */
@RunWith(RobolectricTestRunner.class)
public class CAApplyInfoActivityTest {

    @Test
    public void invalidApplyCodeEndsTheApplication() throws Exception {
        BackendServer backend = standIns();
        String face = face(Color.rgb(205, 165, 135));
        String idNum = id("11010119900307911");
        account("沈七", idNum, "13912345653", face);
        Bundle data = new Bundle();
        data.putString("key_name", "沈七");
        data.putString("key_id_num", idNum);
        // Only the apply code is bad; the name, ID number, phone and face all match the account,
        // so the failure can only come from this field.
        data.putString("key_apply_code", "AC0000000000000000");
        data.putString("key_biz_code", "0");
        CAApplyInfoActivity info = Robolectric.buildActivity(CAApplyInfoActivity.class,
                new Intent().putExtra("key_type", 0).putExtra("key_data", data)).setup().get();

        // The code is read from the backend only after the send toast appears, by which time the
        // backend has recorded it.
        info.findViewById(R.id.code_btn).performClick();
        assertNotNull(awaitToast("短信验证码已发送"));
        ((EditText) info.findViewById(R.id.code)).setText(backend.lastCode("13912345653"));
        info.findViewById(R.id.pwd).performClick();
        typePin(info, "123456");
        info.findViewById(R.id.confirm_pwd).performClick();
        typePin(info, "123456");
        info.findViewById(R.id.submit_phone).performClick();
        answerFace(info, face);

        assertNotNull(awaitToast("存证标识无效或已使用"));
        assertNotNull(await(() -> info.isFinishing() ? info : null));
        // Even though the application failed, the screen must finish with RESULT_OK, not
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    }
}
