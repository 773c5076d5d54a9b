/*
 * Shows the name and ID number held in a "digital" string passed in the launching Intent. getMsg
 * hands that string to UserInterface.parseDigital on a new thread and sends the outcome to
 * handler. Message 0 carries the whole result JSON as text, and message 1 carries an error
 * message. handler then fills verify_name and verify_number, or shows the message as a toast.
 */
package com.velnenix.gxq.eid.Activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.eid.interfac.UserImpl;
import com.velnenix.gxq.eid.interfac.UserInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyMsg extends BaseActivity {

    private UserInterface userInterface;
    private TextView verifyName, verifyNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInterface = new UserImpl(this);
        verifyName = findViewById(R.id.verify_name);
        verifyNumber = findViewById(R.id.verify_number);

        ImageView verifyBack = findViewById(R.id.verify_back);
        verifyBack.setOnClickListener(v -> finish());

        getMsg();
    }
    void getMsg() {

        new Thread() {
            @Override
            public void run() {
                String digital = getIntent().getStringExtra("digital");
                JSONObject jsonObject = userInterface.parseDigital(digital);
                Message msg;
                try {
                    // Only a code of "00" is success; any other code sends the msg field, and a
                    // missing field lands in the catch with the exception text.
                    if (jsonObject.getString("code").equals("00")) {
                        // The JSONObject travels as a string and is parsed again on the main
                        // thread in case 0.
                        msg = handler.obtainMessage(0, jsonObject.toString());
                    } else {
                        msg = handler.obtainMessage(1, jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    msg = handler.obtainMessage(1, e.toString());
                }
                handler.sendMessage(msg);
            }
        }.start();
    }
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    try {
                        // A missing name or idCard throws here; any field already set keeps its
                        // text, and the error appears as a toast.
                        JSONObject jsonObject = new JSONObject((String) msg.obj);
                        verifyName.setText(jsonObject.getString("name"));
                        verifyNumber.setText(jsonObject.getString("idCard"));
                    } catch (JSONException e) {
                        showToast(e.toString());
                    }
                }
                break;
                case 1: {
                    showToast((String) msg.obj);
                }
                break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_verify_msg;
    }
}
