/*
 * Login form fragment that checks the account and password locally, then calls UserImpl.login on a
 * worker thread. On a "00" reply, that thread stores the token, the user fields and the CA fields
 * in the "admin" preferences and signals handler. handler runs on the creating thread's looper,
 * dismisses the loading view, and either opens MainActivity or shows a failure dialog. The form
 * also toggles password visibility, shows a clear button while the account field has text, and
 * opens the password-recovery and registration screens.
 */
package com.velnenix.gxq.eid.Fragement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.RegexUtils;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.CommonDialog;
import com.velnenix.gxq.ca.common.StringUtil;
import com.velnenix.gxq.eid.Activity.RegisterActivity;
import com.velnenix.gxq.eid.interfac.UserImpl;
import com.velnenix.gxq.eid.interfac.UserInterface;
import com.velnenix.gxq.eid.utils.KeyBoardHideUtil;
import com.velnenix.gxq.eid.utils.LoadingViewManager;
import com.velnenix.gxq.login.FindPasswordActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private Button bt_login;
    /**
     * tv_cplc is the account field and tv_pwd the password field.
     */
    private EditText tv_cplc, tv_pwd;
    //提示信息
    private static final int MSG_HTTP_FAILED = 30;
    private static final int MSG_LOGIN_OK = 200;
    private SharedPreferences.Editor editor;
    private ImageView showpwd, clean_name;
    /**
     * Captured in onClick just before login() and read later by the worker thread.
     */
    private String baseStr, psw_str;

    /**
     * Returns a new fragment carrying an empty argument Bundle.
     */
    public static LoginFragment newInstance() {
        Bundle args = new Bundle();
        LoginFragment instance = new LoginFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        SharedPreferences preferences = getActivity().getSharedPreferences("admin", Context.MODE_PRIVATE);
        // One editor serves the whole fragment; the login thread writes through it and calls apply
        // once at the end.
        editor = preferences.edit();
        showpwd = view.findViewById(R.id.showPwd);
        tv_cplc = view.findViewById(R.id.tv_cplc);
        tv_cplc.addTextChangedListener(textWatcher);
        clean_name = view.findViewById(R.id.clean_name);
        clean_name.setOnClickListener(this);
        Drawable show_d = getResources().getDrawable(R.drawable.showpsw);
        Drawable hide_d = getResources().getDrawable(R.drawable.hidpsw);
        showpwd.setOnClickListener(v -> {
            // If the field is not in visible-password mode, it switches to that mode with the show
            // icon; otherwise it goes back to input type 129 with the hide icon. The lambda reads
            // tv_pwd at tap time, so assigning it a few lines below is enough.
            if (tv_pwd.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                tv_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                showpwd.setImageDrawable(show_d);
            } else {
                tv_pwd.setInputType(129);
                showpwd.setImageDrawable(hide_d);
            }
        });
        tv_pwd = (EditText) view.findViewById(R.id.tv_pwd);
        bt_login = (Button) view.findViewById(R.id.bt_login);
        bt_login.setOnClickListener(this);
        TextView forgetpsw = view.findViewById(R.id.forget_psw);
        forgetpsw.setOnClickListener(this);
        TextView register = view.findViewById(R.id.register);
        register.setOnClickListener(this);
        tv_cplc.requestFocus();

        return view;
    }

    /**
     * The loading view built here stays up until handler receives any message.
     */
    private void login() {
        UserInterface userInterface = new UserImpl(getContext());
        LoadingViewManager.with(this).setHintText("正在登录...").setShowInnerRectangle(true)
                .build();
        new Thread() {
            @Override
            public void run() {
                // Blocking call on the worker thread; its result code decides between MSG_LOGIN_OK
                // and -1.
                JSONObject result = userInterface.login(baseStr, psw_str);
                Log.e(LoginFragment.class.getName(), "result code:" + result.optString("code"));
                if ("00".equals(result.optString("code"))) {
                    editor.putString("token", result.optString("token"));
                    editor.putString("userId", result.optString("userId"));
                    String CAStatus = result.optString("CA");
                    String legalCA = result.optString("legalCA");
                    // CA takes precedence: CA "1" sets openCa "00" and clears caType; otherwise
                    // legalCA "1" sets openCa "00" with caType "2". When neither is "1", the
                    // stored openCa and caType keep their earlier values.
                    if ("1".equals(CAStatus)) {
                        editor.putString("openCa", "00");
                        editor.putString("caType", null);
                    } else if ("1".equals(legalCA)) {
                        editor.putString("openCa", "00");
                        editor.putString("caType", "2");
                    }
                    editor.putString("name", result.optString("name"));
                    editor.putString("bleName", result.optString("bleName"));
                    editor.putString("blePin", result.optString("blePin"));
                    editor.putString("carrierType", result.optString("carrierType"));
                    Log.e(LoginFragment.class.getName(), "seid:" + result.optString("cplc"));
                    editor.putString("cplc", result.optString("cplc"));
                    editor.putString("idNum", result.optString("idNum"));
                    // Masks the first character of the name, so a three-character name becomes "*"
                    // plus its last two characters; an empty name stores "".
                    editor.putString("nick", result.optString("name").isEmpty() ? "" : "*" + result.optString("name").substring(1));
                    editor.putString("phone", result.optString("phone"));
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // MainActivity, opened after the message, sees the new values.
                    editor.apply();
                    handler.sendEmptyMessage(MSG_LOGIN_OK);
                } else {
                    // Any code other than "00" ends in the login-failed dialog through case -1.
                    handler.sendEmptyMessage(-1);
                }
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LoadingViewManager.dismiss(true);
            switch (msg.what) {
                case MSG_HTTP_FAILED:
                    showDialog("请检查网络设置");
                    break;
                case MSG_LOGIN_OK:
                    startActivity(MainActivity.class);
                    break;
                case -1:
                    showDialog("登录失败");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Overload of startActivity taking a class; used by the success case and the two links.
     */
    private void startActivity(Class<?> dest) {
        Intent intent = new Intent(getActivity(), dest);
        startActivity(intent);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_login:
                List<View> views = new ArrayList<>();
                views.add(bt_login);
                KeyBoardHideUtil.hideSoftKeyboard(getActivity(), views);
                // An empty account gives the empty-account toast. Otherwise the account must pass
                // the library's 18-digit ID card check or its exact mobile number check, or the
                // not-found toast is shown.
                baseStr = tv_cplc.getText().toString().trim();
                if (StringUtil.isEmptyString(baseStr)) {
                    showToast("账号不能为空");
                } else if (RegexUtils.isIDCard18(baseStr) || RegexUtils.isMobileExact(baseStr)) {
                    psw_str = tv_pwd.getText().toString();
                    // The password must be 8 to 16 letters, digits or underscores and must not be
                    // all digits or all letters: "abc12345" passes, while "12345678" and
                    // "abcdefgh" fail. Unlike the account, it is not trimmed.
                    if (!RegexUtils.isMatch("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z_]{8,16}$", psw_str)) {
                        showToast("密码格式不对");
                    } else {
                        login();
                    }
                } else {
                    showToast("账号不存在");
                }
                break;
            case R.id.clean_name:
                tv_cplc.setText(null);
                clean_name.setVisibility(View.GONE);
                break;

            case R.id.forget_psw:
                startActivity(FindPasswordActivity.class);
                break;
            case R.id.register:
                startActivity(RegisterActivity.class);
                break;
        }
    }

    void showToast(String str) {
        Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
    }

    void showDialog(String str) {
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.setContent(str).isConfirmed(true).setOnClickListener(
                (dlg, which) -> dlg.dismiss());
        dialog.show();
    }


    /**
     * Shows the clear button while the account field has content: afterTextChanged checks the
     * length of the sequence kept by beforeTextChanged and hides the button at length 0.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        CharSequence s;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            this.s = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {
            if (this.s.length() > 0) {
                clean_name.setVisibility(View.VISIBLE);//判断输入框内容改变时 删除按钮是否允许显示
            } else {
                clean_name.setVisibility(View.GONE);
            }

        }
    };

}
