/*
 * Runs the first step of account sign-up: it checks a name and an 18-digit ID number locally, then
 * makes two HTTP calls in sequence on a private HandlerThread before moving on to
 * PhoneRegisterActivity. A click on next_step posts isRegister to that thread. If the server
 * reports the ID as not yet taken, uiHandler posts checkRealName back onto the same thread, and a
 * passing name check opens the phone step for request code 100. Each background step reports to
 * uiHandler, which hides the progress dialog and then shows a toast or navigates. A RESULT_OK from
 * the phone step is passed straight back to this activity's caller.
 */
package com.velnenix.gxq.eid.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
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
import com.velnenix.gxq.login.PhoneRegisterActivity;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * what codes for uiHandler: transport failure, a refusal carrying its message in obj, the name
     * check passing, and the ID not yet being registered.
     */
    private static final int MSG_HTTP_FAILED = 1001;
    private static final int MSG_REQ_FAILED = 1002;
    private static final int MSG_REQ_OK = 1003;
    private static final int MSG_UN_REGISTER = 1004;
    private EditText name;
    private EditText idCard;

    /**
     * Bound to the looper of the thread started in initThread, so posted runnables run one after
     * another off the main thread; onDestroy quits that looper.
     */
    private Handler threadHandler;
    private final Handler uiHandler = new Handler(Looper.getMainLooper()){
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
                    hideProgressDlg();
                    Intent intent = new Intent(RegisterActivity.this, PhoneRegisterActivity.class);
                    intent.putExtra("name", name.getText().toString());
                    intent.putExtra("idCard", idCard.getText().toString());
                    // Request code 100 is the value onActivityResult matches on.
                    startActivityForResult(intent, 100);
                    break;
                case MSG_UN_REGISTER:
                    // This is not a final result, so the progress dialog stays up while the second
                    // request runs.
                    threadHandler.post(checkRealName);
                    break;
                default:break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initThread();
        initView();
    }

    private void initThread(){
        HandlerThread handlerThread = new HandlerThread("HandlerNewThread");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
    }
    private void initView(){
        name = findViewById(R.id.name);
        idCard = findViewById(R.id.idCard);
        findViewById(R.id.next_step).setOnClickListener(this);
        TextView title = findViewById(R.id.title_text);
        title.setText("账号注册");
        LinearLayout toBack = findViewById(R.id.prat_level);
        toBack.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.next_step){
            if(checkIdInfo()){
                showProgressDlg("正在检测...");
                threadHandler.post(isRegister);
            }
        }else {
            finish();
        }
    }
    private final Runnable isRegister = () -> {
        Map<String, Object> param = new HashMap<>();
        param.put("base", idCard.getText().toString());

        ResultParams result = HttpRequest.sendPost("http://api.example:9538/gxq-core/app/userIsExist",param);
        // isOK false means the request itself failed, so the body in more is not parsed.
        if(!result.isOK){
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject resJson = JSON.parseObject(result.more);
        int code = resJson.getIntValue("code");
        // Only a non-zero code continues; code 0, which getIntValue also returns when the key is
        // absent, is reported as the ID already being registered.
        if(code != 0){
            uiHandler.sendEmptyMessage(MSG_UN_REGISTER);
        }else{
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, "该身份证号已注册"));
        }
    };
    private final Runnable checkRealName = () -> {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name.getText().toString());
        jsonObject.put("idNum", idCard.getText().toString());
        ResultParams result = HttpRequest.sendPost("http://api.example:9538/gxq-core/auth/checkIdInfo",jsonObject.toJSONString());
        if(!result.isOK){
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject resJson = JSON.parseObject(result.more);
        int code = resJson.getIntValue("code");
        // Only code 1 is a failure; any other value, including an absent code read as 0, counts as
        // a pass.
        if(code == 1){//认证失败
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, resJson.getString("msg")));
        }else {
            uiHandler.sendEmptyMessage(MSG_REQ_OK);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results, such as backing out of the phone step, leave this screen open so the
        // details can be edited.
        if(requestCode == 100 && resultCode == RESULT_OK){
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: empty name, then
     * empty ID, then the 18-digit ID format, so a non-empty "12345" fails only the last check.
     */
    private boolean checkIdInfo() {
        if(StringUtil.isEmptyString(this.name.getText().toString())){
            showToast("姓名不能为空");
            return false;
        }
        String idNumber = this.idCard.getText().toString();
        if(StringUtil.isEmptyString(idNumber)){
            showToast("身份证号不能为空");
            return false;
        }
        if(!RegexUtils.isIDCard18(idNumber)){
            showToast("身份证号格式不对");
            return false;
        }
        return true;
    }
    @Override
    protected void onDestroy() {
        // Ends the background thread; queued steps are dropped, but a request already running
        // finishes first.
        threadHandler.getLooper().quit();
        super.onDestroy();
    }
    @Override
    protected int getLayoutId() {
        return R.layout.identity_input;
    }
}
