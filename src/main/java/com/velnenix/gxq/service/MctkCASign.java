/*
 * Signs the text in the intent's "data" JSON with the device's soft certificate and returns the
 * signature, source and certificate to the caller as result extras. onCreate builds mUIHandler and
 * starts checkCAPin, whose worker thread first requires a "cert.dat" file and then gets the PIN by
 * one of two routes: a keyboard dialog when the locally stored PIN pieces or the id number are
 * missing, or face capture followed by a server lookup that lets verifyPin rebuild the PIN. Worker
 * threads report only through messages to mUIHandler, and processMsg reacts on the looper thread.
 * A verified PIN leads to mctkSignData, which reuses the userPin field set earlier, so signing
 * must follow a successful check.
 */
package com.velnenix.gxq.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.hutool.core.codec.Base64;

import com.blankj.utilcode.util.ToastUtils;
import com.dalroza.simeidlib.admin.SdkBuilder;
import com.dalroza.softsdk.control.CertInfo;
import com.dalroza.softsdk.control.SoftCertControlPro;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CollectFaceActivity;
import com.velnenix.gxq.ca.service.CASimCardProvider;
import com.velnenix.gxq.ca.util.PinUtil;
import com.velnenix.gxq.eid.Fragement.MyFragment;
import com.velnenix.gxq.eid.interfac.UserImpl;
import com.velnenix.gxq.eid.interfac.UserInterface;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MctkCASign extends BaseActivity {
    /**
     * Message codes that the worker threads post to mUIHandler; processMsg switches on them.
     */
    private static final int    MSG_CHECK_PIN_OK = 0;
    private static final int    MSG_CHECK_PIN_FAIL = 1;
    private static final int    MSG_SIGN_OK = 20;
    private static final int    MSG_SIGN_FAIL = 21;
    /**
     * Request code for the face capture activity, matched again in onActivityResult.
     */
    private static final int    REQ_FACE_VERIFY=0x65;

    /**
     * sm4Sp holds the local PIN pieces "soft_pinKey" and "soft_pin1Enc"; sp holds the user's
     * "idNum" and "name".
     */
    SharedPreferences sm4Sp;
    SharedPreferences sp;
    /**
     * Loaded by checkCAPin and read later by verifyPin to rebuild the PIN; mctkSignData reloads
     * them from sm4Sp before use.
     */
    String   pinKey,pin1Enc;
    Handler                     mUIHandler = null;
    /**
     * JSON text from the "data" extra; it needs a "waitSignData" key, or signing ends with the
     * parse failure message.
     */
    private String data;

   SdkBuilder.SaveKeyboardbuilder saveKeyboardbuilder;
   /**
    * Set by the keyboard callback or by verifyPin; mctkSignData signs with it and, when the stored
    * pieces are missing, encrypts it into new ones.
    */
   String userPin;
   UserInterface userInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = getIntent();
        data = it.getStringExtra("data");
        sp = getSharedPreferences("admin",0);
        sm4Sp = getSharedPreferences("simeid_SM4",0);
        userInterface = new UserImpl(getBaseContext());
        // The handler must exist before checkCAPin, because its thread posts to mUIHandler.
        initializeHandler();
        checkCAPin();
    }

    /**
     * Binds mUIHandler to the calling thread's looper and falls back to the main looper; from
     * onCreate the first branch is taken.
     */
    private void initializeHandler() {
        Looper looper = Looper.myLooper();
        if(looper != null) {
            mUIHandler = new EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if(looper != null) {
                mUIHandler = new EventHandler(this, looper);
            } else {
                mUIHandler = null;
            }
        }
    }

    /**
     * Static nested handler that keeps a reference to the activity and forwards each message to
     * its processMsg.
     */
    private static class EventHandler extends Handler {
        private MctkCASign curAT;

        EventHandler(MctkCASign at, Looper looper) {
            super(looper);
            this.curAT = at;
        }

        @Override
        public void handleMessage(Message msg) {
            if (null != curAT) {
                curAT.processMsg(msg);
            } else {
                super.handleMessage(msg);
            }
        }
    }

    private void processMsg(Message msg) {
        switch (msg.what) {
            // Reached from either PIN route once the SDK accepts the PIN; signing then starts on
            // its own thread.
            case MSG_CHECK_PIN_OK:
                showProgressDlg("正在进行签名");
                mctkSignData(data);
                break;
            // The message text is shown and the activity finishes without calling setResult, so
            // the caller receives RESULT_CANCELED.
            case MSG_CHECK_PIN_FAIL:
                String tmpCode = (String) msg.obj;
              ToastUtils.showShort(tmpCode);
                finish();
                break;
            // Copies the three fields of the JSON built in mctkSignData into the result intent; if
            // parsing fails, RESULT_OK is still returned, only without those extras.
            case MSG_SIGN_OK: {
                hideProgressDlg();
                Intent intent = new Intent();
                try {
                    JSONObject resJo = new JSONObject((String) msg.obj);
                    intent.putExtra("signBase64Data", resJo.getString("signBase64Data"));
                    intent.putExtra("sourceBase64", resJo.getString("sourceBase64"));
                    intent.putExtra("certBase64", resJo.getString("certBase64"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("CASign ",e.toString());
                }
                this.setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case MSG_SIGN_FAIL:
                hideProgressDlg();
                String strTmp = (String) msg.obj;
                ToastUtils.showShort(strTmp);
                finish();
                break;
                default:
                    break;
        }
    }

    @SuppressLint("NewApi")
    private void mctkSignData(String waitSignData) {
        new Thread() {
            public void run() {
                try {
                    pinKey = sm4Sp.getString("soft_pinKey","");
                    pin1Enc = sm4Sp.getString("soft_pin1Enc","");
                    // When either piece is missing, both are created from userPin: pinKey and
                    // pin1Enc stay on the device, and pin0Enc is sent to the server for the face
                    // route.
                    if (pin1Enc.isEmpty() || pinKey.isEmpty() ) {
                        PinUtil pinUtil = new PinUtil();
                        com.alibaba.fastjson.JSONObject pinJson = pinUtil.pinEnc(userPin);
                        SharedPreferences.Editor editor = sm4Sp.edit();
                        editor.putString("soft_pinKey", pinJson.getString("pinKey"));
                        editor.putString("soft_pin1Enc", pinJson.getString("pin1Enc"));
                        editor.commit();
                        // Pieces the server keeps no part of would send every later run to a face
                        // route that cannot rebuild the PIN.
                        if (!userInterface.updateEncPin("3", sp.getString("idNum", ""),
                                pinJson.getString("pin0Enc"))) {
                            sm4Sp.edit().remove("soft_pinKey").remove("soft_pin1Enc").commit();
                        }
                    }

                    //读取证书信息
                    JSONObject JSign = new JSONObject(waitSignData);
                    SoftCertControlPro mSoftCertControl = SoftCertControlPro.getInstance();
                    CertInfo certInfo = mSoftCertControl.readCertInfo(getApplicationContext());
                    //普通签名
                    Map<String, String> signMap = mSoftCertControl.p1Sign(userPin, JSign.getString("waitSignData").getBytes("UTF-8"), getApplicationContext());
                    // Only code "0" counts as success; any other code turns the SDK's "message"
                    // into the toast text.
                    if ("0".equals(signMap.get("code"))) {
                        JSONObject signJson  = new JSONObject();
                        signJson.put("certBase64",certInfo.getBase64Cert());
                        signJson.put("sourceBase64",Base64.encode(JSign.getString("waitSignData")));
                        signJson.put("signBase64Data",signMap.get("signResult"));
                        Message msg = mUIHandler.obtainMessage(MSG_SIGN_OK, signJson.toString());
                        mUIHandler.sendMessage(msg);
                    } else {
                        Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, "签名失败:"+signMap.get("message"));
                        mUIHandler.sendMessage(msg);
                    }

                } catch (JSONException | UnsupportedEncodingException e) {
                    Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, "签名失败:解析异常"+ e.getMessage());
                    mUIHandler.sendMessage(msg);
                }

            }
        }.start();
    }

    /**
     * Runs off the UI thread: the file check and the route choice happen here, and UI work is
     * handed back with runOnUiThread or a message.
     */
    private void checkCAPin(){

        new Thread() {
            public void run() {
                if (!checkCA()){
                    Message msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, "请检查是否申领软盾证书");
                    mUIHandler.sendMessage(msg);
                    return ;
                }

                pinKey = sm4Sp.getString("soft_pinKey","");
                pin1Enc = sm4Sp.getString("soft_pin1Enc","");
                String idNumber = sp.getString("idNum", "");
                new CASimCardProvider();
                // An empty value in any of pin1Enc, pinKey or idNum selects the keyboard route;
                // only when all three are present does the face route run.
                if(pin1Enc.isEmpty() || pinKey.isEmpty() || idNumber.isEmpty() ) {
                    saveKeyboardbuilder = new SdkBuilder.SaveKeyboardbuilder(MctkCASign.this).SetChangeMode(0).SetAction(0, null)
                            .SetEncode(false).setText("请输入CA的密码").SetEncodeMode(1)
                            .SetLocalSave(false).OnResult(pin -> {
                                // A null or empty PIN is treated as the user cancelling.
                                if (pin != null && !"".equals(pin)) {
                                    userPin = pin;
                                    SoftCertControlPro mSoftCertControl = SoftCertControlPro.getInstance();
                                    Map<String, String> map = mSoftCertControl.verifyPin(getApplicationContext(), pin);
                                    if ("0".equals(map.get("code"))) {
                                        mUIHandler.sendEmptyMessage(MSG_CHECK_PIN_OK);
                                    } else {
                                        Message msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, map.get("message"));
                                        mUIHandler.sendMessage(msg);
                                    }
                                } else {
                                    Message msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, "签名失败,用户取消操作");
                                    mUIHandler.sendMessage(msg);
                                }
                            });
                    // The dialog is shown through runOnUiThread because this code runs on the
                    // worker thread.
                    runOnUiThread(() -> saveKeyboardbuilder.Build().show(getSupportFragmentManager(), "keyBoard"));
                }else {
                    Intent intent = new Intent(MctkCASign.this, CollectFaceActivity.class);
                    startActivityForResult(intent,REQ_FACE_VERIFY);
                }
            }
        }.start();
    }

    /**
     * Only a RESULT_OK from the face step continues; any other result ends as a user cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FACE_VERIFY) {
            if (resultCode == RESULT_OK) {
                // The captured face image goes to the server lookup in verifyPin.
                String faceImg = data.getStringExtra("faceImg");
                verifyPin(faceImg);
            } else {
                mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, "签名失败,用户取消操作"));
            }
        }
    }

    /**
     * Asks the server with type "3", the id number, face image and name, then combines the
     * returned "data" with the local pin1Enc and pinKey to rebuild the PIN. If the JSON cannot be
     * read, userPin keeps its previous value and is still passed to verifyPin.
     */
    private void verifyPin(String faceImg) {
        new Thread() {
            public void run() {
                JSONObject jsonObject = userInterface.queryUserEncPin("3",
                        sp.getString("idNum", ""), faceImg, sp.getString("name", ""));
                try {
                    // Any non-zero code stops here, with the server's "msg" as the failure text.
                    if (jsonObject.getInt("code") != 0) {
                        Message msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, jsonObject.getString("msg"));
                        mUIHandler.sendMessage(msg);
                        return;
                    }
                    Log.e("showCaActivity", "pinJson code:" + jsonObject.getInt("code"));
                    PinUtil pinUtil = new PinUtil();
                    userPin = pinUtil.pinDec(jsonObject.getString("data"),
                            pin1Enc, pinKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SoftCertControlPro mSoftCertControl = SoftCertControlPro.getInstance();
                Map<String, String> map = mSoftCertControl.verifyPin(getApplicationContext(),userPin);
                if ("0".equals(map.get("code"))) {
                    mUIHandler.sendEmptyMessage(MSG_CHECK_PIN_OK);
                } else {
                    Message msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, map.get("message"));
                    mUIHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Scans the app's external files directory and returns true on the first file whose name
     * contains "cert.dat", such as "user_cert.dat"; an empty directory gives false.
     */
    final boolean checkCA(){
        File file = this.getExternalFilesDir(null);
        Log.e(MctkCASign.class.getName(), "file:" + file.getAbsolutePath());
        File[] fileList = file.listFiles();
        Log.e(MyFragment.class.getName(), "len:" + fileList.length);
        if (fileList.length > 0) {
            for (int i = 0; i < fileList.length; i++) {
                Log.e(MyFragment.class.getName(), "fileName:" + fileList[i].getName());
                if (fileList[i].getName().contains("cert.dat")) {
                    return  true;
                }
            }
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_casign;
    }


}
