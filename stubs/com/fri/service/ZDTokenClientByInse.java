// Stand-in for the FRI secure-token client (com.fri.service.ZDTokenClientByInse), which is not served:
// binds to the token service app (com.fri.sonicom.sectoken / com.fri.service.ZDTokenService). Where that
// app is not installed the bind fails, as on a phone without it.
package com.fri.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ZDTokenClientByInse {
    private final Context context;
    private IBinder binder;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    public ZDTokenClientByInse(Context context) {
        this.context = context;
    }

    public boolean bindTokenService() {
        Intent intent = new Intent().setComponent(
                new ComponentName("com.fri.sonicom.sectoken", "com.fri.service.ZDTokenService"));
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        return bound;
    }

    public void unbindTokenService() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        binder = null;
    }
}
