// Stand-in for XUpdate's UpdateManager (com.xuexiang.xupdate), which is not served. One check: ask the
// update url through the IUpdateHttpService, parse the answer with the given IUpdateParser, report a
// failure code (UpdateError) or show the update prompt; "升级" downloads the apk through the same
// service into apkCacheDir and hands it to the installer.
package com.xuexiang.xupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.entity.UpdateError;
import com.xuexiang.xupdate.proxy.IUpdateHttpService;
import com.xuexiang.xupdate.proxy.IUpdateParser;

import java.io.File;
import java.util.HashMap;

public class UpdateManager {
    private final Context context;
    private final String updateUrl;
    private final String apkCacheDir;
    private final IUpdateParser parser;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    UpdateManager(Builder b) {
        context = b.context;
        updateUrl = b.updateUrl;
        apkCacheDir = b.apkCacheDir;
        parser = b.parser;
    }

    public void update() {
        XUpdate x = XUpdate.get();
        IUpdateHttpService service = x.httpService;
        // XUpdate checks the network first and reports CHECK_NO_NETWORK when offline, or
        // CHECK_NO_WIFI when isWifiOnly is set and the device is not on wifi. This stub skips
        // those checks and goes straight to the request.
        if (service == null || TextUtils.isEmpty(updateUrl)) {
            XUpdate.onUpdateError(UpdateError.ERROR.CHECK_NET_REQUEST, "no http service or update url");
            return;
        }
        IUpdateHttpService.Callback callback = new IUpdateHttpService.Callback() {
            @Override
            public void onSuccess(String result) {
                mainHandler.post(() -> onResult(result));
            }

            @Override
            public void onError(Throwable throwable) {
                mainHandler.post(() -> XUpdate.onUpdateError(UpdateError.ERROR.CHECK_NET_REQUEST, throwable.getMessage()));
            }
        };
        if (x.isGet) {
            service.asyncGet(updateUrl, new HashMap<>(), callback);
        } else {
            service.asyncPost(updateUrl, new HashMap<>(), callback);
        }
    }

    void onResult(String json) {
        if (TextUtils.isEmpty(json)) {
            XUpdate.onUpdateError(UpdateError.ERROR.CHECK_JSON_EMPTY, null);
            return;
        }
        UpdateEntity entity;
        try {
            entity = parser.parseJson(json);
        } catch (Exception e) {
            XUpdate.onUpdateError(UpdateError.ERROR.CHECK_PARSE, e.toString());
            return;
        }
        if (entity == null) {
            XUpdate.onUpdateError(UpdateError.ERROR.CHECK_PARSE, "json: " + json);
        } else if (!entity.isHasUpdate()) {
            XUpdate.onUpdateError(UpdateError.ERROR.CHECK_NO_NEW_VERSION, null);
        } else if (TextUtils.isEmpty(apkCacheDir)) {
            XUpdate.onUpdateError(UpdateError.ERROR.CHECK_APK_CACHE_DIR_EMPTY, null);
        } else {
            showPrompt(entity);
        }
    }

    /**
     * XUpdate's own prompt offers to ignore the version when isIgnorable is set, and later checks
     * report CHECK_IGNORED_VERSION for that version. In auto mode, XUpdate downloads and installs
     * without any prompt. This stub always shows the same plain dialog and never reads isIgnorable
     * or the autoMode flag.
     */
    private void showPrompt(UpdateEntity entity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("是否升级到" + entity.getVersionName() + "版本？")
                .setMessage(entity.getUpdateContent())
                .setCancelable(!entity.isForce())
                .setPositiveButton("升级", (d, w) -> download(entity));
        if (!entity.isForce()) {
            builder.setNegativeButton("取消", null);
        }
        builder.show();
    }

    private void download(UpdateEntity entity) {
        String fileName = Uri.parse(entity.getDownloadUrl()).getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) {
            fileName = "update.apk";
        }
        XUpdate.get().httpService.download(entity.getDownloadUrl(), apkCacheDir, fileName,
                new IUpdateHttpService.DownloadCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(float progress, long total) {
                    }

                    @Override
                    public void onSuccess(File file) {
                        mainHandler.post(() -> {
                            if (entity.getSize() > 0 && file.length() != entity.getSize()) {
                                XUpdate.onUpdateError(UpdateError.ERROR.DOWNLOAD_FAILED, "size " + file.length());
                                return;
                            }
                            if (entity.isAutoInstall()) {
                                Intent install = new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(install);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mainHandler.post(() -> XUpdate.onUpdateError(UpdateError.ERROR.DOWNLOAD_FAILED, throwable.getMessage()));
                    }
                });
    }

    public static class Builder {
        final Context context;
        String updateUrl;
        String apkCacheDir;
        IUpdateParser parser;

        Builder(Context context) {
            this.context = context;
        }

        public Builder updateUrl(String url) { this.updateUrl = url; return this; }
        public Builder apkCacheDir(String dir) { this.apkCacheDir = dir; return this; }
        public Builder updateParser(IUpdateParser parser) { this.parser = parser; return this; }

        public void update() {
            new UpdateManager(this).update();
        }
    }
}
