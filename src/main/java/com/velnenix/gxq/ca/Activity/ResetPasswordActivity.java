/*
 * Lets the user set a new CA PIN after face verification. A secure keyboard returns the new PIN
 * encrypted, and the handler then shows a progress dialog and runs resetPin on a worker thread.
 * That thread gets an admin PIN from the CA server, decrypts the new PIN with the SM4 key kept in
 * preferences, and resets the card PIN through the provider. Results come back to the UI thread as
 * handler message codes: 1 is the card result, 3 is a cancel and 4 is a server failure. The type
 * passed to start picks the applet id and decides whether a certificate subject is sent.
 */
package com.velnenix.gxq.ca.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.valrevia.kpikey.manager.SimCaManager;
import cn.hutool.crypto.SmUtil;

import com.alibaba.fastjson.JSONObject;
import com.dalroza.simeidlib.admin.SdkBuilder;
import com.dalroza.simeidlib.eID.ResponseResult;
import com.velnenix.guomi.Util;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.ca.service.CASimCardProvider;
import com.velnenix.gxq.ca.util.PinUtil;
import com.velnenix.gxq.eid.interfac.UserImpl;
import com.velnenix.gxq.eid.interfac.UserInterface;
import com.velnenix.gxq.service.SIMManagerProvider;

import java.util.HashMap;
import java.util.Map;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private static final String KEY_TYPE = "key_type";

    /**
     * The type goes in as an int extra; onCreate reads it back with a default of 0 when it is
     * absent.
     */
    public static void start(Activity context, int type) {
        Intent intent = new Intent(context, ResetPasswordActivity.class);
        intent.putExtra(KEY_TYPE, type);
        context.startActivity(intent);
    }

    private SimCaManager manager;

    UserInterface userInterface;

    private SharedPreferences sp;
    private SharedPreferences SDKsp;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ca_check_success;
    }

    Button page_submit;

    private int mType;
    private String mAppletId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title_text = findViewById(R.id.title_text);

        title_text.setText("人脸识别");

        LinearLayout prat_level = findViewById(R.id.prat_level);
        page_submit = findViewById(R.id.ca_page_submit);

        page_submit.setOnClickListener(this);
        page_submit.setEnabled(true);
        prat_level.setOnClickListener(this);

        this.manager = SIMManagerProvider.getInstance(getApplication()).getSimCAManager();
        this.sp = getSharedPreferences("admin", Context.MODE_PRIVATE);
        userInterface =new UserImpl(getBaseContext());
        mType = getIntent().getIntExtra(KEY_TYPE, 0);

        // Type 2 maps to applet "4" and every other type, including the default 0, maps to "2".
        // resetPin later passes this id to updateEncPin.
        if (mType == 2) {
            mAppletId = "4";
        } else {
            mAppletId = "2";
        }

    }

    String pin;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ca_page_submit:
                // Disabling the button stops a second keyboard or a parallel reset. Only message 4
                // enables it again; messages 1 and 3 close the activity.
                page_submit.setEnabled(false);
                new SdkBuilder.SaveKeyboardbuilder(this)
                        .SetChangeMode(0)
                        .SetAction(0, null)
                        .SetEncode(true)
                        .setText("请设置新的CA密码")
                        .SetEncodeMode(1)
                    .SetLocalSave(true)
                        .OnResult(pin -> {
                            // The PIN goes in a field because message 2 carries no payload, and
                            // the handler reads this field when it calls resetPin.
                            this.pin = pin;
                            mHandler.sendEmptyMessage(2);
                        }).Build().show(getSupportFragmentManager(), "keyBoard");
                break;
            case R.id.prat_level:
                finish();
                break;
            default:
                break;
        }
    }

   private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // This runs for every message, so for message 2 the dialog is hidden and then shown
            // again at once.
            hideProgressDlg();
            if (message.what == 1) {
                showToast((String) message.obj);
                ShowCaActivity.start(ResetPasswordActivity.this, mType);
                finish();
            } else if (message.what == 2) {
                showProgressDlg("正在重置PIN，请稍等...");
                resetPin(pin);
            } else if (message.what == 3) {
                showToast("用户取消操作");
                ShowCaActivity.start(ResetPasswordActivity.this, mType);
                finish();
            } else if (message.what == 4) {
                showToast((String) message.obj);
                page_submit.setEnabled(true);
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    private void resetPin(final String encodePin) {
        new Thread() {
            @Override
            public void run() {
                // A null or empty PIN from the keyboard counts as a user cancel, so no server call
                // is made.
                if (encodePin == null || "".equals(encodePin)) {
                    mHandler.sendEmptyMessage(3);
                    return;
                }
                String name = sp.getString("name", "");
                String idnum = sp.getString("idNum", "");
                CASimCardProvider provider = new CASimCardProvider();
                Map<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("useridcardnum", idnum);
                // The subject is sent only for types other than 2. Its CN joins the stored name
                // and ID number with a dash, so name A and ID 123 give "CN=A-123,...".
                if (mType != 2) {
                    String subject = "CN=" + name + "-" + idnum + ",OU=Personal,OU=GXQ,O=JXCA,ST=JiangXi,C=CN";
                    params.put("subject", subject);
                }

                params.put("base64Image", sp.getString("faceImage", ""));

                String caIP ="http://ca-server.example:9538/gxq-core/ca";
                final JSONObject resultObj = provider.loadAdminPin(params, caIP, mType);

                // Without an adminPin the card is never touched; message 4 shows the error and
                // enables the button again.
                if (resultObj == null || !resultObj.containsKey("adminPin")) {
                    Message msg = mHandler.obtainMessage(4);
                    msg.obj = "重置PIN失败，请稍后重试";
                    mHandler.sendMessage(msg);
                    return;
                }
                // The keyboard returns the PIN SM4-encrypted with the locally stored key
                SDKsp = getSharedPreferences("simeid_SM4", Context.MODE_PRIVATE);
                // The stored key is hex and is turned into bytes to build the SM4 cipher. The
                // decrypted bytes go back to a hex string, and that string is the PIN sent to the
                // card.
                String pin =Util.byteToHex(SmUtil.sm4(Util.hexStringToBytes(SDKsp.getString("SM4secretKey","")))
                        .decrypt(encodePin));
                ResponseResult resp = provider.resetPin(ResetPasswordActivity.this, manager, pin,sp.getString("bleName",""),sp.getString("blePin",""), resultObj.getString("adminPin"));

                // The local and server PIN copies are updated only when the card returns code
                // "00".
                if (resp.getCode().equals("00")) {
                    JSONObject perd = new PinUtil().pinEnc(pin);
                    // pinEnc splits the PIN into pin0Enc, which goes to the server for this
                    // applet, and pinKey and pin1Enc, which stay in the SM4 preferences. If the
                    // server update fails, the two local values are removed so they cannot stay
                    // out of step with the server.
                    boolean pinupdate=userInterface.updateEncPin(mAppletId, idnum,perd.getString("pin0Enc"));
                    if (pinupdate) {
                        SharedPreferences.Editor editor = SDKsp.edit();
                        editor.putString("pinKey",perd.getString("pinKey"));
                        editor.putString("pin1Enc",perd.getString("pin1Enc"));
                        editor.commit();
                    } else {
                        SDKsp.edit().remove("pinKey").remove("pin1Enc").commit();
                    }
                }

                // Message 1 is sent for any card result, success or not. The result data is shown
                // as the toast before the certificate page opens.
                Message msg = mHandler.obtainMessage(1);
                msg.obj = resp.getData();
                mHandler.sendMessage(msg);

            }
        }.start();
    }
}
