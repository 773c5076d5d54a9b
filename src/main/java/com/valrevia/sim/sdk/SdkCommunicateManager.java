/*
 * Lazily builds a single manager that registers an NzBleReceiver for both the ASK and ANSWER
 * actions. ask() broadcasts this app's package name as an ASK. Each running SDK app that is
 * connected answers through its own receiver, and this app's receiver passes those answers to the
 * callback.
 */
package com.valrevia.sim.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valrevia.sim.util.AppUtil;

public class SdkCommunicateManager {
    private static final String TAG = "SdkCommunicateManager";
    private static SdkCommunicateManager mSdkCommunicateManager;
    private Context mContext;
    private String mPacName;
    private String mAppName;
    private NzBleReceiver mReceiver;
    private ValreviaSimCallback mValreviaSimCallback;
    private String ACTION_NZSIM_SDK_CONNECT_STATUS_ASK = "com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ASK";
    private String ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER = "com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER";

    private SdkCommunicateManager(Context context, ValreviaSimCallback valreviaSimCallback) {
        mContext = context;
        mValreviaSimCallback = valreviaSimCallback;
        mReceiver = new NzBleReceiver(mValreviaSimCallback);

        IntentFilter intentFilter = new IntentFilter(ACTION_NZSIM_SDK_CONNECT_STATUS_ASK);//询问
        intentFilter.addAction(ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER);//回答
        // Highest priority so this receiver is placed first when delivery is ordered.
        intentFilter.setPriority(Integer.MAX_VALUE);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    public static SdkCommunicateManager getInstance(Context context, ValreviaSimCallback valreviaSimCallback) {
        // Only the first call creates the instance. The context and callback of later calls are
        // ignored.
        if (mSdkCommunicateManager == null) {
            mSdkCommunicateManager = new SdkCommunicateManager(context, valreviaSimCallback);
        }
        return mSdkCommunicateManager;
    }

    public void ask() {
        mPacName = AppUtil.getPacName(mContext);
        mAppName = AppUtil.getAppName(mContext);

        Intent intent = new Intent(ACTION_NZSIM_SDK_CONNECT_STATUS_ASK);

        // Receivers compare this package name with their own, which is how this app's receiver
        // skips its own query.
        intent.putExtra("PACKAGENAME_ASK", mPacName);
        mContext.sendBroadcast(intent);
    }
}
