/*
 * Gates Android logging behind one static switch, which setLog also forwards to Logz so both
 * loggers are turned on and off together.
 */
package cn.com.valrevia.SKFService.util;

import android.util.Log;

import com.valrevia.sim.util.Logz;

public class NLog {

    /**
     * Starts false, so nothing is logged until setLog(true) is called.
     */
    private static boolean state;

    public static void setLog(boolean enable) {
        state = enable;
        Logz.setLogable(enable);
    }

    public static void e(String tag, String value) {
        if (state)
            Log.e(tag, value);
    }

    public static void d(String tag, String value) {
        if (state)
            Log.d(tag, value);
    }

    public static void i(String tag, String value) {
        if (state)
            Log.i(tag, value);
    }

    public static void w(String tag, String value) {
        if (state)
            Log.w(tag, value);
    }

}
