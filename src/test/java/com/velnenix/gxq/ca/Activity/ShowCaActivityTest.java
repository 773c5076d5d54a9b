package com.velnenix.gxq.ca.Activity;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.answerFace;
import static com.velnenix.gxq.ca.CaKit.await;
import static com.velnenix.gxq.ca.CaKit.awaitToast;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.simCert;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.ca.CaKit.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.velnenix.gxq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.velnenix.gxq.ca.service.CASimCardProvider;
import com.velnenix.gxq.service.SIMManagerProvider;

import cn.com.valrevia.kpikey.manager.SimCaManager;
import example.tsm.TsmServer;

/** The SIM certificate on its card (ShowCaActivity): shown (J8) renewed (J9) and removed with its applet (J10)
 * after the face gives back the PIN;
 * a wrong PIN typed is refused with the tries left. */
@RunWith(RobolectricTestRunner.class)
public class ShowCaActivityTest {

    @Test
    public void showsTheCardsCertificate() throws Exception {
        standIns();
        String face = face(Color.rgb(190, 140, 110));
        account("王五", id("11010119900307407"), "13912345621", face);
        simCert(face);
        ShowCaActivity a = Robolectric.buildActivity(ShowCaActivity.class, new Intent().putExtra("key_type", 0)).setup().get();

        a.findViewById(R.id.readCa).performClick();
        answerFace(a, face);
        TextView name = a.findViewById(R.id.ca_name);
        assertNotNull(await(() -> name.getText().length() > 0 ? name : null));
        assertEquals("王五", name.getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.ca_num)).getText().toString().matches("[0-9A-F]+"));
        assertTrue(((TextView) a.findViewById(R.id.end_time)).getText().toString().matches("\\d{4}\\.\\d{2}\\.\\d{2}"));
    }

    private static String cardSerial() {
        SimCaManager manager = SIMManagerProvider.getInstance(com.velnenix.gxq.ca.CaKit.app()).getSimCAManager();
        manager.simConnectDevice("", "");
        String serial = new CASimCardProvider().readCertInfo(manager).getString("certSN");
        manager.simDisConnect();
        return serial;
    }

    @Test
    public void renewsTheCertificateOnTheCard() throws Exception {
        standIns();
        String face = face(Color.rgb(180, 150, 120));
        account("赵六", id("11010119900307801"), "13912345622", face);
        simCert(face);
        String before = cardSerial();
        ShowCaActivity a = Robolectric.buildActivity(ShowCaActivity.class, new Intent().putExtra("key_type", 0)).setup().get();

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_time));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        answerFace(a, face);
        assertNotNull(awaitToast("证书延期成功"));
        String after = cardSerial();
        assertTrue(!before.equals(after));
    }

    @Test
    public void wrongPinIsRefusedWithTheTriesLeft() throws Exception {
        standIns();
        String face = face(Color.rgb(170, 140, 100));
        account("钱七", id("11010119900307603"), "13912345623", face);
        simCert(face);
        com.velnenix.gxq.ca.CaKit.app().getSharedPreferences("simeid_SM4", 0).edit().clear().commit();
        ShowCaActivity a = Robolectric.buildActivity(ShowCaActivity.class, new Intent().putExtra("key_type", 0)).setup().get();

        a.findViewById(R.id.readCa).performClick();
        typePin(a, "111111");
        assertNotNull(awaitToast("pin码错误,你还可输入:4次"));
        assertEquals("", ((TextView) a.findViewById(R.id.ca_name)).getText().toString());
    }

    @Test
    public void removesTheCertificateAndTheApplet() throws Exception {
        standIns();
        TsmServer.start();
        String face = face(Color.rgb(175, 145, 115));
        account("李九", id("11010119900307116"), "13912345625", face);
        simCert(face);
        ShowCaActivity a = Robolectric.buildActivity(ShowCaActivity.class, new Intent().putExtra("key_type", 0)).setup().get();

        a.onOptionsItemSelected(new RoboMenuItem(R.id.cert_detach));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        answerFace(a, face);
        assertNotNull(awaitToast("移除证书成功"));
        assertEquals("01", com.velnenix.gxq.ca.CaKit.admin().getString("openCa", ""));
        SIMManagerProvider provider = SIMManagerProvider.getInstance(com.velnenix.gxq.ca.CaKit.app());
        provider.getSimCAManager().simConnect("", "");
        assertTrue(!"0".equals(provider.selectCA().getCode()));
    }
}
