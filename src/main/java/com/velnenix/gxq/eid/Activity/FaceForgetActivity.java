/*
 * Runs a face liveness capture for password recovery. The captured image is scaled and put into a
 * JSON body with the stored idCard value under "cplc", and the body is posted on a worker thread.
 * The Handler maps the outcome to a network-error dialog, a dialog with the server's message, or
 * opening Findpsw. Each dialog closes the screen on confirm.
 */
package com.velnenix.gxq.eid.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.velnenix.gxq.base.CommonDialog;
import com.velnenix.gxq.ca.util.Base64BitmapUtil;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.ImageUtil;
import com.velnenix.gxq.eid.utils.LoadingViewManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceForgetActivity extends FaceLivenessActivity {
    /**
     * Message codes posted by faceCompare and handled by the Handler below.
     */
    private static final int MSG_REQ_ERROR = 1;
    private static final int MSG_REQ_FAILED = 2;
    private static final int MSG_REG_OK = 3;
    private SharedPreferences spf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spf = getSharedPreferences("admin", Context.MODE_PRIVATE);
    }

    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageCropMap) {
        super.onLivenessCompletion(status, message, base64ImageCropMap);
        if (status == FaceStatusEnum.OK && mIsCompletion) {
            LoadingViewManager.with(this).setHintText("正在识别").build();
            String imgStr = "";
            // An empty crop map leaves imgStr as "", and that is still passed to base64ToBitmap.
            if (base64ImageCropMap.size() > 0) {
                imgStr = base64ImageCropMap.values().iterator().next();
            }
            JSONObject json = new JSONObject();
            try {
                // An absent idCard is sent as an empty string.
                json.put("cplc", spf.getString("idCard", ""));
                Bitmap photo = ImageUtil.getInstance().imageZoom(Base64BitmapUtil.base64ToBitmap(imgStr));
                json.put("image", Base64BitmapUtil.bitmapToBase64(photo));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            // faceCompare starts its own thread, so this call returns at once on the UI thread.
            faceCompare(json.toString());
        } else if (status == FaceStatusEnum.Error_DetectTimeout ||
                status == FaceStatusEnum.Error_LivenessTimeout ||
                status == FaceStatusEnum.Error_Timeout) {
            showDialog("采集超时");
        }
    }

    void faceCompare(final String json) {
        new Thread() {
            @Override
            public void run() {
                String reqUrl = "http://www.ca-server.example:9538/gxq-core/app/compare";
                ResultParams result = HttpRequest.sendPost(reqUrl, json);
                if (!result.isOK) {
                    Log.e(TAG, result.more);
                    handler.sendEmptyMessage(MSG_REQ_ERROR);
                    return;
                }
                try {
                    JSONObject jsonParam = new JSONObject(result.more);
                    // optString gives "" for a missing errCode, so a body without it counts as a
                    // failure.
                    String errCode = jsonParam.optString("errCode");
                    if (!"00".equals(errCode)) {              // "00" 表示成功
                        String msg = jsonParam.optString("errMsg");
                        // Messages longer than 8 characters lose their first 8 characters and
                        // their last one. For example, "0123456789AB" becomes "89A". A message of
                        // 8 characters or fewer is shown whole, and a missing errMsg shows "".
                        msg = msg.length() > 8 ? msg.substring(8, msg.length() - 1) : msg;
                        Message message = handler.obtainMessage(MSG_REQ_FAILED, msg);
                        handler.sendMessage(message);
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    handler.sendEmptyMessage(MSG_REQ_ERROR);
                    return;
                }
                // Reached only when the request succeeded and errCode is "00".
                handler.sendEmptyMessage(MSG_REG_OK);
            }
        }.start();
    }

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

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The loading view started in onLivenessCompletion is dismissed for every message.
            LoadingViewManager.dismiss(true);
            switch (msg.what) {
                case MSG_REQ_ERROR:
                    showDialog("请检查网络设置");
                    break;
                case MSG_REQ_FAILED:
                    showDialog((String) msg.obj);
                    break;
                case MSG_REG_OK:
                    // Findpsw is opened without extras, and this screen then closes.
                    Intent intent = new Intent(FaceForgetActivity.this, Findpsw.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };
}
