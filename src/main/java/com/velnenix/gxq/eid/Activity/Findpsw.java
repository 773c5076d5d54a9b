/*
 * Second step of a password reset. The user types a new password twice, and the confirm button is
 * enabled only while both fields hold text. pswFilled and confirmPswFilled are shared between the
 * two text watchers, so either field can enable the button once the other is filled. A click
 * validates the pair, then resetPwd posts it with the ID number saved under "idCard" in the
 * "admin" preferences. The reply becomes one of three message codes on handler, which closes the
 * loading view and then shows a dialog that closes the screen, or opens MainActivity after a
 * successful reset.
 */
package com.velnenix.gxq.eid.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.RegexUtils;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.KeyBoardHideUtil;
import com.velnenix.gxq.eid.utils.LoadingViewManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Findpsw extends BaseActivity implements View.OnClickListener{

    Button find_sure ;
    EditText psw,confirmPsw;
    LinearLayout prat_level;
    TextView textView;

    /**
     * Views passed to KeyBoardHideUtil.hideSoftKeyboard when the confirm button is pressed; only
     * the confirm button is added to it.
     */
    List<View> hitView;
    /**
     * Each flag is written only by its own field's watcher. The button turns on when one watcher
     * sees its field filled while the other flag is already true.
     */
    boolean pswFilled = false;
    boolean confirmPswFilled = false;
    ImageView changePswState ;
    /**
     * Codes sent by the resetPwd worker: request or parse failure, an errCode other than "00", and
     * success.
     */
    private static final int MSG_REQ_ERROR = 1;
    private static final int MSG_REQ_FAILED = 2;
    private static final int MSG_REG_OK = 3;

    private static final String TAG = "Findpsw";

    /**
     * It is created while the activity is constructed, so it runs on the main looper. Every
     * message first removes the loading view that resetPwd shows.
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
                    showToast("密码已重置");
                    Intent intent = new Intent(Findpsw.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        psw = findViewById(R.id.psw_et);
        confirmPsw = findViewById(R.id.confirm_psw_et);
        find_sure = findViewById(R.id.find_psw_sure);
        find_sure.setOnClickListener(this);
        // The button starts disabled; only the text watchers below enable it.
        find_sure.setEnabled(false);

        prat_level = findViewById(R.id.prat_level);
        prat_level.setOnClickListener(this);

        textView = findViewById(R.id.title_text);
        textView.setText("重设密码（2/2）");

        hitView = new ArrayList<>();
        hitView.add(find_sure);


        psw.addTextChangedListener(new TextWatcher() {
            CharSequence previousText;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Checks the CharSequence captured in beforeTextChanged. A length above zero marks
                // this field filled and enables the button if the confirm field is filled too. A
                // length of zero marks it empty and disables the button whatever the other field
                // holds.
                if (previousText.length() > 0){
                    pswFilled = true ;
                    if (confirmPswFilled){
                        find_sure.setEnabled(true);
                    }
                }else {
                    pswFilled = false;
                    find_sure.setEnabled(false);
                }
            }
        });

        confirmPsw.addTextChangedListener(new TextWatcher() {
            CharSequence previousText;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Mirrors the psw watcher with the two flags swapped, so the button is enabled
                // only when both flags are true.
                if (previousText.length() > 0){
                    confirmPswFilled = true ;
                    if (pswFilled){
                        find_sure.setEnabled(true);
                    }
                }else {
                    confirmPswFilled = false;
                    find_sure.setEnabled(false);
                }
            }
        });

        Drawable drawable1 = getResources().getDrawable(R.drawable.showpsw);
        Drawable drawable2 = getResources().getDrawable(R.drawable.hidpsw);
        changePswState = findViewById(R.id.findpsw_change);
        changePswState.setOnClickListener(v -> {
            // Both fields switch together, but the decision looks only at psw. If its input type
            // is anything other than the show value, both fields are shown; otherwise both are
            // hidden. The icon changes to match.
            if (psw.getInputType() != 144) {
                psw.setInputType(144); // 显示密码
                confirmPsw.setInputType(144); // 显示密码
                changePswState.setImageDrawable(drawable2);
            } else {
                psw.setInputType(129);// 隐藏密码
                confirmPsw.setInputType(129);// 隐藏密码
                changePswState.setImageDrawable(drawable1);
            }

        });
    }


    /**
     * Shows the loading view on the calling thread, then builds and posts the request on a worker
     * thread. Each call sends exactly one message to handler.
     */
    void resetPwd(String newPwd){
        LoadingViewManager.with(this).build();
        new Thread(){
            public void run(){
                JSONObject object = new JSONObject();
                try {
                    object.put("pwd",newPwd);
                    SharedPreferences sharedPreferences =
                            getSharedPreferences("admin",MODE_PRIVATE);
                    // The stored idCard, or an empty string if none is stored, is sent under the
                    // key "cplc".
                    object.put("cplc",
                            sharedPreferences.getString("idCard",""));
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
                String url = "http://www.ca-service.example:9538/gxq-core/forgetPwd";

                ResultParams params = HttpRequest.sendPost(url,
                        object.toString());
                // A failed request is logged and reported to the user only as a network problem.
                if (!params.isOK){
                    Log.e(TAG,params.more);
                    handler.sendEmptyMessage(MSG_REQ_ERROR);
                    return;
                }
                try {
                    JSONObject result = new JSONObject(params.more);
                    String code = result.optString("errCode");
                    // Only the exact string "00" is success. A missing errCode reads as an empty
                    // string and fails.
                    if (!"00".equals(code)){
                        String msg = result.optString("errMsg");
                        Message message = handler.obtainMessage(MSG_REQ_FAILED,
                                msg.length() >= 9 ? msg.substring(8,msg.length()-1) : msg);
                        handler.sendMessage(message);
                        return;
                    }
                } catch (JSONException e){
                    Log.e(TAG, e.toString());
                    handler.sendEmptyMessage(MSG_REQ_ERROR);
                    return;
                }
                // On success every entry in the "admin" preferences is cleared, including the
                // stored ID number, before the success message is sent.
                getSharedPreferences("admin",MODE_PRIVATE).edit().clear().apply();
                handler.sendEmptyMessage(MSG_REG_OK);
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.prat_level:
                finish();
                break;
            case R.id.find_psw_sure:
                KeyBoardHideUtil.hideSoftKeyboard(this,hitView);
                String pwd = psw.getText().toString();
                // A failed check only shows a toast and leaves both fields as typed; resetPwd runs
                // only for a valid, matching pair.
                if (psw_check(pwd,confirmPsw.getText().toString())){
                    //提交重设密码
                    resetPwd(pwd);
                }
                break;
        }

    }



    /**
     * The format is checked before the two entries are compared, so a bad format is reported even
     * when the fields also differ.
     */
    private boolean psw_check(String a, String b) {
        // For example, "abc12345" and "________" pass. "12345678" fails for being all digits,
        // "abcdefgh" fails for being all letters, and "abc_123" fails at 7 characters.
        String c = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z_]{8,16}$";
        //8到16位字母、数字或下划线，不能全为数字或全为字母
        if (!RegexUtils.isMatch(c, a)) {
            showToast("密码格式不正确");
            return false;
        }
        if (!a.equals(b)) {
            showToast("两次输入的密码不一致");
            return false;
        }
        return true;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_findpsw;
    }
}
