package com.velnenix.gxq.ca.Activity;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.answerFace;
import static com.velnenix.gxq.ca.CaKit.awaitToast;
import static com.velnenix.gxq.ca.CaKit.checkedApply;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.ca.CaKit.typePin;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import example.licence.LicenceServer;

/**
 * The soft certificate runs behind the client toolkit's licence check. Applying for one from its screen gets
 * the admin PIN for the face, then opening the key store asks the licence server, which refuses: the screen
 * says so and stays. (The soft jobs behind the check are tested on SoftCertControlPro.)
 */
@RunWith(RobolectricTestRunner.class)
public class SoftApplyCAActivityTest {

    @Test
    public void licenceRefusalStopsTheSoftCertificate() throws Exception {
        BackendServer backend = standIns();
        LicenceServer licence = new LicenceServer(0);
        System.setProperty("mctk.lic.host", "localhost");
        System.setProperty("mctk.lic.port", String.valueOf(licence.getPort()));
        try {
            String face = face(Color.rgb(215, 175, 145));
            String idNum = id("11010119900307013");
            account("韩八", idNum, "13912345654", face);
            Bundle data = new Bundle();
            data.putString("key_name", "韩八");
            data.putString("key_id_num", idNum);
            data.putString("key_apply_code", checkedApply(face));
            data.putString("key_biz_code", "0");
            SoftApplyCAActivity a = Robolectric.buildActivity(SoftApplyCAActivity.class,
                    new Intent().putExtra("key_data", data)).setup().get();

            ((EditText) a.findViewById(R.id.phone_num)).setText("13912345654");
            a.findViewById(R.id.code_btn).performClick();
            assertNotNull(awaitToast("短信验证码已发送"));
            ((android.widget.TextView) a.findViewById(R.id.code)).setText(backend.lastCode("13912345654"));
            a.findViewById(R.id.cert_pin).performClick();
            typePin(a, "123456");
            a.findViewById(R.id.confirm_pwd).performClick();
            typePin(a, "123456");
            a.findViewById(R.id.check_info).performClick();
            answerFace(a, face);

            assertNotNull(awaitToast("初始化密码模块失败"));
            assertTrue(licence.getRequests().size() > 0);
            assertFalse(a.isFinishing());
        } finally {
            licence.stop();
            System.clearProperty("mctk.lic.host");
            System.clearProperty("mctk.lic.port");
        }
    }
}
