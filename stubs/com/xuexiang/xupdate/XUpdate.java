// Stand-in for XUpdate (com.xuexiang.xupdate.XUpdate), which is not served: the global settings, the
// http service the app gives it, the failure listener, and newBuild for one update check.
package com.xuexiang.xupdate;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.xuexiang.xupdate.entity.UpdateError;
import com.xuexiang.xupdate.listener.OnUpdateFailureListener;
import com.xuexiang.xupdate.proxy.IUpdateHttpService;

public class XUpdate {
    private static final String TAG = "XUpdate";
    private static final XUpdate INSTANCE = new XUpdate();

    Application context;
    /**
     * Of these flags, this stub reads only debug and isGet. In XUpdate, wifiOnly, autoMode and
     * silentInstall change how a check runs and how the apk gets installed.
     */
    boolean debug, wifiOnly, isGet = true, autoMode, silentInstall;
    IUpdateHttpService httpService;
    private OnUpdateFailureListener failureListener = error -> Log.e(TAG, error.toString());

    public static XUpdate get() {
        return INSTANCE;
    }

    public static UpdateManager.Builder newBuild(Context context) {
        return new UpdateManager.Builder(context);
    }

    public XUpdate debug(boolean debug) { this.debug = debug; return this; }
    public XUpdate isWifiOnly(boolean wifiOnly) { this.wifiOnly = wifiOnly; return this; }
    public XUpdate isGet(boolean isGet) { this.isGet = isGet; return this; }
    public XUpdate isAutoMode(boolean autoMode) { this.autoMode = autoMode; return this; }
    public XUpdate supportSilentInstall(boolean silent) { this.silentInstall = silent; return this; }
    public XUpdate setIUpdateHttpService(IUpdateHttpService service) { this.httpService = service; return this; }

    public XUpdate setOnUpdateFailureListener(OnUpdateFailureListener listener) {
        this.failureListener = listener;
        return this;
    }

    public void init(Application application) {
        this.context = application;
    }

    static void onUpdateError(int code, String message) {
        UpdateError error = new UpdateError(code, message);
        if (INSTANCE.debug) {
            Log.e(TAG, error.toString());
        }
        if (INSTANCE.failureListener != null) {
            INSTANCE.failureListener.onFailure(error);
        }
    }
}
