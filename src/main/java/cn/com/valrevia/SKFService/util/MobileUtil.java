/*
 * Reports whether the device can use the Open Mobile API: it needs the NFC system feature and the
 * SEService class on the classpath.
 */
package cn.com.valrevia.SKFService.util;

import android.content.Context;
import android.util.Log;

public class MobileUtil {

    public static boolean isSupportOMA(Context paramContext) {
        if (!paramContext.getPackageManager().hasSystemFeature("android.hardware.nfc")) {
            return false;
        }
        boolean bool = true;
        try {
            // Class.forName only probes for the class; a ClassNotFoundException logs and turns the
            // result to false.
            Class.forName("org.simalliance.openmobileapi.SEService");
        } catch (ClassNotFoundException localClassNotFoundException) {
            Log.e("OMA", "Class not Found:org.simalliance.openmobileapi.SEService");
            bool = false;
        }
        return bool;
    }

}
