/*
 * Collects a name and an 18-digit ID number, then runs three requests in order on a private
 * HandlerThread. The first checks whether the ID is already registered, the second verifies the
 * name against the ID, and the third saves the identity and then saves level C01. uiHandler on the
 * main thread receives each result and either shows the outcome or posts the next Runnable. The
 * progress dialog opened on click stays up until a final success or failure message arrives.
 */
package com.velnenix.gxq.authLevel.activity;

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

import java.util.HashMap;

/**
 * 描述：身份信息输入
 */
public class BindRealNameActivity extends BaseActivity implements View.OnClickListener {

    private EditText name, idCard;
    private Button nextStep;
    /**
     * Message codes shared between the worker Runnables and uiHandler; MSG_NO_REGISTER and
     * MSG_REQ_OK continue the chain instead of ending it.
     */
    private static final int MSG_HTTP_FAILED = 1001;
    private static final int MSG_REQ_FAILED = 1002;
    private static final int MSG_REQ_OK = 1003;
    private static final int MSG_BIND_REAL_NAME_OK = 1004;
    private static final int MSG_NO_REGISTER = 1006;

    private Handler threadHandler;
    private String token;

    @Override
    protected int getLayoutId() {
        return R.layout.identity_input;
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
        super.onDestroy();
        // Stops the worker looper with quitSafely, so messages that are already due still run and
        // later ones are dropped.
        threadHandler.getLooper().quitSafely();
    }

    /**
     * Must run before any click, because onClick and uiHandler both post to threadHandler;
     * onCreate calls it first.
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
        name = findViewById(R.id.name);
        idCard = findViewById(R.id.idCard);
        nextStep = findViewById(R.id.next_step);
        nextStep.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText("实名认证");
        findViewById(R.id.prat_level).setOnClickListener(this);

    }

    /**
     * Replaces the button label from the layout; the token falls back to an empty string when none
     * is stored.
     */
    private void initData() {
        nextStep.setText("提交");
        SharedPreferences shared = getSharedPreferences("admin", Context.MODE_PRIVATE);
        token = shared.getString("token", "");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The progress dialog is opened only after local validation passes, so invalid input
            // never reaches the network.
            case R.id.next_step:
                if (checkInput()) {
                    showProgressDlg("正在核验，请稍等...");
                    threadHandler.post(isRegister);
                }
                break;
            // Any other view with this listener, here the prat_level view, closes the screen.
            default:
                finish();
                break;
        }
    }

    /**
     * Chains isRegister, then checkRealName, then bindRealName; the two chaining cases leave the
     * progress dialog open, and each terminal case hides it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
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
                    //去绑定实名信息
                    threadHandler.post(bindRealName);
                    break;
                case MSG_NO_REGISTER:
                    //去校验实名信息
                    threadHandler.post(checkRealName);
                    break;
                case MSG_BIND_REAL_NAME_OK:
                    hideProgressDlg();
                    showToast("实名认证成功");
                    // RESULT_OK is set only after both the identity save and the level save have
                    // succeeded.
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    };

    /**
     * Checks the name, then the ID number, then its 18-digit format, and stops at the first
     * failure; strCard holds the name first and is then reused for the ID number.
     */
    private boolean checkInput() {
        String strCard = name.getText().toString();
        if (StringUtil.isEmptyString(strCard)) {
            showToast("姓名不能为空");
            return false;
        }

        strCard = idCard.getText().toString();
        if (StringUtil.isEmptyString(strCard)) {
            showToast("身份证号不能为空");
            return false;
        }

        if (!RegexUtils.isIDCard18(strCard)) {
            showToast("身份证号格式不正确");
            return false;
        }

        return true;
    }

    /**
     * Saves the identity under the stored token, then saves level C01 only if that save succeeded;
     * a failed level save leaves the identity already saved.
     */
    private final Runnable bindRealName = () -> {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("name", name.getText().toString());
        params.put("idNum", idCard.getText().toString());

        ResultParams ret = HttpRequest.sendPost("http://www.server.example:9538/gxq-core/app/saveAuthInfo", params);
        if (!ret.isOK) {//网络异常
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        // getIntValue returns 0 for a missing "code", so only an explicit 1 is treated as failure
        // and shows the server's msg.
        JSONObject resp = JSON.parseObject(ret.more);
        int code = resp.getIntValue("code");
        String msg = resp.getString("msg");

        if (code == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, msg));
            return;
        }


        JSONObject params1 = new JSONObject();
        params1.put("token", token);
        params1.put("levelCode", "C01");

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

        uiHandler.sendEmptyMessage(MSG_BIND_REAL_NAME_OK);

    };

    /**
     * Sends name and ID as a JSON string body; any code other than 1 posts MSG_REQ_OK, which leads
     * to bindRealName.
     */
    private final Runnable checkRealName = () -> {
        JSONObject params = new JSONObject();
        params.put("name", name.getText().toString());
        params.put("idNum", idCard.getText().toString());

        ResultParams ret = HttpRequest.sendPost("http://www.server.example:9538/gxq-core/auth/checkIdInfo", params.toJSONString());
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

        uiHandler.sendEmptyMessage(MSG_REQ_OK);
    };


    /**
     * Sends the ID number under "base", the same key the phone screen uses for a phone number;
     * code 0 means the ID is already bound, and a missing code also parses as 0 and is reported
     * the same way.
     */
    private final Runnable isRegister = () -> {
        HashMap<String, String> params = new HashMap<>();
        params.put("base", idCard.getText().toString());

        ResultParams ret = HttpRequest.sendPost("http://www.server.example:9538/gxq-core/app/userIsExist", params);
        if (!ret.isOK) {//网络异常
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        JSONObject resp = JSON.parseObject(ret.more);
        int code = resp.getIntValue("code");

        if (code == 0) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, "该身份证号已被绑定"));
            return;
        }

        uiHandler.sendEmptyMessage(MSG_NO_REGISTER);
    };
}
