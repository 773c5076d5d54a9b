/*
 * Lets the user change their password using the token stored in the "admin" preferences. Three
 * text watchers share the filled flags, and the confirm button is enabled only once all three
 * fields are non-empty. On confirm, the new password is checked against a format rule and against
 * its repeat, and the change request then runs on a worker thread. The result returns to the UI
 * thread through the Handler. On success the stored preferences are cleared and the main screen is
 * opened.
 */
package com.velnenix.gxq.eid.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.Toast;

import com.blankj.utilcode.util.RegexUtils;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.eid.interfac.UserImpl;
import com.velnenix.gxq.eid.interfac.UserInterface;
import com.velnenix.gxq.eid.utils.KeyBoardHideUtil;
import com.velnenix.gxq.eid.utils.LoadingViewManager;

import java.util.ArrayList;
import java.util.List;

public class Changepsw extends BaseActivity implements View.OnClickListener {
    private Button btSure;
    private EditText oldPsw;
    private EditText newPsw;
    private EditText sureNewPsw;
    /**
     * The three filled flags are written only by the text watchers below, and each watcher reads
     * the other two before enabling the button.
     */
    private static final String TAG = "Changepsw";
    private SharedPreferences spf;
    private SharedPreferences.Editor editor;
    private UserInterface userInterface;
    /**
     * Views passed to KeyBoardHideUtil.hideSoftKeyboard when the confirm button is pressed.
     */
    List<View> hitView;
    private boolean oldPswFilled = false;
    private boolean newPswFilled = false;
    private boolean sureNewPswFilled = false;
    private ImageView changePswState;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_changepsw;
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The loading view is dismissed for every message. Only 20 has a case, so the failure
            // message 21 does nothing else and the user stays on this screen.
            LoadingViewManager.dismiss(true);
            switch (msg.what) {
                case 20:
                    Toast.makeText(Changepsw.this, "密码已修改", Toast.LENGTH_SHORT).show();
                    // Clears every key in the "admin" preferences, including the token just used,
                    // before the main screen is opened.
                    editor.clear().apply();
                    startActivity(new Intent(Changepsw.this, MainActivity.class));
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInterface = new UserImpl(this);
        spf = getSharedPreferences("admin", Context.MODE_PRIVATE);
        editor = spf.edit();
        btSure=findViewById(R.id.change_btSure);
        // The button starts disabled and stays so until all three watchers have seen non-empty
        // text.
        btSure.setEnabled(false);
        oldPsw=findViewById(R.id.change_oldPsw);
        newPsw=findViewById(R.id.change_newPsw);
        sureNewPsw=findViewById(R.id.change_confirm_psw);
        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("修改密码");
        // The only view registered here is the confirm button.
        hitView = new ArrayList<>();
        hitView.add(btSure);
        oldPsw.addTextChangedListener(new TextWatcher() {
            CharSequence sequence;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                sequence = charSequence;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The length is read from the sequence captured in beforeTextChanged. Typing the
                // first character sets the flag, and the button is enabled only if the other two
                // flags are already true. Deleting back to empty clears the flag and disables the
                // button whatever the other fields hold.
                if (sequence.length() > 0) {
                    oldPswFilled = true;
                    if (newPswFilled && sureNewPswFilled) {
                        btSure.setEnabled(true);
                    }
                } else {
                    oldPswFilled = false;
                    btSure.setEnabled(false);
                }
            }
        });
        newPsw.addTextChangedListener(new TextWatcher() {
            CharSequence sequence;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                sequence = charSequence;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule as the old-password watcher, checking the old and confirm flags
                // instead.
                if (sequence.length() > 0) {
                    newPswFilled = true;
                    if (oldPswFilled && sureNewPswFilled) {
                        btSure.setEnabled(true);
                    }
                } else {
                    newPswFilled = false;
                    btSure.setEnabled(false);
                }
            }
        });
        sureNewPsw.addTextChangedListener(new TextWatcher() {
            CharSequence sequence;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                sequence = charSequence;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule again, checking the old and new flags.
                if (sequence.length() > 0) {
                    sureNewPswFilled = true;
                    if (oldPswFilled && newPswFilled) {
                        btSure.setEnabled(true);
                    }
                } else {
                    sureNewPswFilled = false;
                    btSure.setEnabled(false);
                }
            }
        });

        final Drawable drawable = getResources().getDrawable(R.drawable.showpsw);
        final  Drawable drawable2 = getResources().getDrawable(R.drawable.hidpsw);
        changePswState=findViewById(R.id.changePsw_change);
        changePswState.setOnClickListener(view -> {
            // Only the old field's input type is tested, but all three fields are switched
            // together so they stay in one state. The icon alternates between the two drawables.
            if(oldPsw.getInputType() != 0x90){
                oldPsw.setInputType(0x90);
                newPsw.setInputType(0x90);
                sureNewPsw.setInputType(0x90);
                changePswState.setImageDrawable(drawable2);
            }else{
                oldPsw.setInputType(0x81);
                newPsw.setInputType(0x81);
                sureNewPsw.setInputType(0x81);
                changePswState.setImageDrawable(drawable);
            }
        });
        init();
    }

    /**
     * Wires both the confirm button and the prat_level layout to onClick.
     */
    public void init() {
        btSure.setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.prat_level)).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_btSure:
                KeyBoardHideUtil.hideSoftKeyboard(Changepsw.this, hitView);
                final String oldStr = oldPsw.getText().toString();
                final String pswStr = newPsw.getText().toString();
                String sureNewPswStr = sureNewPsw.getText().toString();
                // The new password must be 8 to 16 characters of digits, letters or underscore,
                // and neither all digits nor all letters. For example, "abcd1234" passes, while
                // "12345678" and "abcdefgh" fail. The old password is not checked locally.
                if (!RegexUtils.isMatch("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z_]{8,16}$", pswStr)) {
                    showToast("密码格式不正确");
                    return;
                }
                if (!pswStr.equals(sureNewPswStr)) {
                    showToast("两次密码不一致");
                    return;
                }
                // An absent token is sent as an empty string.
                final String token = spf.getString("token", "");
                LoadingViewManager.with(this).setHintText("正在修改密码...").setShowInnerRectangle(true).build();
                // The network call runs off the UI thread. Its outcome comes back only through the
                // Handler, which also dismisses the loading view built above.
                new Thread() {
                    @Override
                    public void run() {
                        boolean result = userInterface.updatePwd(token, oldStr, pswStr);
                        if (result) {
                            Log.e(TAG, "已修改密码");
                            // The token is attached as the message object, but the handler does
                            // not read it.
                            Message message = handler.obtainMessage(20, token);
                            handler.sendMessage(message);
                        } else {
                            Log.e(TAG, "密码修改失败");
                            handler.sendEmptyMessage(21);
                        }
                    }
                }.start();
                break;
            // Tapping the prat_level layout closes the screen without a request.
            case R.id.prat_level:
                finish();
                break;
        }

    }
}
