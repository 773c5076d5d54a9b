/*
 * Main screen with a two-tab ViewPager; the app's update check waits on runtime permissions.
 * onCreate builds the tabs and requests five permissions under code 99. It calls
 * checkUpdate(false) at once only if all five are already granted. Otherwise
 * onRequestPermissionsResult runs the check once everything is granted, or asks again after any
 * denial. checkUpdate fetches JSON for this package, turns it into an UpdateEntity, and lets
 * XUpdate force the install when the server's version code is higher. onNewIntent posts a
 * LoginEvent on the default EventBus.
 */
package com.velnenix.gxq;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.common.bean.UpdateInfo;
import com.velnenix.gxq.common.event.LoginEvent;
import com.velnenix.gxq.eid.Adapter.MyFragmentPagerAdapter;
import com.xuexiang.xupdate.XUpdate;
import com.xuexiang.xupdate.entity.UpdateEntity;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends BaseActivity{
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        requestPermissions(99, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE});
        // On a first launch this test is false, so the check waits for onRequestPermissionsResult.
        if (PermissionUtils.isGranted("android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
            checkUpdate(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent: ");
        // Each intent delivered to this running activity becomes a LoginEvent for EventBus
        // subscribers.
        EventBus.getDefault().post(new LoginEvent());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    private void initViews(){
        ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
        MyFragmentPagerAdapter viewPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        //TabLayout与ViewPager关联。
        tabLayout.setupWithViewPager(viewPager);
        // Needs the adapter to provide at least two pages. getTabAt returns null otherwise, and
        // setIcon would then throw.
        TabLayout.Tab walletTabIcon = tabLayout.getTabAt(0);
        TabLayout.Tab infoTabIcon = tabLayout.getTabAt(1);
        walletTabIcon.setIcon(getResources().getDrawable(R.drawable.selector_wallet));
        infoTabIcon.setIcon(getResources().getDrawable(R.drawable.selector_me));
    }

    /**
     * On API 23 and above, each permission not yet granted triggers a request for the whole array.
     * Below API 23 no request is made.
     */
    public void requestPermissions(int requestCode, String[] permissions) {
        if (permissions != null && permissions.length > 0) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (String permission : permissions) {
                        int result = this.checkSelfPermission(permission);
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            this.shouldShowRequestPermissionRationale(permission);
                            this.requestPermissions(permissions, requestCode);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Stores 2 under "num" in the "coumte" preferences, writing only when the stored value
        // differs.
        SharedPreferences sp = getSharedPreferences("coumte", Context.MODE_PRIVATE);
        int num = sp.getInt("num", 0);

        if(num != 2) {
            sp.edit().putInt("num", 2).apply();
        }
    }

    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 99:
                // Starts true and becomes false at the first result equal to -1, which is
                // PackageManager.PERMISSION_DENIED.
                boolean hasAllPermission = true;

                for(int i = 0; i < permissions.length; ++i) {
                    if (-1 == grantResults[i]) {
                        hasAllPermission = false;
                        break;
                    }
                }

                if (hasAllPermission) {
                    if (PermissionUtils.isGranted("android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
                        checkUpdate(false);
                    }
                } else {
                    // Any denial requests the same permissions again, so the user is asked on each
                    // refusal.
                    this.requestPermissions(99, permissions);
                }
                break;
            default:
        }

    }

    /**
     * Absolute path of the shared Downloads directory, used as the APK cache folder.
     */
    public static String getExtDownloadsPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * isErr affects only the failure listener. When false, failures are silent. When true, only
     * error code 2004 is shown as a toast.
     */
    public void checkUpdate(final boolean isErr){
        XUpdate.get().setOnUpdateFailureListener((updateError) -> {
            if (!isErr)return;
            if (updateError.getCode() == 2004) {
                ToastUtils.showShort(updateError.toString());
            }
        });
        String url = "http://www.app-vendor.example/check/";
        String packageName = this.getPackageName();
        // The URL is base + package + "/" + package, so package a.b gives .../check/a.b/a.b.
        XUpdate.newBuild(this).updateUrl(url + packageName + "/" + packageName).apkCacheDir(getExtDownloadsPath()).updateParser((s)-> {

            UpdateInfo updateInfo = new Gson().fromJson(s, UpdateInfo.class);
            if (updateInfo != null){
                Log.e(TAG, "url:" + updateInfo.getUrl());
                // hasUpdate is true only when the server versionCode is greater than the installed
                // one. Installed 5 against server 6 gives true; 6 against 6 gives false. The
                // update is forced, cannot be ignored, and installs automatically.
                return new UpdateEntity().setHasUpdate(AppUtils.getAppVersionCode() >= updateInfo.getVersionCode() ? false : true)
                        .setForce(true)
                        .setIsIgnorable(false)
                        .setVersionCode(updateInfo.getVersionCode())
                        .setVersionName(updateInfo.getAppVersion())
                        .setUpdateContent(updateInfo.getUpdateInfo())
                        .setDownloadUrl(updateInfo.getUrl())
                        .setIsAutoInstall(true)
                        .setSize(Long.parseLong(updateInfo.getAppSize()));
            }
            // Reached when Gson yields null, as it does for an empty response body.
            return null;
        }).update();
    }
}
