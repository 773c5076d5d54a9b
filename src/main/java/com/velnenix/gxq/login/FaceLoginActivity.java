/*
 * Logs a user in by face comparison. The form is prefilled from the "admin" preferences and
 * validated, then CollectFaceActivity is launched to capture a face image. When it returns
 * RESULT_OK, onActivityResult packs the name, ID number and image into JSON, and faceVerify posts
 * it on a new background thread. That thread reports the outcome to mHandler, which writes the
 * login data into the same preferences through the shared editor and opens MainActivity or goes
 * back to LoginSelectActivity. The editor is set in onCreate, before any request can start.
 */
package com.velnenix.gxq.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import cn.hutool.core.util.IdcardUtil;

import com.alibaba.fastjson.JSONObject;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CollectFaceActivity;
import com.velnenix.gxq.ca.common.StringUtil;
import com.velnenix.gxq.eid.Fragement.LoginFragment;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.LoadingViewManager;

public class FaceLoginActivity extends BaseActivity {
    /**
     * Request code that ties the face capture result back to onActivityResult, which ignores all
     * other codes.
     */
    private static final int REQ_FACE_VERIFY = 101;
    /**
     * Message codes that faceVerify's thread sends to mHandler. FACE_CHECK_OK carries the whole
     * response body, and FACE_CHECK_FAIL carries a message string.
     */
    private static final int FACE_CHECK_OK = 10;
    private static final int FACE_CHECK_FAIL = 11;
    private TextView name;
    private TextView idNum;
    /**
     * Editor over the "admin" preferences. mHandler writes through it and applies the changes once
     * per successful login.
     */
    private SharedPreferences.Editor editor;

