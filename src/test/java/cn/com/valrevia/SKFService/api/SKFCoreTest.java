/*
 * Formats a SIM card through SimCaManager, creates an SM2 key in container "caCert" and exports
 * its public key. It then opens the same application and container through SKFCore over a
 * SimOMAManager and asks exportPublicKey for the key through a callback. The callback is delivered
 * on the main looper, so the test pumps that looper while waiting. It then checks that the answer
 * is the exported key in hex followed by 9000.
 */
package cn.com.valrevia.SKFService.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import cn.com.valrevia.SKFService.oma.SimOMAManager;
import cn.com.valrevia.SKFService.util.StringUtil;
import cn.com.valrevia.kpikey.manager.SimCaManager;
import cn.com.valrevia.kpikey.manager.SimCaMngInterface.PackedInteger;

import com.valrevia.sim.card.SimCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SKFCore's callback forms: the task runs on its own thread and answers on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SKFCoreTest {

    @After
    public void tearDown() {
        // Clears the device auth key and resets the card so the next test starts from a blank
        // card.
        System.clearProperty("valrevia.sim.authKey");
        SimCard.reset();
    }

    @Test
    public void exportPublicKeyAnswersTheCallback() throws Exception {
        System.setProperty("valrevia.sim.authKey", "00112233445566778899AABBCCDDEEFF");
        SimCard.reset();
        Context context = RuntimeEnvironment.getApplication();
        // With NFC reported present, OMA counts as supported; MobileUtilTest shows it unsupported
        // without NFC.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SimCaManager manager = new SimCaManager(context);
        manager.simFormat("AABBCCDDEEFF", "", "caCert", "88888888", 5, "123456", 5);
        manager.simConnectDevice("AABBCCDDEEFF", "");
        manager.simVerifyPin("123456");
        manager.simCreateP10("caCert", 256, "CN=Test", new StringBuilder(), new PackedInteger());
        StringBuilder pub = new StringBuilder();
        manager.simExportPubKey("caCert", true, new PackedInteger(), pub, new PackedInteger());

        SimOMAManager sender = new SimOMAManager(context, StringUtil.hex2byte("A001020304050607080011"));
        sender.connectDev("", "");
        SKFInterface.HAPPLICATION app = new SKFInterface.HAPPLICATION();
        assertEquals(0x9000, (int) SKFCore.openApplication(sender, "caCert", app));
        SKFInterface.HCONTAINER container = new SKFInterface.HCONTAINER();
        assertEquals(0x9000, (int) SKFCore.openContainer(sender, app.getHandle(), "caCert", container));
        // A one-element array lets the anonymous callback store the answer where the test can read
        // it afterwards.
        final String[] answer = new String[1];
        SKFCore.exportPublicKey(sender, app.getHandle(), container.getHandle(), 0, new SKFCore.OperationCallback() {
            @Override
            public void onSuccess(String msg) {
                answer[0] = msg;
            }

            @Override
            public void onFailed(int status_code, String msg) {
                answer[0] = "failed " + msg;
            }
        });
        // Waits up to 300 × 10 ms = 3 s, idling the main looper each round so a posted callback
        // runs. The loop ends as soon as either callback method sets the answer.
        for (int i = 0; i < 300 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // bits | X | Y, then 9000
        assertEquals(StringUtil.ByteHexToStringHex(Base64.decode(pub.toString(), Base64.DEFAULT)) + "9000", answer[0]);
    }
}
