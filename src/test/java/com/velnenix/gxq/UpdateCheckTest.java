package com.velnenix.gxq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.velnenix.gxq.eid.utils.OKHttpUpdateHttpService;
import com.xuexiang.xupdate.XUpdate;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import example.backend.BackendServer;

/**
 * The update check at start (MainActivity.checkUpdate through XUpdate and OKHttpUpdateHttpService) against
 * the backend stand-in's www.app-vendor.example/check/, which publishes the versionCode set in
 * backend.publishedVersionCode. MainActivity is looked up by name: until the libraries the home screen
 * needs have landed it is left out of the build and the test is skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private Class<? extends Activity> home;

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        try {
            home = (Class<? extends Activity>) Class.forName("com.velnenix.gxq.MainActivity");
        } catch (ClassNotFoundException e) {
            Assume.assumeNoException("not built yet", e);
        }
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        if (!app.getClass().getName().equals("com.velnenix.gxq.HaiDunApplication")) {
            // the manifest's Application is android.app.Application until HaiDunApplication compiles: the
            // same XUpdate set-up as HaiDunApplication.initUpdate
            XUpdate.get().isGet(true).setIUpdateHttpService(new OKHttpUpdateHttpService()).init(app);
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        System.clearProperty("backend.publishedVersionCode");
    }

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

    @Test
    public void newerVersionAtStartShowsTheForcedUpdate() throws Exception {
        System.setProperty("backend.publishedVersionCode", "200");
        Robolectric.buildActivity(home).setup();
        AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
        assertNotNull("update prompt", dialog);
        assertTrue(dialog.isShowing());
        assertEquals("是否升级到1.199版本？", shadowOf(dialog).getTitle().toString());
        assertEquals("新版本 1.199", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void sameVersionShowsNothingAtStartAndSaysSoWhenAsked() throws Exception {
        System.setProperty("backend.publishedVersionCode", "122");
        Activity main = Robolectric.buildActivity(home).setup().get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        main.getClass().getMethod("checkUpdate", boolean.class).invoke(main, true);
        String toast = await(ShadowToast::getTextOfLatestToast);
        assertNotNull(toast);
        assertTrue(toast, toast.contains("Code:2004"));
    }
}
