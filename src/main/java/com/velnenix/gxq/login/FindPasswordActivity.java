/*
 * Resets a forgotten password through two user-driven chains of server calls. The code button
 * validates the phone number, checks on a worker thread that the account exists, and if it does,
 * requests an SMS code and starts the button's countdown. The submit button validates the phone,
 * code and new password, has the server check the code, and if it is accepted, sends the new
 * password and closes the screen. All network calls run one at a time on a single HandlerThread.
 * Each reports to uiHandler on the main looper, which either shows a result or posts the next step
 * back to the worker.
 */
package com.velnenix.gxq.login;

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
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.ca.common.StringUtil;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.CountDownTimerUtils;

import java.util.HashMap;
import java.util.Map;

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Codes the worker runnables send to uiHandler. MSG_REQ_OK and MSG_HAS_REGISTER are
     * intermediate steps that keep the progress dialog open.
     */
    private static final int MSG_HTTP_FAILED = 1001;
    private static final int MSG_REQ_FAILED = 1002;
    private static final int MSG_REQ_OK = 1003;
    private static final int MSG_HAS_REGISTER = 1004;
    private static final int MSG_SEND_SMS_OK = 1005;
    private static final int MSG_RESET_OK = 1006;

    /**
     * Handler on the worker thread's looper. initThread sets it before any click can post to it,
     * and onDestroy quits its looper.
     */
    private Handler threadHandler;
    private CountDownTimerUtils downTimerUtils;

    private final Handler uiHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){

                case MSG_HTTP_FAILED:
                    hideProgressDlg();
                    showToast("网络请求出错，请检查网络设置");
                    break;

                case MSG_REQ_FAILED:
                    hideProgressDlg();
                    showToast((String)msg.obj);
                    break;

                // The server accepted the code, so the reset request follows on the worker while
                // the dialog stays up.
                case MSG_REQ_OK:
                    threadHandler.post(resetPwd);
                    break;

                // The account exists, so the SMS request follows on the worker.
                case MSG_HAS_REGISTER:
                    threadHandler.post(getSmsCode);
                    break;

                case MSG_SEND_SMS_OK:
                    hideProgressDlg();
                    // The countdown starts only after the SMS is sent, not when the button is
                    // pressed.
                    downTimerUtils.start();
                    showToast("短信验证码已发送");
                    break;

                case MSG_RESET_OK:
                    hideProgressDlg();
                    showToast("密码已重置");
                    finish();
                    break;

            }
        }
    };

    private EditText code;
    private EditText phone;
    private EditText pwd;
    private Button codeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //开启线程
        initThread();
        //初始化布局控件
        initView();
        //初始化数据
        initData();
    }

    /**
     * Starts a dedicated looper thread so the runnables below run in order, one at a time, off the
     * main thread.
     */
    private void initThread() {
        HandlerThread handlerThread = new HandlerThread("HandlerNewThread");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
    }

    private void initView(){
        phone = findViewById(R.id.phone);
        code = findViewById(R.id.code);
        pwd = findViewById(R.id.pwd);

        codeBtn = findViewById(R.id.code_btn);
        codeBtn.setOnClickListener(this);
        Button submit = findViewById(R.id.submit);
        submit.setOnClickListener(this);

        TextView tempTitle = findViewById(R.id.title_text);
        tempTitle.setText("重置密码");
        LinearLayout tempBack = findViewById(R.id.prat_level);
        tempBack.setOnClickListener(this);
    }

    private void initData(){
        // Countdown on the code button: 60000 ms in total, in 1000 ms steps.
        downTimerUtils = new CountDownTimerUtils(codeBtn, 60000, 1000);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()){

            // Submit path: full validation, then checkPhone, then resetPwd.
            case R.id.submit:
                if (checkInput(false)) {
                    showProgressDlg("正在验证，请稍等...");
                    threadHandler.post(checkPhone);
                }
                break;

            // Code path: phone-only validation, then isRegister, then getSmsCode.
            case R.id.code_btn:
                if (checkInput(true)) {
                    showProgressDlg("正在发送...");
                    threadHandler.post(isRegister);
                }
                break;

            // The only other view registered here is the back area prat_level, so any other click
            // closes the screen.
            default:
                finish();
                break;
        }
    }

    /**
     * 检查输入合法性
     *
     * @return 合法返回true
     */
    private boolean checkInput(boolean isSendCode) {
        String telStr = phone.getText().toString();
        if (StringUtil.isEmptyString(telStr)) {
            showToast("手机号码不能为空");
            return false;
        }
        if (!RegexUtils.isMobileExact(telStr)) {
            showToast("手机号码格式不正确");
            return false;
        }
        if (isSendCode) {
            return true;
        }

        String codeStr = code.getText().toString();
        if (StringUtil.isEmptyString(codeStr)) {
            showToast("验证码不能为空");
            return false;
        }
        if (!RegexUtils.isMatch("^\\d{6}$",  codeStr)) {
            showToast("验证码格式不正确");
            return false;
        }

        String pwdStr = pwd.getText().toString();
        if (StringUtil.isEmptyString(pwdStr)) {
            showToast("密码不能为空");
            return false;
        }
        if (!RegexUtils.isMatch("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z_]{8,16}$",  pwdStr)) {
            showToast("密码格式不正确");
            return false;
        }
        return true;
    }

    /**
     * Runs on the worker after the code check succeeds. It reads the phone and password fields at
     * that moment, so edits made while the dialog is shown are what gets sent.
     */
    private final Runnable resetPwd = () -> {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("base", phone.getText().toString());
        paramMap.put("newPwd", pwd.getText().toString());

        ResultParams result = HttpRequest.sendPost("http://server.example:9538/gxq-core/app/forgetPwd", paramMap);
        if (!result.isOK) {
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        // Only code 1 counts as failure. Any other value is treated as success, including a
        // missing code, which getIntValue reads as 0.
        int code = JSON.parseObject(result.more).getIntValue("code");
        if (code == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, "密码重置失败"));
            return;
        }
        uiHandler.sendEmptyMessage(MSG_RESET_OK);
    };

    private final Runnable checkPhone = () -> {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("base", phone.getText().toString());
        paramMap.put("code", code.getText().toString());

        ResultParams result = HttpRequest.sendPost("http://server.example:9538/gxq-core/app/checkCode", paramMap);
        if (!result.isOK) {
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject jsonObject = JSON.parseObject(result.more);
        int code = jsonObject.getIntValue("code");
        if (code == 1) {
            // The server's own msg becomes the toast text.
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, jsonObject.getString("msg")));
            return;
        }
        uiHandler.sendEmptyMessage(MSG_REQ_OK);
    };

    private final Runnable getSmsCode = () -> {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("phone", phone.getText().toString());

        ResultParams result = HttpRequest.sendPost("http://server.example:9538/gxq-core/app/sendSms", paramMap);
        if (!result.isOK) {
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject jsonObject = JSON.parseObject(result.more);
        int code = jsonObject.getIntValue("code");
        if (code == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, jsonObject.getString("msg")));
            return;
        }
        uiHandler.sendEmptyMessage(MSG_SEND_SMS_OK);
    };

    /**
     * Runs first on the code path. A code of 1 means the phone number has no active account, and a
     * fixed message is shown instead of the server's.
     */
    private final Runnable isRegister = () -> {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("base", phone.getText().toString());

        ResultParams result = HttpRequest.sendPost("http://server.example:9538/gxq-core/app/userIsExist", paramMap);
        if (!result.isOK) {
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        int code = JSON.parseObject(result.more).getIntValue("code");
        if (code == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, "该账号未注册或已注销"));
            return;
        }
        uiHandler.sendEmptyMessage(MSG_HAS_REGISTER);
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the worker looper ends the thread and drops any runnables still queued.
        threadHandler.getLooper().quit();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.find_password;
    }
}
