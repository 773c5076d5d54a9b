package com.velnenix.gxq.ca.Activity;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.app;
import static com.velnenix.gxq.ca.CaKit.awaitToast;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.simCert;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.ca.CaKit.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

import com.velnenix.gxq.R;
import com.velnenix.gxq.ca.service.CASimCardProvider;
import com.velnenix.gxq.service.SIMManagerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.valrevia.kpikey.manager.SimCaManager;

/** Resetting the SIM certificate's PIN (J11) with the admin PIN the CA gives for the applicant's face. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    @Test
    public void newPinReplacesTheForgottenOne() throws Exception {
        standIns();
        String face = face(Color.rgb(160, 130, 110));
        account("孙八", id("11010119900307905"), "13912345624", face);
        simCert(face);
        ResetPasswordActivity a = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent().putExtra("key_type", 0)).setup().get();

        a.findViewById(R.id.ca_page_submit).performClick();
        typePin(a, "654321");
        assertNotNull(awaitToast("重置证书密码成功"));
        assertEquals(ShowCaActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SimCaManager manager = SIMManagerProvider.getInstance(app()).getSimCAManager();
        manager.simConnectDevice("", "");
        assertEquals("00", new CASimCardProvider().verifyPin(manager, "654321").getCode());
        manager.simDisConnect();
    }
}
