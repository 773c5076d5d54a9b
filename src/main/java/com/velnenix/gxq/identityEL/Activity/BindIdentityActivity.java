/*
 * Links the user's identity record. Pressing the agree button shows a progress dialog and starts a
 * background thread that posts the stored seid and cplc to the query endpoint. The thread reports
 * back through the handler on the main thread: code 90 carries an error text, and code 91 carries
 * the decrypted JSON. On success the handler saves name and idCard into the shared "admin"
 * preferences before starting FaceBindIdentityActivity, which reads idCard from those same
 * preferences.
 */
package com.velnenix.gxq.identityEL.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.hutool.core.util.HexUtil;

import com.velnenix.guomi.SM4Utils;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;

import org.json.JSONException;
import org.json.JSONObject;

public class BindIdentityActivity extends BaseActivity {

    private static final String TAG = "BindIdentityActivity";
    private SharedPreferences spf;
    private SharedPreferences.Editor editor;
    /**
     * Read once in onCreate and used both as a request field and as the decryption key, so getInfo
     * relies on onCreate having run first.
     */
    private String cplc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spf = getSharedPreferences("admin", Activity.MODE_PRIVATE);
        editor = spf.edit();
        cplc = spf.getString("cplc", "");

        final Activity activity = this;
        Button agree = findViewById(R.id.agree);
        agree.setOnClickListener((View v) -> {
            showProgressDlg("正在加载...");
            getInfo();
        });


        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("关联证照");
        LinearLayout returnLeft = findViewById(R.id.prat_level);
        returnLeft.setOnClickListener(v -> activity.finish());
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is hidden for every message, success or failure, before the
            // branch is chosen.
            hideProgressDlg();
            switch (msg.what) {
                // Code 90 is any failure reported by getInfo, with the text to show in obj.
                case 90:
                    String error = (String) msg.obj;
                    showDialog("拉取信息失败,"+error);
                    break;
                // Code 91 carries the decrypted plaintext; optString gives an empty string for a
                // missing key instead of throwing.
                case 91:
                    String result = (String) msg.obj;
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                        editor.putString("name", jsonObject.optString("name"));
                        editor.putString("idCard", jsonObject.optString("idCard"));
                        editor.apply();
                    } catch (JSONException e) {
                        showDialog(e.toString());
                        return;
                    }
                    // The next screen reads the idCard saved just above, so the apply must come
                    // first.
                    Intent intent = new Intent(BindIdentityActivity.this, FaceBindIdentityActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    private void getInfo() {
        new Thread() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    // With no stored seid the value is null, and org.json's put with a null value
                    // leaves the key out of the request.
                    json.put("seid", spf.getString("seid", null));
                    json.put("cplc", cplc);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
                // The request blocks, which is why it runs on this worker thread and hands results
                // to the handler.
                ResultParams params = HttpRequest.sendPost("http://ca-core.example:9538/gxq-core/queryInfo", json.toString());
                if (!params.isOK) {
                    Message msg = handler.obtainMessage(90,params.more);
                    handler.sendMessage(msg);
                    return;
                }
                JSONObject jsonObject;
                String errCode;
                String errMsg;
                String data;
                try {
                    // All three keys are required; a missing one makes getString throw, and that
                    // exception text is sent as a code 90 failure.
                    jsonObject = new JSONObject(params.more);
                    errCode = jsonObject.getString("errCode");
                    errMsg = jsonObject.getString("errMsg");
                    data = jsonObject.getString("data");
                } catch (JSONException e) {
                    Log.e(TAG,e.toString());
                    Message msg = handler.obtainMessage(90,e.toString());
                    handler.sendMessage(msg);
                    return;
                }
                // A non-success errCode shows the server's errMsg instead of the data.
                if (!ResultParams.isSuccess(errCode)) {
                    Message msg = handler.obtainMessage(90,errMsg);
                    handler.sendMessage(msg);
                    return;
                }
                // Decryption also runs on the worker thread, with cplc as the key, before the
                // result is posted.
                Message msg = handler.obtainMessage(91,decryptInfo(cplc,data));
                handler.sendMessage(msg);
            }
        }.start();
    }

    // SM4-ECB with the first 32 hex chars of the key; padding after the closing brace is cut off
    private String decryptInfo(String key, String encStr) {
        SM4Utils sm4 = new SM4Utils();
        sm4.setHexString(true);
        // SM4 takes a 128-bit key, which is 32 hex characters, so cplc must hold at least 32
        // characters or substring throws.
        sm4.setSecretKey(key.substring(0, 32));
        // In hex mode the ciphertext is read as hex and the result comes back as hex, which the
        // next line turns into text.
        encStr = sm4.decryptData_ECB(encStr);
        encStr = HexUtil.decodeHexStr(encStr);
        // Example: "{"a":1}" followed by two padding bytes gives lastIndexOf 6 and keeps the first
        // 7 characters; with no brace at all, -1 + 1 gives an empty string, which later fails JSON
        // parsing in the handler.
        return encStr.substring(0, encStr.lastIndexOf("}") + 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_identity;
    }
}
