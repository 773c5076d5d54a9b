/*
 * Starts the backend and grants camera, location, phone-state and storage permissions, then
 * launches MainActivity. The versionCode the backend publishes comes from the
 * backend.publishedVersionCode system property, which tearDown clears after each test. A newer
 * code must bring up the update dialog at start. An equal code must show nothing at start, and a
 * toast only when checkUpdate(true) is called.
 */
package com.velnenix.gxq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;


import org.junit.After;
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
 * backend.publishedVersionCode.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Class<? extends Activity> home = MainActivity.class;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        System.clearProperty("backend.publishedVersionCode");
    }

    /**
     * Polls up to 100 times: it idles the main looper, checks the supplier, and sleeps 50 ms after
     * a miss. It returns the first non-null value, or null after about five seconds.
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

    @Test
    public void newerVersionAtStartShowsTheForcedUpdate() throws Exception {
        System.setProperty("backend.publishedVersionCode", "200");
        Robolectric.buildActivity(home).setup();
        AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
        assertNotNull("update prompt", dialog);
        assertTrue(dialog.isShowing());
        // A published versionCode of 200 must read as version 1.199 in both the title and the
        // message.
        assertEquals("是否升级到1.199版本？", shadowOf(dialog).getTitle().toString());
        assertEquals("新版本 1.199", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void sameVersionShowsNothingAtStartAndSaysSoWhenAsked() throws Exception {
        System.setProperty("backend.publishedVersionCode", "122");
        Activity main = Robolectric.buildActivity(home).setup().get();
        // A fixed sleep rather than await, because nothing is expected to appear; the two null
        // checks hold only if the start-up check ended within that half second.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        // checkUpdate is found by reflection on the runtime class with one boolean parameter.
        // Passing true must make an unchanged version produce a toast containing Code:2004.
        main.getClass().getMethod("checkUpdate", boolean.class).invoke(main, true);
        String toast = await(ShadowToast::getTextOfLatestToast);
        assertNotNull(toast);
        assertTrue(toast, toast.contains("Code:2004"));
    }
}
