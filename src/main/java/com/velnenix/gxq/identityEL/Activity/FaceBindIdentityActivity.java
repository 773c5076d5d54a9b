/*
 * Runs after the parent face-capture screen finishes its liveness check. It takes the first
 * captured face image, scales it down, and posts it with the stored idCard to the compare endpoint
 * on a worker thread. A passed comparison chains, through the handler, into a second request that
 * fetches the license data by idCard, so every UI step runs on the main thread. The license JSON
 * is saved in "identity_info" and "openIdentity" is set to "00" in "admin", which
 * IdentityManageActivity and ShowIdentityActivity read later. Each failure ends in a dialog that
 * closes this screen.
 */
package com.velnenix.gxq.identityEL.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.base.CommonDialog;
import com.velnenix.gxq.ca.util.Base64BitmapUtil;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.ImageUtil;
import com.velnenix.gxq.eid.utils.LoadingViewManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceBindIdentityActivity extends FaceLivenessActivity {

    /**
     * These handler codes mean: network or parse failure, server rejection with a message in obj,
     * comparison passed, and license data stored.
     */
    private static final int MSG_REQ_ERROR = 1;
    private static final int MSG_REQ_FAILED = 2;
    private static final int MSG_REG_OK = 3;
    private static final int MSG_GETINFO_OK = 4;
    private SharedPreferences spf;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spf = getSharedPreferences("admin", Activity.MODE_PRIVATE);
    }

    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message,
                                     HashMap<String, String> base64ImageMap) {
        super.onLivenessCompletion(status, message, base64ImageMap);
        // Only a completed OK result goes on; the three timeout statuses show a dialog, and any
        // other status is ignored here.
        if (status == FaceStatusEnum.OK && mIsCompletion) {
            LoadingViewManager.with(this)
                    .setHintText("正在识别")
                    .build();
            String base64ImageString = "";
            // With an empty map, an empty string is handed to the bitmap decoder.
            if (base64ImageMap.size() > 0) {
                base64ImageString = base64ImageMap.values().iterator().next();
            }
            JSONObject json = new JSONObject();
            try {
                // The field is named cplc, but it carries the idCard saved by
                // BindIdentityActivity.
                json.put("cplc", spf.getString("idCard", ""));
                Bitmap bmp = ImageUtil.getInstance().imageZoom(Base64BitmapUtil.base64ToBitmap(base64ImageString));
                json.put("image", Base64BitmapUtil.bitmapToBase64(bmp));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            faceCompare(json.toString());
        } else if (status == FaceStatusEnum.Error_DetectTimeout ||
                status == FaceStatusEnum.Error_LivenessTimeout ||
                status == FaceStatusEnum.Error_Timeout) {
            showDialog("采集超时");
        }
    }

    void faceCompare(String params) {
        new Thread() {
            @Override
            public void run() {
                ResultParams result = HttpRequest.sendPost("http://ca-core.example:9538/gxq-core/app/compare", params);
                if (!result.isOK) {
                    Log.e(TAG,result.more);
                    handler.sendEmptyMessage(MSG_REQ_ERROR);
                    return;
                }
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result.more);
                    // Only errCode "00" counts as success; a missing errCode gives an empty string
                    // and takes the failure branch.
                    if (!"00".equals(jsonObject.optString("errCode"))) {
                        String errMsg = jsonObject.optString("errMsg");
                        // Drops the first 8 characters and the last one. For example, a
                        // 12-character "ABCDEFGHxyzQ" becomes "xyz"; a message of 8 characters or
                        // fewer is shown whole.
                        if (errMsg.length() > 8) errMsg = errMsg.substring(8, errMsg.length()-1);
                        Message msg = handler.obtainMessage(MSG_REQ_FAILED, errMsg);
                        handler.sendMessage(msg);
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    handler.sendEmptyMessage(MSG_REQ_ERROR);
                    return;
                }
                handler.sendEmptyMessage(MSG_REG_OK);
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The loading view stays up on MSG_REG_OK, because another request follows; it is
            // dismissed only on an error or on MSG_GETINFO_OK.
            switch (msg.what) {
                case MSG_REQ_ERROR:
                    LoadingViewManager.dismiss(true);
                    showDialog("请检查网络设置");
                    break;
                case MSG_REQ_FAILED:
                    LoadingViewManager.dismiss(true);
                    showDialog((String) msg.obj);
                    break;
                case MSG_REG_OK:
                    getIdentityInfo();
                    break;
                case MSG_GETINFO_OK:
                    LoadingViewManager.dismiss(true);
                    Toast.makeText(FaceBindIdentityActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(FaceBindIdentityActivity.this, MainActivity.class));
                    finish();
                    break;
            }
        }
    };

    void getIdentityInfo() {
        new Thread() {
            @Override
            public void run() {
                // The idCard is URL-encoded so that its characters survive in the query string;
                // the license item code is fixed.
                ResultParams params = HttpRequest.sendGet("http://eid-data.example/datagather_api/threeApi/zhongzhi/license/getData?licenseItemcode=100018901&idCard="
                        + Uri.encode(spf.getString("idCard", "")));
                if (!params.isOK) {
                    Log.e(TAG,params.more);
                    handler.sendEmptyMessage(MSG_REQ_ERROR);
                    return;
                }
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(params.more);
                    // optInt returns 0 when "code" is missing or not numeric, so such a response
                    // takes the success path.
                    if (jsonObject.optInt("code") != 0) {
                        String errMsg = jsonObject.optString("msg");
                        Message msg = handler.obtainMessage(MSG_REQ_FAILED,errMsg);
                        handler.sendMessage(msg);
                        return;
                    }
                    // The data is stored as a raw JSON string, which ShowIdentityActivity parses;
                    // a missing "data" stores an empty string.
                    getSharedPreferences("identity_info", Activity.MODE_PRIVATE).edit().putString("info", jsonObject.optString("data")).apply();
                    // A "00" flag marks the identity as bound for IdentityManageActivity.
                    spf.edit().putString("openIdentity", "00").apply();
                } catch (JSONException e) {
                    Log.e(TAG,e.toString());
                    handler.sendEmptyMessage(MSG_REQ_ERROR);
                    return;
                }
                handler.sendEmptyMessage(MSG_GETINFO_OK);
            }
        }.start();
    }

    /**
     * Either button dismisses the dialog and closes this screen, so each error ends the capture
     * attempt.
     */
    void showDialog(String content) {
        CommonDialog dialog = new CommonDialog(this);
        final Activity activity = this;
        dialog.setContent(content).isConfirmed(true).setOnClickListener((Dialog d, boolean confirm) -> {
            d.dismiss();
            activity.finish();
        });
        dialog.show();
    }
}
