/*
 * Collects a password and its confirmation, then hands off to a registration screen chosen by the
 * device's NFC state. Two text watchers keep the flags codeEntered and pswEntered in step with
 * whether each field has text, and the register button is enabled only while both are set. A click
 * validates the pair with psw_check, saves the first field under "password" in the "admin"
 * preferences, and starts RegisterActivity or NfcRegisterActivity. autoSeid reads the SEID on a
 * worker thread and reports back through handler, which dismisses the progress dialog that
 * autoSeid opened.
 */
package com.velnenix.gxq.eid.Fragement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.blankj.utilcode.util.RegexUtils;
import com.dalroza.simeidlib.eID.ResponseResult;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.eid.Activity.NfcRegisterActivity;
import com.velnenix.gxq.eid.Activity.RegisterActivity;
import com.velnenix.gxq.service.SIMManagerProvider;

import java.util.regex.Pattern;

/**
 * @ 用户身份认证注册界面
 */

public class Page_resign extends BaseActivity implements View.OnClickListener{

    private Button bt_resign;
    private TextView resign_tv_code;
    private TextView resign_psw;
    private static final String REGULAR_AF_09 = "^[A-Fa-f0-9]+$";
    /**
     * The first field's watcher sets this flag and the second watcher reads it, so the button
     * turns on only once both fields hold text, whichever field is filled last.
     */
    boolean codeEntered = false;
    boolean pswEntered = false;
    private SharedPreferences spf;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_page_resign;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spf = getSharedPreferences("admin", Context.MODE_PRIVATE);
        bt_resign = findViewById(R.id.bt_resign);
        // The button starts disabled because both fields are empty at creation; only the watchers
        // turn it on.
        bt_resign.setEnabled(false);
        bt_resign.setOnClickListener(this);
        resign_tv_code = findViewById(R.id.resign_code);
        resign_tv_code.addTextChangedListener(new TextWatcher() {
            CharSequence temp;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp=s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing this field always disables the button, but filling it enables the
                // button only if the confirmation field already has text.
                if(temp.length()>0){
                    codeEntered =  true;
                    if(pswEntered){
                        bt_resign.setEnabled(true);
                    }
                } else {
                    codeEntered =  false;
                    bt_resign.setEnabled(false);
                }
            }
        });
        resign_psw = findViewById(R.id.resign_psw);
        resign_psw.addTextChangedListener(new TextWatcher() {
            CharSequence temp;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This mirrors the first watcher with the roles of the two flags swapped.
                if(temp.length()==0){
                    pswEntered = false;
                    bt_resign.setEnabled(false);
                } else {
                    pswEntered = true;
                    if(codeEntered){
                        bt_resign.setEnabled(true);
                    }
                }

            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed on either outcome; autoSeid sends what -1 on failure, so
            // only then does a toast ask for manual entry, and the SEID carried in obj on success
            // is not read here.
            hideProgressDlg();
            if (msg.what != 0) {
                showToast("获取失败，请手动输入卡编号");
            }
        }
    };


    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.bt_resign) {
            String code = resign_tv_code.getText().toString();
            // Both fields must match and pass the format rule; on failure psw_check has already
            // shown a toast, so nothing else happens.
            if(psw_check(code,resign_psw.getText().toString())){
                // 保存用户输入的密码
                spf.edit().putString("password",code).apply();
                // 检测NFC服务可用否
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
                // A null adapter means the device has no NFC, so the non-NFC registration flow is
                // used; the password was saved just above, so it stays stored even when NFC is off
                // and only a toast is shown.
                if (adapter == null) {
                    startActivity(new Intent(this, RegisterActivity.class));
                }else {
                    if (!adapter.isEnabled()) {
                        showToast("请在系统设置中先启用NFC功能！");
                    } else {
                        startActivity(new Intent(this, NfcRegisterActivity.class));
                    }
                }
            }
        }
    }
    // 自动获取SEID
    private void autoSeid(){
        showProgressDlg("正在加载...");

        new Thread() {
            @Override
            public void run() {
                // simConnect and simDisConnect bracket the SEID read; the whole exchange runs off
                // the UI thread and reports only through handler messages.
                SIMManagerProvider manager = SIMManagerProvider.getInstance(getApplication());
                manager.getSimCAManager().simConnect("","");
                ResponseResult result = manager.getSeid();
                manager.getSimCAManager().simDisConnect();
                // Result code "0" means success and sends what 0 with the data; any other code,
                // including a null one, sends what -1.
                if(!"0".equals(result.getCode())) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendMessage(handler.obtainMessage(0,result.getData()));
                }
            }
        }.start();

    }
    //验证密码
    private boolean psw_check(String code ,String same_code) {
        // 正则表达式规则:
        String regular = "^(?!\\d+$)(?![a-zA-Z]+$)[0-9A-Za-z_]{8,16}$";
        Pattern p = Pattern.compile(REGULAR_AF_09);
        boolean result = false;
        // The pattern accepts 8 to 16 letters, digits or underscores that are not all digits and
        // not all letters: "abc12345" passes, "12345678" and "abcdefgh" fail, and "abc1234" fails
        // for being only 7 characters.
        if (RegexUtils.isMatch(regular, code)) {// 匹配字符串是否符合正则表达式规则
            if (code.equals(same_code)) {
                result = true;
            } else {
                showToast("两次输入的密码不一致");
            }
        } else {
            showToast("密码格式不正确");
        }
        return result;

    }

}
