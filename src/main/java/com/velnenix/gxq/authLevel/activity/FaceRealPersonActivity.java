/*
 * Extends the face-liveness screen and, once a liveness capture completes, uploads the best
 * captured image for checking on a private HandlerThread. When hasRealName is set, the image is
 * compared against the identity on record for the stored token; otherwise it is verified against
 * the name and ID number passed in the intent. If the check passes, uiHandler posts
 * bindRealPerson, which saves the auth info and then level D01. Every failure or timeout shows a
 * dialog whose confirm button closes the screen.
 */
package com.velnenix.gxq.authLevel.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.velnenix.gxq.base.CommonDialog;
import com.velnenix.gxq.ca.common.StringUtil;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.LoadingViewManager;

import java.util.HashMap;

public class FaceRealPersonActivity extends FaceLivenessActivity {
    private static final int MSG_HTTP_FAILED = 1001;
    private static final int MSG_REQ_FAILED = 1002;
    private static final int MSG_REQ_OK = 1003;
    private static final int MSG_BIND_REAL_PERSON_OK = 1004;

    /**
     * image is set in onLivenessCompletion before any Runnable is posted; name and idCard come
     * from intent extras and are null when those extras are absent.
     */
    private String name, idCard, token, image;
    /**
     * Chooses the comparison path: true compares against data tied to the token, false verifies
     * against the name and ID passed in.
     */
    private boolean hasRealName;
    private Handler threadHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initThread();
        // The extras are read after initThread, but no request can start before a liveness
        // callback, so the order is not significant.
        name = getIntent().getStringExtra("name");
        idCard = getIntent().getStringExtra("idCard");
        hasRealName = getIntent().getBooleanExtra("hasRealName", false);
        SharedPreferences shared = getSharedPreferences("admin", Context.MODE_PRIVATE);
        token = shared.getString("token", "");
    }

    private void initThread() {
        //Android系统提供了Handler和Thread协调工作的类：HandlerThread
        HandlerThread handlerThread = new HandlerThread("HandlerNewThread");
        //开启一个线程
        handlerThread.start();
        //传入HandlerThread的Looper创建一个handler
        threadHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        // quit, unlike quitSafely, drops every message still queued on the worker looper, so a
        // chained request not yet started is discarded; a running one still finishes.
        threadHandler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * MSG_REQ_OK keeps the loading view open because bindRealPerson follows; each terminal case
     * dismisses it first.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HTTP_FAILED:
                    LoadingViewManager.dismiss(true);
                    //网络异常
                    showDialog("网络请求出错，请检查网络设置");
                    break;
                case MSG_REQ_FAILED:
                    LoadingViewManager.dismiss(true);
                    showDialog((String) msg.obj);
                    break;
                case MSG_REQ_OK:
                    threadHandler.post(bindRealPerson);
                    break;
                case MSG_BIND_REAL_PERSON_OK:
                    LoadingViewManager.dismiss(true);
                    showToast("人脸认证成功");
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        super.onLivenessCompletion(status, message, base64ImageMap);
        // Proceeds only when the status is OK and the inherited mIsCompletion flag is set; other
        // statuses are left to the superclass apart from the timeouts below.
        if (status == FaceStatusEnum.OK && mIsCompletion) {
            // 初始化LoadingView
            LoadingViewManager.with(this).setHintText("正在识别").build();
            // Takes the image stored under "bestImage0"; if that key is absent, image is null and
            // is sent as is.
            image = base64ImageMap.get("bestImage0");
            if (hasRealName) {
                threadHandler.post(verifyFaceById);
            } else {
                threadHandler.post(verifyFace);
            }
        } else if (status == FaceStatusEnum.Error_DetectTimeout || status == FaceStatusEnum.Error_LivenessTimeout || status == FaceStatusEnum.Error_Timeout) {
            showDialog("采集超时");
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every failure path goes through this dialog, and its confirm handler both dismisses it and
     * finishes the activity.
     */
    void showDialog(String msg) {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setContent(msg).isConfirmed(true).setOnClickListener((dialog1, confirm) -> {
            dialog1.dismiss();
            finish();
        });
        dialog.show();
    }

    /**
     * Uses a fixed failure text instead of the server's msg; any code other than 1 moves on to
     * bindRealPerson.
     */
    private final Runnable verifyFaceById = () -> {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("image", image);

        ResultParams ret = HttpRequest.sendPost("http://www.server.example:9538/gxq-core/app/compare", params);
        if (!ret.isOK) {//网络异常
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        JSONObject resp = JSON.parseObject(ret.more);
        int code = resp.getIntValue("code");

        if (code == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, "人脸比对失败"));
            return;
        }

        uiHandler.sendEmptyMessage(MSG_REQ_OK);
    };

    /**
     * Sends name, idNum and image as a JSON string body; only code 1 is failure, and a missing
     * code parses as 0 and counts as success.
     */
    private final Runnable verifyFace = () -> {
        JSONObject params = new JSONObject();
        params.put("name", name);
        params.put("idNum", idCard);
        params.put("image", image);
        ResultParams ret = HttpRequest.sendPost("http://www.server.example:9538/gxq-core/app/verifyFace", params.toJSONString());
        if (!ret.isOK) {//网络异常
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        JSONObject resp = JSON.parseObject(ret.more);
        int code = resp.getIntValue("code");

        if (code == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, "人脸比对失败，请检查输入信息是否正确"));
            return;
        }

        uiHandler.sendEmptyMessage(MSG_REQ_OK);
    };

    /**
     * Adds name and idNum only when StringUtil finds name non-empty, so the stored-identity path
     * can send just the token and image; the level save with D01 follows only if this save
     * succeeds.
     */
    private final Runnable bindRealPerson = () -> {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        if (!StringUtil.isEmptyString(name)) {
            params.put("name", name);
            params.put("idNum", idCard);
        }
        params.put("image", image);
        ResultParams ret = HttpRequest.sendPost("http://www.server.example:9538/gxq-core/app/saveAuthInfo", params);
        if (!ret.isOK) {//网络异常
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        JSONObject resp = JSON.parseObject(ret.more);
        int code = resp.getIntValue("code");
        String msg = resp.getString("msg");

        if (code == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, msg));
            return;
        }

        JSONObject params1 = new JSONObject();
        params1.put("token", token);
        params1.put("levelCode", "D01");

        ResultParams ret1 = HttpRequest.sendPost("http://www.server.example:9538/gxq-core/level/saveLevel",params1.toJSONString());
        if (!ret1.isOK) {//网络异常
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        JSONObject resp1 = JSON.parseObject(ret1.more);
        int code1 = resp1.getIntValue("code");
        String msg1 = resp1.getString("msg");

        if (code1 == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, msg1));
            return;
        }

        uiHandler.sendEmptyMessage(MSG_BIND_REAL_PERSON_OK);
    };
}
