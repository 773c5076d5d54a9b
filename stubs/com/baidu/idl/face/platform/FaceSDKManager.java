// Stand-in for the Baidu face SDK's FaceSDKManager (com.baidu.idl.face.platform), which is not served.
// It holds the FaceConfig. The licence check stays in force: this stand-in has no way to verify a
// licence, so it refuses every licence id and file; the liveness screen then reports the refusal.
package com.baidu.idl.face.platform;

import android.content.Context;
import android.util.Log;

public class FaceSDKManager {
    private static final String TAG = "FaceSDKManager";
    private static FaceSDKManager instance;
    private FaceConfig faceConfig = new FaceConfig();
    private boolean licensed;
    private String licenseError = "人脸识别未初始化";

    public static synchronized FaceSDKManager getInstance() {
        if (instance == null) {
            instance = new FaceSDKManager();
        }
        return instance;
    }

    public void initialize(Context context, String licenseId, String licenseFileName) {
        licensed = false;
        licenseError = "人脸识别授权失败: " + licenseId;
        Log.e(TAG, "licence refused: " + licenseId + " / " + licenseFileName);
    }

    public boolean isLicensed() {
        return licensed;
    }

    public String getLicenseError() {
        return licenseError;
    }

    public FaceConfig getFaceConfig() {
        return faceConfig;
    }

    public void setFaceConfig(FaceConfig config) {
        this.faceConfig = config;
    }
}
