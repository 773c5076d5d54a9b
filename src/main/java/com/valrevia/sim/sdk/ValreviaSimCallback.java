package com.valrevia.sim.sdk;

/**
 * What the BLE SDK reports to the app. Connection states: 16 connected, 18 disconnected,
 * 27 connecting failed, 28 the reader is held by another app (then onMsgBack(package, app name)).
 */
public interface ValreviaSimCallback {

    void onConnectionStateChange(int status);

    void onMsgBack(String num, String msg);

    void onMsgBack(byte[] bytes);

    void onMsgWrite(int status);
}
