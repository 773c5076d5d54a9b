/*
 * Calls NzBleReceiver.onReceive directly with a connect-status answer intent, first naming another
 * package and then the test app's own, and checks what reaches the callback. Only two callbacks
 * are recorded here: state changes and text messages.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's connect-status exchange between apps: another app that holds the reader is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class NzBleReceiverTest {

    @Test
    public void anotherAppHoldingTheReaderIsReported() {
        // Records each callback as text in arrival order, so the expected list also checks that
        // order.
        final List<String> reports = new ArrayList<>();
        NzBleReceiver receiver = new NzBleReceiver(new ValreviaSimCallback() {
            @Override
            public void onConnectionStateChange(int status) {
                reports.add("state " + status);
            }

            @Override
            public void onMsgBack(String num, String msg) {
                reports.add(num + " " + msg);
            }

            @Override
            public void onMsgBack(byte[] bytes) {
            }

            @Override
            public void onMsgWrite(int status) {
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        Intent answer = new Intent("com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER");
        answer.putExtra("PACKAGENAME_ANSWER", "com.example.other");
        answer.putExtra("APPNAME", "Other");
        // The status sent is 2, yet the callback is expected to report state 28.
        answer.putExtra("CONNECTION_STATUS", 2);
        receiver.onReceive(context, answer);
        // an answer from this app itself is no news
        answer.putExtra("PACKAGENAME_ANSWER", context.getPackageName());
        receiver.onReceive(context, answer);
        // Exactly two entries, both from the first intent: the state change comes before the
        // package and app name.
        assertEquals("[state 28, com.example.other Other]", reports.toString());
    }
}