    /**
     * Built without an explicit Looper, so it binds to the thread that constructs the activity,
     * and all UI and preference work from faceVerify runs there. Returning false lets the
     * Handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler(message -> {
        // Dismissed for every message, including unknown codes, before the per-code handling.
        LoadingViewManager.dismiss(true);
        switch (message.what){

            case FACE_CHECK_OK:
                hideProgressDlg();
                // The body's "data" member is parsed again as a JSON string. When it is absent,
                // the else branch uses the form values instead.
                String param = JSONObject.parseObject((String) message.obj).getString("data");
                if (param != null) {
                    JSONObject amap = JSONObject.parseObject(param);
                    editor.putString("token", amap.getString("token"));
                    // A missing userId falls back to the typed ID number.
                    if (amap.getString("userId") == null){
                        editor.putString("userId", idNum.getText().toString());
                    } else {
                        editor.putString("userId", amap.getString("userId"));
                    }
                    String openCa = amap.getString("CA");
                    String legalca = amap.getString("legalCA");
                    // CA takes priority. CA "1" sets openCa "00" with no caType, and only
                    // otherwise does legalCA "1" set caType "2". When neither is "1", openCa and
                    // caType keep whatever was stored before.
                    if ("1".equals(openCa)) {
                        editor.putString("openCa", "00");
                        editor.putString("caType", null);
                    } else if ("1".equals(legalca)) {
                        editor.putString("openCa", "00");
                        editor.putString("caType", "2");
                    }
                    editor.putString("name", name.getText().toString());
                    editor.putString("idNum", idNum.getText().toString());
                    editor.putString("bleName", amap.getString("bleName"));
                    editor.putString("blePin", amap.getString("blePin"));
                    editor.putString("carrierType", amap.getString("carrierType"));
                    Log.e(LoginFragment.class.getName(), "seid:" + amap.getString("cplc"));
                    editor.putString("cplc", amap.getString("cplc"));
                    editor.putString("phone", amap.getString("phone"));
                    // Masks the first character: a name "Alice" is stored as nick "*lice".
                    String nick = "*" + name.getText().toString().substring(1);
                    editor.putString("nick", nick);
                    editor.apply();
                } else {
                    // Without a data object, the typed ID number is stored as both token and
                    // userId.
                    editor.putString("token", idNum.getText().toString());
                    editor.putString("userId", idNum.getText().toString());
                    editor.putString("name", name.getText().toString());
                    editor.putString("idNum", idNum.getText().toString());
                    String nick = "*" + name.getText().toString().substring(1);
                    editor.putString("nick", nick);
                    editor.apply();
                }
                // This activity is not finished, so it stays on the back stack under MainActivity.
                startActivity(new Intent(FaceLoginActivity.this, MainActivity.class));
                break;

            case FACE_CHECK_FAIL:
                hideProgressDlg();
                showToast("登录失败");
                // On failure, a fixed toast is shown and a new LoginSelectActivity is started.
                startActivity(new Intent(FaceLoginActivity.this, LoginSelectActivity.class));
                break;

            default:
                break;
        }
        return false;
    });

    @Override
    protected int getLayoutId() {
        return R.layout.activity_face_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getSharedPreferences("admin", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        setToolBar("赣信签", true);

        name = findViewById(R.id.name);
        String nameValue = sharedPreferences.getString("name", "");
        if (!StringUtil.isEmptyString(nameValue)) {
            name.setText(nameValue);
        }

        idNum = findViewById(R.id.idCard);
        String idNumValue = sharedPreferences.getString("idNum", "");
        if (!StringUtil.isEmptyString(idNumValue)) {
            idNum.setText(idNumValue);
        }

        Button nextStep = findViewById(R.id.next_step);
        nextStep.setOnClickListener(v -> {
            if (StringUtil.isEmptyString(name.getText().toString())) {
                showToast("姓名不能为空");
                return;
            }

            if (StringUtil.isEmptyString(idNum.getText().toString())) {
                showToast("身份证号不能为空");
                return;
            }

            if (!IdcardUtil.isValidCard18(idNum.getText().toString())) {
                showToast("身份证号格式错误");
                return;
            }

            Intent intent = new Intent(FaceLoginActivity.this, CollectFaceActivity.class);
            startActivityForResult(intent, REQ_FACE_VERIFY);
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture for REQ_FACE_VERIFY goes on. A cancelled capture leaves the
        // form as it was and shows no dialog.
        if (requestCode == REQ_FACE_VERIFY && resultCode == RESULT_OK) {
            Log.e(FaceLoginActivity.class.getName(), "resultCode:" + resultCode);
            JSONObject faceParam = new JSONObject();
            faceParam.put("name", name.getText().toString());
            faceParam.put("idNum", idNum.getText().toString());
            // The image string comes from the faceImg extra of the capture screen's result. The
            // name and ID are read from the fields again at this moment.
            faceParam.put("image", data.getStringExtra("faceImg"));

            showProgressDlg("正在进行人脸比对");
            faceVerify(faceParam);
        }

    }

    /**
     * Three outcomes reach mHandler. Code "0" sends FACE_CHECK_OK with the raw body. Any other
     * code sends FACE_CHECK_FAIL with the server's msg. A failed request sends FACE_CHECK_FAIL
     * with result.more.
     */
    private void faceVerify(JSONObject faceParam) {
        new Thread(){
            @Override
            public void run() {
                Log.e(FaceLoginActivity.class.getName(), "faceVerify start");
                ResultParams result = HttpRequest.sendPost("http://server.example:9538/gxq-core/app/faceLogin", faceParam.toString());
                if (result.isOK) {
                    JSONObject amap = JSONObject.parseObject(result.more);
                    if("0".equals(amap.getString("code"))){
                        Message msg = mHandler.obtainMessage(FACE_CHECK_OK, result.more);
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = mHandler.obtainMessage(FACE_CHECK_FAIL, amap.getString("msg"));
                        mHandler.sendMessage(msg);
                    }
                } else {
                    Message msg = mHandler.obtainMessage(FACE_CHECK_FAIL, result.more);
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }
}
