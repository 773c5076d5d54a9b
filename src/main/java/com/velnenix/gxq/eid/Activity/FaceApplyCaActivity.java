/*
 * After a face liveness capture, compares the captured face for the stored user on the server and,
 * on a match, opens the password-reset screen with the request type given at start. onCreate asks
 * for the camera permission and reads the userId and request type. onLivenessCompletion takes one
 * image, stores it under "faceImage" and posts it from a worker thread. The Handler turns the
 * outcome into either navigation or a dialog that closes the screen, and timeouts and a refused
 * permission end in that same dialog.
 */
package com.velnenix.gxq.eid.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.velnenix.gxq.base.CommonDialog;
import com.velnenix.gxq.ca.Activity.ResetPasswordActivity;
import com.velnenix.gxq.ca.util.Base64BitmapUtil;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.ImageUtil;
import com.velnenix.gxq.eid.utils.LoadingViewManager;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceApplyCaActivity extends FaceLivenessActivity {
    private static final String faceCompareUrl = "http://www.ca-server.example:9538/gxq-core/app/compare";
    private static final String KEY_TYPE = "key_type";
    private int mType;
    private SharedPreferences.Editor editor;
    private String userId;
    /**
     * The request type travels under KEY_TYPE. onCreate reads it with a default of 0 and forwards
     * it to ResetPasswordActivity on success.
     */
    public static void start(Activity activity, int requestType) {
        Intent intent = new Intent(activity, FaceApplyCaActivity.class);
        intent.putExtra(KEY_TYPE, requestType);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The answer arrives in onRequestPermissionsResult. Request code 99 is not checked there.
        requestPermissions(99, Manifest.permission.CAMERA);
        SharedPreferences spf = getSharedPreferences("admin", Context.MODE_PRIVATE);
        userId = spf.getString("userId", "");
        editor = spf.edit();
        Intent intent = this.getIntent();
        mType = intent.getIntExtra(KEY_TYPE, 0);
    }

    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageCropMap) {
        super.onLivenessCompletion(status, message, base64ImageCropMap);
        // Only an OK status with the base class's mIsCompletion flag set starts a comparison.
        // Timeout statuses show a dialog, and any other status does nothing here.
        if (status == FaceStatusEnum.OK && mIsCompletion) {

            LoadingViewManager.with(this).setHintText("正在识别").build();
            String imgStr = "";
            // Takes the first value in the HashMap's iteration order. An empty map leaves imgStr
            // as "".
            for (String key : base64ImageCropMap.keySet()) {
                imgStr = base64ImageCropMap.get(key);
                break;
            }
            // The raw image is stored before the comparison, so it is kept even if the match
            // fails.
            editor.putString("faceImage", imgStr).apply();
            String finalImgStr = imgStr;
            new Thread() {
                @Override
                public void run() {
                    // The stored userId is what verifyFace and compareFace send as the "token"
                    // field.
                    verifyFace(userId, finalImgStr);
                }
            }.start();
        } else if (status == FaceStatusEnum.Error_DetectTimeout ||
                status == FaceStatusEnum.Error_LivenessTimeout ||
                status == FaceStatusEnum.Error_Timeout) {
            showDialog("采集超时");
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoadingViewManager.dismiss(true);
            // 0 means the server accepted the face; 1 covers every failure path in verifyFace.
            switch (msg.what) {
                case 0:
                    ResetPasswordActivity.start(FaceApplyCaActivity.this, mType);
                    FaceApplyCaActivity.this.finish();
                    break;
                case 1:
                    showDialog("人脸比对失败");
                    break;
            }
        }
    };

    /**
     * Confirming the dialog also finishes the activity, so each failure or timeout closes the
     * screen.
     */
    void showDialog(String tip) {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setContent(tip)
                .isConfirmed(true)
                .setOnClickListener((content, isConfirmed) -> {
                    content.dismiss();
                    finish();
                });
        dialog.show();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Sends 0 only if the request succeeded and the JSON "code" equals "0". For example,
     * {"code":"0"} sends 0, while {"code":"1"}, a missing code or a malformed body all fall
     * through to 1.
     */
    void verifyFace(String token, String base64) {
        ResultParams result = compareFace(token, base64);
        if (!result.isOK) {
            handler.sendEmptyMessage(1);
            return;
        }
        try {
            JSONObject json = new JSONObject(result.more);
            String code = json.getString("code");
            if ("0".equals(code)) {
                handler.sendEmptyMessage(0);
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        handler.sendEmptyMessage(1);
    }

    /**
     * Decodes the base64 image, scales it with imageZoom and re-encodes it, then posts "token" and
     * "image" as form fields. The post is synchronous through execute(), so this must run off the
     * UI thread. A non-2xx status yields isOK false with the status code; any exception yields
     * false with the URL and the exception text.
     */
    private ResultParams compareFace(String token, String base64) {
        ResultParams result = new ResultParams();
        Map<String, String> params = new HashMap<>();
        try {
            Log.e(TAG, "userId:" + token);
            params.put("token", token);
            Bitmap photo = ImageUtil.getInstance().imageZoom(Base64BitmapUtil.base64ToBitmap(base64));
            params.put("image", Base64BitmapUtil.bitmapToBase64(photo));
            // only the parameter names are logged, the values hold the token and the face image
            Log.d(TAG, "params: " + params.keySet());
            PostFormBuilder builder = OkHttpUtils.post().url(faceCompareUrl);
            Response response = builder.params(params).build().execute();
            int statusCode = response.code();
            Log.d(TAG, "HTTP Code : " + statusCode);
            if (response.isSuccessful()) {            // 判断服务器是否返回成功
                String respond = response.body().string();        // 获取返回内容
                result.build(true, respond);
            } else {
                String msg = "服务器返回错误：statusCode = " + statusCode;
                result.build(false, msg);
                Log.e(TAG, response.toString());
                // The response is closed here on the error path. The success path consumes it by
                // reading the body string.
                response.close();
            }
        } catch (Exception e) {
            String msgStr = "请求异常，url = \"" + faceCompareUrl + "\"[" + e.toString() + "]";
            Log.e(TAG, msgStr);
            result.build(false, msgStr);
        }
        return result;
    }

    /**
     * Does nothing for a null or empty permission, below API 23, or when the permission is already
     * granted.
     */
    public void requestPermissions(int requestCode, String strPermission) {
        if (strPermission == null || strPermission.length() <= 0) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                if (this.checkSelfPermission(strPermission) != PackageManager.PERMISSION_GRANTED) {
                    this.shouldShowRequestPermissionRationale(strPermission);
                    requestPermissions(new String[]{strPermission}, requestCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts the request as granted if any result is granted. An empty result array, as when
        // the request is interrupted, shows the dialog.
        boolean isPermissionOk = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                isPermissionOk = true;
            }
        }
        if (!isPermissionOk) {
            showDialog("未获得相机权限");
        }
    }
}
