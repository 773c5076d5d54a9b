/*
 * Binds a phone number to the stored login token through two button-driven flows that run their
 * HTTP calls on a private HandlerThread and report back to the main thread through uiHandler. The
 * code button checks whether the number is already registered and, only if it is not, requests an
 * SMS code. The submit button checks the entered code, saves the number, then saves level B01.
 * Each worker Runnable sends one message code, and uiHandler either ends the flow with a toast or
 * posts the next Runnable, so the calls in one flow run strictly one after another.
 */
package com.velnenix.gxq.authLevel.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.RegexUtils;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.ca.common.StringUtil;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.CountDownTimerUtils;

import java.util.HashMap;

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes sent from the worker Runnables to uiHandler; MSG_REQ_OK and MSG_NO_REGISTER
     * are intermediate steps that start the next request, while the other codes end a flow.
     */
    private static final int MSG_HTTP_FAILED = 1001;
    private static final int MSG_REQ_FAILED = 1002;
    private static final int MSG_REQ_OK = 1003;
    private static final int MSG_SEND_SMS_OK = 1004;
    private static final int MSG_BIND_SMS_OK = 1005;
    private static final int MSG_NO_REGISTER = 1006;

    private CountDownTimerUtils downTimerUtils;
    private EditText phone, code;
    private Button codeBtn;
    private String token;
    private Handler threadHandler;
    /**
     * Runs on the main looper so toasts, dialogs and finish() happen on the UI thread, and it
     * hands follow-up requests back to threadHandler.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog stays open for the two chaining messages because another request
            // follows; any other message ends the flow and closes it.
            if (msg.what != MSG_REQ_OK && msg.what != MSG_NO_REGISTER) hideProgressDlg();
            switch (msg.what) {
                case MSG_HTTP_FAILED:
                    hideProgressDlg();
                    showToast("网络请求出错，请检查网络设置");
                    break;
                case MSG_REQ_FAILED:
                    hideProgressDlg();
                    showToast((String) msg.obj);
                    break;
                case MSG_REQ_OK:
                    threadHandler.post(bindPhone);
                    break;
                case MSG_NO_REGISTER:
                    threadHandler.post(getSmsCode);
                    break;
                case MSG_SEND_SMS_OK:
                    hideProgressDlg();
                    // The countdown starts only once the server reports the SMS as sent, so a
                    // failed send leaves no countdown running.
                    downTimerUtils.start();
                    showToast("短信验证码已发送");
                    break;
                case MSG_BIND_SMS_OK:
                    hideProgressDlg();
                    showToast("手机号验证成功");
                    // The caller receives RESULT_OK only after both the number save and the level
                    // save have succeeded.
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    };


    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initThread();
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets messages that are already due on the worker looper run and drops later
        // ones; after this, posts to threadHandler are no longer run.
        threadHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    /**
     * Must run before any click or uiHandler message, because both post to threadHandler; onCreate
     * calls it first for that reason.
     */
    private void initThread() {
        //Android系统提供了Handler和Thread协调工作的类：HandlerThread
        HandlerThread handlerThread = new HandlerThread("HandlerNewThread");
        //开启一个线程
        handlerThread.start();
        //传入HandlerThread的Looper创建一个handler
        threadHandler = new Handler(handlerThread.getLooper());
    }

    private void initView() {
        phone = findViewById(R.id.phone);
        code = findViewById(R.id.code);
        codeBtn = findViewById(R.id.code_btn);
        codeBtn.setOnClickListener(this);
        findViewById(R.id.submit_phone).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText("手机绑定");
        findViewById(R.id.prat_level).setOnClickListener(this);
    }

    private void initData() {
        // Wraps the code button with 60000 and 1000 ms and is only started from MSG_SEND_SMS_OK.
        downTimerUtils = new CountDownTimerUtils(codeBtn, 60000, 1000);
        SharedPreferences shared = getSharedPreferences("admin", Context.MODE_PRIVATE);
        // Falls back to an empty string when no token is stored, and bindPhone sends that value as
        // is.
        token = shared.getString("token", "");
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            // Requesting a code needs only a valid phone, so the code field is passed as null and
            // is not checked.
            case R.id.code_btn:
                if (!checkInput(phone, null)) {
                    return;
                }
                showProgressDlg("正在发送...");
                // The send is two steps: isRegister runs first, and getSmsCode is posted only when
                // the number is not yet registered.
                threadHandler.post(isRegister);
                break;
            case R.id.submit_phone:
                if (!checkInput(phone, code)) {
                    return;
                }
                showProgressDlg("正在验证，请稍等...");
                threadHandler.post(checkPhone);
                break;
            // Any other view with this listener, here the prat_level view, closes the screen.
            default:
                finish();
                break;
        }
    }

    /**
     * Shows a toast for the first rule that fails and returns false; with edCode null only the
     * phone rules apply.
     */
    private boolean checkInput(EditText edPhone, EditText edCode) {
        String strPhone = edPhone.getText().toString();
        if (StringUtil.isEmptyString(strPhone)) {
            showToast("手机号不能为空");
            return false;
        }
        if (!RegexUtils.isMobileExact(strPhone)) {
            showToast("手机号格式不正确");
            return false;
        }
        if (null != edCode) {
            String strCode = edCode.getText().toString();
            if (StringUtil.isEmptyString(strCode)) {
                showToast("验证码不能为空");
                return false;
            }
            // The code must be exactly six digits: "123456" passes, while "12345" and "12a456"
            // fail.
            if (!RegexUtils.isMatch("^\\d{6}$", strCode)) {
                showToast("验证码格式不正确");
                return false;
            }
        }

        return true;
    }

    /**
     * Runs on the worker thread and reads both fields when it runs, not at click time; any value
     * other than 1 leads on to bindPhone.
     */
    private final Runnable checkPhone = () -> {
        HashMap<String, String> params = new HashMap<>();
        params.put("base", phone.getText().toString());
        params.put("code", code.getText().toString());

        ResultParams ret = HttpRequest.sendPost("http://www.server.example:9538/gxq-core/app/checkCode", params);
        if (!ret.isOK) {//网络异常
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        JSONObject resp = JSON.parseObject(ret.more);
        // getIntValue returns 0 when "code" is missing, so only an explicit 1 counts as failure
        // here and a reply without a code is treated as success.
        int code = resp.getIntValue("code");
        String msg = resp.getString("msg");

        if (code == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, msg));
        } else {
            uiHandler.sendEmptyMessage(MSG_REQ_OK);
        }
    };

    /**
     * Sends the phone under "phone", whereas the other requests send it under "base"; on success
     * uiHandler starts the countdown.
     */
    private final Runnable getSmsCode = () -> {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone.getText().toString());

        ResultParams ret = HttpRequest.sendPost("http://www.server.example:9538/gxq-core/app/sendSms", params);
        if (!ret.isOK) {//网络异常
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        JSONObject resp = JSON.parseObject(ret.more);
        int code = resp.getIntValue("code");
        String msg = resp.getString("msg");

        if (code == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, msg));
        } else {
            uiHandler.sendEmptyMessage(MSG_SEND_SMS_OK);
        }
    };

    /**
     * Makes two requests in order and starts the second only if the first succeeds; if the level
     * save fails, the number has already been saved.
     */
    private final Runnable bindPhone = () -> {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("base", phone.getText().toString());

        ResultParams ret = HttpRequest.sendPost("http://www.server.example:9538/gxq-core/app/saveBaseInfo", params);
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
        params1.put("levelCode", "B01");

        // The level request sends a JSON string body instead of the form map used by the other
        // requests.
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

        uiHandler.sendEmptyMessage(MSG_BIND_SMS_OK);
    };


    /**
     * Unlike the other checks, code 0 means failure here (the number already exists); because a
     * missing code also parses as 0, a reply without a code is reported as already bound.
     */
    private final Runnable isRegister = () -> {
        HashMap<String, String> params = new HashMap<>();
        params.put("base", phone.getText().toString());

        ResultParams ret = HttpRequest.sendPost("http://www.server.example:9538/gxq-core/app/userIsExist", params);
        if (!ret.isOK) {//网络异常
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        JSONObject resp = JSON.parseObject(ret.more);
        int code = resp.getIntValue("code");

        if (code == 0) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, "该手机号已被绑定"));
            return;
        }

        uiHandler.sendEmptyMessage(MSG_NO_REGISTER);
    };
}
