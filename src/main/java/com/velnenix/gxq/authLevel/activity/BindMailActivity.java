/*
 * Binds an e-mail address to the logged-in account in two user steps, each run as a chain of
 * background requests. Tapping the code button validates the address and runs isRegister. If the
 * address is free, getEmailCode mails a code and the button starts a 60-second countdown.
 * Submitting validates the address and the six-digit code, and checkMail verifies the code.
 * bindMail then saves the address and records level A01. Worker runnables on a HandlerThread
 * report to uiHandler, which either shows the outcome or posts the next step. After binding, the
 * screen finishes with RESULT_OK.
 */
package com.velnenix.gxq.authLevel.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.RegexUtils;
import com.velnenix.gxq.Config;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.ca.common.StringUtil;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.CountDownTimerUtils;

import java.util.HashMap;
import java.util.Map;

public class BindMailActivity extends BaseActivity implements View.OnClickListener {
    private static final int MSG_HTTP_FAILED = 1001;
    private static final int MSG_REQ_FAILED = 1002;
    private static final int MSG_REQ_OK = 1003;
    private static final int MSG_SEND_MAIL_OK = 1004;
    private static final int MSG_BIND_MAIL_OK = 1005;
    private static final int MSG_NO_REGISTER = 1006;
    private EditText mail;
    private EditText code;
    private Button codeBtn;
    private CountDownTimerUtils downTimerUtils;
    private Handler threadHandler;
    private String token;
    private final Handler uiHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // The dialog stays up for MSG_REQ_OK and MSG_NO_REGISTER, because both start the next
            // request instead of ending the chain.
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
                    //校验验证码成功
                    threadHandler.post(bindMail);
                    break;
                case MSG_SEND_MAIL_OK:
                    hideProgressDlg();
                    // The countdown starts only after the server confirms the send, not when the
                    // button is tapped.
                    downTimerUtils.start();
                    showToast("邮箱验证码已发送");
                    break;
                case MSG_BIND_MAIL_OK:
                    hideProgressDlg();
                    showToast("邮箱验证成功");
                    // RESULT_OK makes AuthLevelListActivity fetch the levels again.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case MSG_NO_REGISTER:
                    threadHandler.post(getEmailCode);
                    break;


            }
        }
    };
    /**
     * Second half of the submit chain, posted only after checkMail succeeds. It saves the address
     * as base info, then marks level A01 using a JSON string body instead of a form map. If either
     * request fails, the chain stops with a toast.
     */
    private final Runnable bindMail = () -> {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("base",mail.getText().toString());
        ResultParams resultParams = HttpRequest.sendPost(Config.REQ_URL + "app/saveBaseInfo", params);
        if(!resultParams.isOK) {
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject resJson = JSON.parseObject(resultParams.more);
        if (resJson.getIntValue("code") == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, resJson.getString("msg")));
            return;
        }
        // 成功之后，发送绑定邮箱完成
        JSONObject body = new JSONObject();
        body.put("token", token);
        body.put("levelCode", "A01");
        ResultParams resultParams1 = HttpRequest.sendPost(Config.REQ_URL + "level/saveLevel", body.toJSONString());
        if(!resultParams1.isOK) {
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject resJson1 = JSON.parseObject(resultParams1.more);
        if (resJson1.getIntValue("code") == 1){
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, resJson1.getString("msg")));
            return;
        }
        uiHandler.sendEmptyMessage(MSG_BIND_MAIL_OK);
    };
    /**
     * Checks the entered code against the address. Success only posts MSG_REQ_OK, which uiHandler
     * turns into bindMail.
     */
    private final Runnable checkMail = () -> {
        Map<String, String> params = new HashMap<>();
        params.put("base",mail.getText().toString());
        params.put("code",code.getText().toString());
        ResultParams resultParams = HttpRequest.sendPost(Config.REQ_URL + "app/checkCode", params);
        if(!resultParams.isOK) {
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject resJson = JSON.parseObject(resultParams.more);
        if (resJson.getIntValue("code") == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, resJson.getString("msg")));
            return;
        }
        uiHandler.sendEmptyMessage(MSG_REQ_OK);
    };
    /**
     * Sends the address under the key "mail", while the other requests use "base".
     */
    private final Runnable getEmailCode = () -> {
        Map<String, String> params = new HashMap<>();
        params.put("mail",mail.getText().toString());
        ResultParams resultParams = HttpRequest.sendPost(Config.REQ_URL + "app/sendMail", params);
        if(!resultParams.isOK) {
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject resJson = JSON.parseObject(resultParams.more);
        if (resJson.getIntValue("code") == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, resJson.getString("msg")));
            return;
        }
        uiHandler.sendEmptyMessage(MSG_SEND_MAIL_OK);
    };
    /**
     * First step of the code-request chain. Besides the cases in the comment below, any code other
     * than 0 also counts as free and continues to getEmailCode.
     */
    private final Runnable isRegister = () ->{
        Map<String, String> params = new HashMap<>();
        params.put("base",mail.getText().toString());
        ResultParams resultParams = HttpRequest.sendPost(Config.REQ_URL + "app/userIsExist", params);
        if(!resultParams.isOK) {
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject resJson = JSON.parseObject(resultParams.more);
        int code = resJson.getIntValue("code");
        // 返回code为0时，已经注册过，因此未注册时code为1
        if (code == 0){
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, "该邮箱已被绑定"));
            return;
        }
        uiHandler.sendEmptyMessage(MSG_NO_REGISTER);
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initThread();
        initView();
        initData();
    }

    private void initThread() {
        HandlerThread handlerThread = new HandlerThread("HandlerNewThread");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
    }

    private void initView() {
        mail = findViewById(R.id.mail);
        code = findViewById(R.id.code);
        codeBtn = findViewById(R.id.code_btn);
        codeBtn.setOnClickListener(this);
        findViewById(R.id.submit_mail).setOnClickListener(this);
        ((TextView)findViewById(R.id.title_text)).setText("邮箱绑定");
        ((LinearLayout)findViewById(R.id.prat_level)).setOnClickListener(this);
    }

    private void initData() {
        // 60000 ms in 1000 ms ticks gives a 60-second countdown on codeBtn.
        downTimerUtils = new CountDownTimerUtils(codeBtn, 60000L, 1000L);
        // A missing token becomes an empty string and is still sent in requests.
        token = getSharedPreferences("admin",MODE_PRIVATE).getString("token","");
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.code_btn:
                // 点击获取验证码，只判断邮箱是否合法
                if (!checkInput(mail, null)) return;
                showProgressDlg("正在发送...");
                // 检查邮箱是否已经被注册
                threadHandler.post(isRegister);
                break;
            case R.id.submit_mail:
                if (!checkInput(mail, code)) return;
                showProgressDlg("正在验证，请稍等...");
                threadHandler.post(checkMail);
                break;
            // Any other click, including the prat_level area, closes the screen without setting a
            // result.
            default:
                finish();
        }
    }

    /**
     * Passing null for code checks only the address, as the code button does. The code must be
     * exactly six digits: "123456" passes, while "12345" and "12a456" fail. Checking stops at the
     * first problem, each with its own toast.
     */
    private boolean checkInput(EditText mail, EditText code) {
        String mailStr = mail.getText().toString();
        if (StringUtil.isEmptyString(mailStr)) {
            showToast("邮箱不能为空");
            return false;
        }
        if (!RegexUtils.isEmail(mailStr)) {
        showToast("邮箱格式不正确");
            return false;
        }
        if (code != null) {
            String codeStr = code.getText().toString();
            if (StringUtil.isEmptyString(codeStr)) {
                showToast("验证码不能为空");
                return false;
            }
            if (!RegexUtils.isMatch("^\\d{6}$", codeStr)) {
                showToast("验证码格式不正确");
                return false;
            }
        }
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_mail;
    }

    @Override
    protected void onDestroy() {
        // Ends the worker thread from initThread after its already-due messages are handled.
        threadHandler.getLooper().quitSafely();
        super.onDestroy();
    }
}
