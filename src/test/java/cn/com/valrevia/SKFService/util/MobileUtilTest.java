/*
 * Checks that MobileUtil reports no OMA support when the package manager says the device lacks
 * NFC.
 */
package cn.com.valrevia.SKFService.util;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileUtilTest {

    @Test
    public void noOmaWithoutNfc() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's shadow package manager lets the test switch the NFC system feature off.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        assertFalse(MobileUtil.isSupportOMA(context));
    }
}
