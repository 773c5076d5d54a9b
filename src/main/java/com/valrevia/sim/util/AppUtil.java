/*
 * Returns the running app's package name, or its display label as shown by the package manager.
 */
package com.valrevia.sim.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Names the app in the SDK's connect-status broadcasts (NzBleReceiver, SdkCommunicateManager).
 */
public class AppUtil {

    public static String getPacName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info == null ? null : context.getPackageManager().getApplicationLabel(info);
        // The label falls back to the package name when the application info or its label is null,
        // so the result is never null.
        return label == null ? context.getPackageName() : label.toString();
    }
}
