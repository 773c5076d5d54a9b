/*
 * Completes account registration once a face liveness check succeeds. onCreate gathers the name
 * and ID number from the starting Intent and the password stored in the "admin" preferences.
 * onLivenessCompletion combines them with the captured face image into a JSON body. faceCompare
 * posts that body on a worker thread and reports the outcome to handler as one of three message
 * codes. handler runs on the main thread, closes the loading view, and either shows an error
 * dialog or opens MainActivity; confirming an error dialog closes this screen.
 */
package com.velnenix.gxq.eid.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class FaceRegisterActivity extends FaceLivenessActivity {

    /**
     * Message codes that the faceCompare worker sends to handler: request or parse failure, a
     * server code other than "0", and success.
     */
    private static final int MSG_REQ_ERROR = 1;
    private static final int MSG_REQ_FAILED = 2;
    private static final int MSG_REG_OK = 3;

    private String password;
    private String name;
    private String idCard;

    /**
     * It is created in a field initializer, so it binds to the looper of the thread that
     * constructs the activity, which is the main thread. That lets the worker in faceCompare reach
     * the UI through it. Every message first removes the loading view shown in
     * onLivenessCompletion.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        public void handleMessage(Message msg){
            LoadingViewManager.dismiss(true);
            switch (msg.what) {
                case MSG_REQ_ERROR:
                    showDialog("请检查网络设置");
                    break;
                case MSG_REQ_FAILED:
                    showDialog((String) msg.obj);
                    break;
                case MSG_REG_OK:
                    showToast("注册成功");
                    // On success the user moves to MainActivity, and this activity finishes rather
                    // than staying under it.
                    Intent intent = new Intent(FaceRegisterActivity .this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing password reads as null, and org.json removes a key that is put with a null
        // value, so the request then carries no "password" field. The same holds for name or
        // idCard when the Intent lacks those extras.
        SharedPreferences sharedPreferences = getSharedPreferences("admin", MODE_PRIVATE);
        password = sharedPreferences.getString("password", null);

        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        idCard = intent.getStringExtra("idCard");
    }


    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message,
                                     HashMap<String, String> base64ImageMap) {
        // The base handling runs first; the success branch then also requires the inherited
        // mIsCompletion flag.
        super.onLivenessCompletion(status, message, base64ImageMap);
        if (status == FaceStatusEnum.OK && mIsCompletion){
            LoadingViewManager.with(this).setHintText("正在识别").build();
            String headImg = "";
            // Only the first value the HashMap iterator returns is used, and HashMap order is
            // unspecified, so with several captures the image sent is not fixed. With no entries
            // the image stays as the empty string.
            if (base64ImageMap.size() > 0){
                headImg = base64ImageMap.values().iterator().next();
            }
            JSONObject object = new JSONObject();
            try {
                object.put("name",name);
                object.put("idNum",idCard);
                // The capture is decoded to a bitmap, resized through ImageUtil.imageZoom and
                // encoded back to Base64 before it goes into the body.
                object.put("image",
                        Base64BitmapUtil.bitmapToBase64(
                                ImageUtil.getInstance().imageZoom(
                                        Base64BitmapUtil.base64ToBitmap(headImg))));
                object.put("password",password);
            } catch (JSONException e){
                Log.e(TAG, e.toString());
            }
            // faceCompare returns at once; the outcome arrives later as a message on handler.
            faceCompare(object.toString());
        }else if ( status == FaceStatusEnum.Error_DetectTimeout ||
                status == FaceStatusEnum.Error_LivenessTimeout ||
                status == FaceStatusEnum.Error_Timeout){
            // Only the three timeout statuses show this dialog, which closes the screen. Other
            // non-OK statuses get no extra handling here.
            showDialog("活体检测超时");
        }
    }


    /**
     * The registerByFace request runs on a new thread so the network call stays off the main
     * thread. Each call ends with exactly one message to handler.
     */
    void faceCompare(String param){
        new Thread(){
            public void run(){
                String url = "http://www.ca-service.example:9538/gxq-core/app/registerByFace";
                ResultParams params = HttpRequest.sendPost(url,param);
                // isOK false means the request itself failed. The detail in more is only logged,
                // and the user sees the network hint.
                if (!params.isOK){
                    Log.e(TAG,params.more);
                    handler.sendEmptyMessage(MSG_REQ_ERROR);
                    return;
                }
                try {
                    JSONObject result = new JSONObject(params.more);
                    String code = result.optString("code");
                    // Any code other than the string "0" is a failure, including a missing code,
                    // which optString returns as an empty string.
                    if (!"0".equals(code)){
                        String msg = result.optString("msg");
                        Message message = handler.obtainMessage(MSG_REQ_FAILED,
                                msg.length() > 8 ? msg.substring(8,msg.length()-1) : msg);
                        handler.sendMessage(message);
                        return;
                    }
                } catch (JSONException e){
                    Log.e(TAG, e.toString());
                    handler.sendEmptyMessage(MSG_REQ_ERROR);
                    return;
                }
                // Reached only when the reply parsed and its code was "0".
                handler.sendEmptyMessage(MSG_REG_OK);
            }
        }.start();
    }


    /**
     * The listener dismisses the dialog and finishes this activity, whatever the confirm flag is.
     */
    void showDialog(String message) {
        CommonDialog commonDialog = new CommonDialog(FaceRegisterActivity.this);
        commonDialog.setContent(message)
                .isConfirmed(true)
                .setOnClickListener((dialog, confirm) -> {
                    dialog.dismiss();
                    FaceRegisterActivity.this.finish();
                });
        commonDialog.show();
    }

    void showToast(String s){
        Toast.makeText(this,s,Toast.LENGTH_SHORT).show();
    }
}
