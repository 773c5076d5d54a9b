package com.valrevia.sim.util;

import android.util.Log;

/**
 * Log switch of the BLE SDK: nothing is written until setLogable(true) (NLog.setLog turns it on
 * together with the SKF log).
 */
public class Logz {
    private static boolean logable = false;

    public static void setLogable(boolean enable) {
        logable = enable;
    }

    public static void e(String tag, String msg) {
        if (logable) {
            Log.e(tag, msg);
        }
    }
}
