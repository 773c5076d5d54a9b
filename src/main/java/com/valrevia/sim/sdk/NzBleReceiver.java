/*
 * Lets apps that use this SDK ask one another over broadcasts whether one of them already holds
 * the SIM connection. On an ASK broadcast, if ValreviaSim reports a state other than disconnected
 * and the asker is another package, it broadcasts an ANSWER with the asker's package, its own
 * package, its app name and its state. On an ANSWER from another package with a state other than
 * disconnected, it tells the callback. The callback gets code 28 and then the answering app's
 * package and name.
 */
package com.valrevia.sim.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrevia.sim.util.AppUtil;

public class NzBleReceiver extends BroadcastReceiver {
    private static final String TAG = "NzBleReceiver";
    private String ACTION_NZSIM_SDK_CONNECT_STATUS_ASK = "com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ASK";
    private String ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER = "com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER";
    private String mPacName;
    private String mAppName;

    private final static int STATE_DISCONNECTED = 0;
    private final static int STATE_CONNECTING = 1;
    private final static int STATE_CONNECTED = 2;

    private ValreviaSimCallback mValreviaSimCallback;

    public NzBleReceiver(ValreviaSimCallback valreviaSimCallback) {
        this.mValreviaSimCallback = valreviaSimCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both names are read again on every broadcast, so mPacName is always set before the
        // comparisons below use it.
        mPacName = AppUtil.getPacName(context);
        mAppName = AppUtil.getAppName(context);

        final String action = intent.getAction();
        if (action.equals(ACTION_NZSIM_SDK_CONNECT_STATUS_ASK)) {
            String pacNameAsk = intent.getStringExtra("PACKAGENAME_ASK");

            if (ValreviaSim.getConnectionState() != STATE_DISCONNECTED) {
                // An app hears its own ASK broadcast too, so the asker skips its own query here.
                if (!mPacName.equals(pacNameAsk)) {//询问的不是自己
                    Intent intent1 = new Intent(ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER);
                    intent1.putExtra("PACKAGENAME_ASK", pacNameAsk);
                    intent1.putExtra("PACKAGENAME_ANSWER", mPacName);
                    intent1.putExtra("APPNAME", mAppName);
                    intent1.putExtra("CONNECTION_STATUS", ValreviaSim.getConnectionState());
                    context.sendBroadcast(intent1);
                }
            }
        } else if (action.equals(ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER)) {
            intent.getStringExtra("PACKAGENAME_ASK");
            String pacNameAnswer = intent.getStringExtra("PACKAGENAME_ANSWER");
            String appName = intent.getStringExtra("APPNAME");
            // An answer without a status extra counts as disconnected and is ignored.
            int status = intent.getIntExtra("CONNECTION_STATUS", STATE_DISCONNECTED);

            if (status != STATE_DISCONNECTED) {//已被连接
                // Answers sent by this package are ignored, so an app never reports itself as the
                // other connected app.
                if (!mPacName.equals(pacNameAnswer)) {//是来自别的程序的蓝牙连接状态
                    if (mValreviaSimCallback != null) {
                        mValreviaSimCallback.onConnectionStateChange(28);
                        mValreviaSimCallback.onMsgBack(pacNameAnswer, appName);
                    }
                }
            }
        }
    }
}
