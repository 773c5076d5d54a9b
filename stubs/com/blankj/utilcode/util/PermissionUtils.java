// Stand-in for AndroidUtilCode's PermissionUtils (com.blankj.utilcode.util). The served utilcode (1.30.7) is
// built for androidx and its PermissionUtils cannot load beside the support library (its request screen
// extends androidx's AppCompatActivity), so this class takes its place: isGranted checks the permissions,
// permission(...).request() asks for the missing ones from a transparent screen of its own
// (PermissionUtils$PermissionActivity, declared in the app's manifest) and reports to the callback.
package com.blankj.utilcode.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PermissionUtils {
    private static PermissionUtils sCurrent;

    private final String[] permissions;
    private SimpleCallback simpleCallback;

    private PermissionUtils(String... permissions) {
        this.permissions = permissions;
    }

    public static boolean isGranted(String... permissions) {
        Context context = ToastUtils.app();
        for (String p : permissions) {
            if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    public PermissionUtils callback(SimpleCallback callback) {
        this.simpleCallback = callback;
        return this;
    }

    public void request() {
        List<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (!isGranted(p)) {
                denied.add(p);
            }
        }
        if (denied.isEmpty()) {
            if (simpleCallback != null) {
                simpleCallback.onGranted();
            }
            return;
        }
        sCurrent = this;
        Context context = ToastUtils.app();
        context.startActivity(new Intent(context, PermissionActivity.class)
                .putExtra("permissions", denied.toArray(new String[0]))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    void onResult(String[] asked, int[] results) {
        boolean all = asked.length == results.length;
        for (int r : results) {
            all &= r == PackageManager.PERMISSION_GRANTED;
        }
        if (simpleCallback != null) {
            if (all) {
                simpleCallback.onGranted();
            } else {
                simpleCallback.onDenied();
            }
        }
    }

    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }

    /** The transparent screen that asks for the permissions and closes. */
    public static class PermissionActivity extends Activity {
        private static final int REQUEST = 1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String[] asked = getIntent().getStringArrayExtra("permissions");
            if (asked == null || asked.length == 0 || Build.VERSION.SDK_INT < 23) {
                finish();
                return;
            }
            requestPermissions(asked, REQUEST);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] asked, int[] results) {
            PermissionUtils current = sCurrent;
            sCurrent = null;
            if (current != null && requestCode == REQUEST) {
                current.onResult(Arrays.copyOf(asked, asked.length), results);
            }
            finish();
        }
    }
}
