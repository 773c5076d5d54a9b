/*
 * Registers an account by phone number: it checks the form, confirms with the server that the
 * number is not taken, requests an SMS code, then sends the registration. Requests run on one
 * background HandlerThread and report to the main-thread uiHandler through message codes. A code
 * request chains isRegister, MSG_NO_REGISTER and getSmsCode. Name and ID number arrive as extras
 * of the starting Intent and go out with the registration. On success the phone number and
 * password are returned to the caller as the activity result.
 */
package com.velnenix.gxq.login;

import android.annotation.SuppressLint;
import android.content.Intent;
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

public class PhoneRegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes sent from the worker runnables to uiHandler; each one picks one branch of
     * handleMessage.
     */
    private static final int MSG_HTTP_FAILED = 1001;
    private static final int MSG_REQ_FAILED = 1002;
    private static final int MSG_REQ_OK = 1003;
    private static final int MSG_SEND_SMS_OK = 1004;
    private static final int MSG_NO_REGISTER = 1005;

    private EditText phone, code, pwd, confirmPwd;
    private Button codeBtn;
    private CountDownTimerUtils downTimerUtils;
    private Handler threadHandler;
    /**
     * Read from the starting Intent in initData; each is null when that extra is absent.
     */
    private String name, idCard;
    /**
     * Runs on the main looper so that dialog, toast, countdown and result calls happen on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NO_REGISTER:
                    // The number is free, so the dialog stays up and the SMS request is queued on
                    // the worker thread.
                    threadHandler.post(getSmsCode);
                    break;
                case MSG_SEND_SMS_OK:
                    hideProgressDlg();
                    // Started only once the server accepts the SMS send, so a failed send does not
                    // start the countdown.
                    downTimerUtils.start();
                    showToast("短信验证码已发送");
                    break;
                case MSG_REQ_OK:
                    hideProgressDlg();
                    showToast("注册成功");
                    // 把手机号和密码传给上个界面，并关闭本界面
                    Intent intent = getIntent();
                    intent.putExtra("base", phone.getText().toString());
                    intent.putExtra("pwd", pwd.getText().toString());
                    // The starting Intent is reused as the result, so the caller gets back its own
                    // extras, such as name and idCard, plus base and pwd.
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case MSG_HTTP_FAILED:
                    hideProgressDlg();
                    showToast("网络请求出错，请检查网络设置");
                    break;
                case MSG_REQ_FAILED:
                    hideProgressDlg();
                    showToast((String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Runs on the worker thread and sends the number under the key base. Code 0 means the number
     * is taken and ends the flow with a toast; any other code continues to the SMS request.
     */
    private final Runnable isRegister = () -> {
        Map<String, String> params = new HashMap<>();
        params.put("base", phone.getText().toString());
        ResultParams result = HttpRequest.sendPost("http://www.register-api.example:9538/gxq-core/app/userIsExist", params);

        if (result.isOK) {
            JSONObject json = JSON.parseObject(result.more);
            if (json.getIntValue("code") == 0) {
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, "该手机号已注册"));
            } else {
                uiHandler.sendEmptyMessage(MSG_NO_REGISTER);
            }
        } else {
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
        }
    };

    /**
     * Here code 1 is the failure value and the server's msg is shown; any other code counts as
     * sent and starts the countdown.
     */
    private final Runnable getSmsCode = () -> {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone.getText().toString());
        ResultParams result = HttpRequest.sendPost("http://www.register-api.example:9538/gxq-core/app/sendSms",
                params);

        if (result.isOK) {
            JSONObject json = JSON.parseObject(result.more);
            if (json.getIntValue("code") == 1) {
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, json.getString("msg")));
            } else {
                uiHandler.sendEmptyMessage(MSG_SEND_SMS_OK);
            }
        } else {
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
        }
    };

    /**
     * Unlike the other two requests, this one sends a JSON string body rather than a form map. The
     * body carries phone, code, password, name and idNum, and the caller's idCard extra goes under
     * the key idNum.
     */
    private final Runnable phoneRegister = () -> {
        JSONObject params = new JSONObject();
        params.put("phone", phone.getText().toString());
        params.put("code", code.getText().toString());
        params.put("password", pwd.getText().toString());
        params.put("name", name);
        params.put("idNum", idCard);

        ResultParams result = HttpRequest.sendPost("http://www.register-api.example:9538/gxq-core/app/register",
                params.toJSONString());

        if (result.isOK) {
            JSONObject json = JSON.parseObject(result.more);
            if (json.getIntValue("code") == 1) {
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, json.getString("msg")));
            } else {
                uiHandler.sendEmptyMessage(MSG_REQ_OK);
            }
        } else {
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initThread();
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Pending main-thread messages are cleared first, so a reply already queued is not handled
        // after destroy. quitSafely then lets runnables already due on the worker still run before
        // its looper ends.
        uiHandler.removeCallbacksAndMessages(null);
        threadHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    private void initThread() {
        HandlerThread thread = new HandlerThread("HandlerNewThread");
        thread.start();
        // Each click posts to this handler, so requests never run on the main thread.
        threadHandler = new Handler(thread.getLooper());
    }

    private void initView() {
        phone = findViewById(R.id.phone);
        code = findViewById(R.id.code);
        pwd = findViewById(R.id.pwd);
        confirmPwd = findViewById(R.id.confirm_pwd);
        codeBtn = findViewById(R.id.code_btn);
        codeBtn.setOnClickListener(this);

        Button submitBtn = findViewById(R.id.submit_phone);
        submitBtn.setOnClickListener(this);

        TextView title = findViewById(R.id.title_text);
        title.setText("账号注册");
        LinearLayout back = findViewById(R.id.prat_level);
        back.setOnClickListener(this);
    }

    private void initData() {
        // Takes codeBtn, so it must run after initView.
        downTimerUtils = new CountDownTimerUtils(codeBtn, 60000, 1000);
        name = getIntent().getStringExtra("name");
        idCard = getIntent().getStringExtra("idCard");
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.code_btn:
                if (checkInput(true)) {
                    showProgressDlg("正在发送...");
                    // Posts only the existence check; the SMS send follows through uiHandler when
                    // the number is free.
                    threadHandler.post(isRegister);
                }

                break;
            case R.id.submit_phone:
                if (!checkInput(false)) {
                    return;
                }

                showProgressDlg("正在验证，请稍等...");
                threadHandler.post(phoneRegister);
                break;
            default:
                // Reached by the back area; it finishes without calling setResult, so the caller
                // gets RESULT_CANCELED.
                finish();
                break;
        }
    }

    // codeRequest 为 true 时只校验手机号（获取验证码）
    private boolean checkInput(boolean codeRequest) {
        String phoneText = phone.getText().toString();
        if (StringUtil.isEmptyString(phoneText)) {
            showToast("手机号码不能为空");
            return false;
        }
        if (!RegexUtils.isMobileExact(phoneText)) {
            showToast("手机号码格式不正确");
            return false;
        }
        // Requesting a code needs only a valid number, so the remaining fields may still be empty.
        if (codeRequest) {
            return true;
        }

        String codeText = code.getText().toString();
        if (StringUtil.isEmptyString(codeText)) {
            showToast("验证码不能为空");
            return false;
        }
        // Exactly six digits: 123456 passes, while 12345 and 1234567 fail.
        if (!RegexUtils.isMatch("^\\d{6}$", codeText)) {
            showToast("验证码格式不正确");
            return false;
        }

        String pwdText = pwd.getText().toString();
        if (StringUtil.isEmptyString(pwdText)) {
            showToast("密码不能为空");
            return false;
        }
        // The password must be 8 to 16 letters, digits or underscores, and not all digits or all
        // letters. For example, abc12345 passes, 12345678 and abcdefgh fail the lookaheads, and a
        // 17-character value fails the length limit.
        if (!RegexUtils.isMatch("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z_]{8,16}$", pwdText)) {
            showToast("密码格式不正确");
            return false;
        }

        String confirmPwdText = confirmPwd.getText().toString();
        if (StringUtil.isEmptyString(confirmPwdText)) {
            showToast("确认密码不能为空");
            return false;
        }

        // Checked last, so empty fields are reported by their own messages first.
        if (!pwdText.equals(confirmPwdText)) {
            showToast("两次输入的密码不一致");
            return false;
        }

        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.register_by_phone;
    }
}
