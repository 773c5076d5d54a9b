/*
 * Runs a SIM-card CA signing flow for the JSON string passed in the "data" extra and returns the
 * signature, the signed source and the certificate as Base64 result extras. onCreate starts
 * checkCAPin on a worker thread. That thread selects the CA, then gets the PIN in one of two ways:
 * the user types it on a secure keyboard, or a face capture leads to verifyPin, which fetches and
 * decrypts a stored PIN. Every worker thread reports back by posting what-coded messages to
 * EventHandler, which runs processMsg on the UI looper; a PIN-OK message starts simSignData on
 * another thread. The fields pin, pinKey and pin1Enc are written by one worker thread and read by
 * later steps, so the call order matters.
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

import cn.com.valrevia.SKFService.util.MobileUtil;
import cn.com.valrevia.kpikey.manager.SimCaManager;
import cn.com.valrevia.kpikey.manager.SimCaMngInterface;
import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.HexUtil;

import com.blankj.utilcode.util.ToastUtils;
import com.dalroza.simeidlib.admin.SdkBuilder;
import com.dalroza.simeidlib.eID.ResponseResult;
import com.velnenix.guomi.SM2Utils;
import com.velnenix.guomi.Util;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CollectFaceActivity;
import com.velnenix.gxq.ca.service.CASimCardProvider;
import com.velnenix.gxq.ca.util.PinUtil;
import com.velnenix.gxq.eid.interfac.UserImpl;
import com.velnenix.gxq.eid.interfac.UserInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.json.JSONException;
import org.json.JSONObject;

public class SimCASign extends BaseActivity {
    /**
     * Request code that onActivityResult uses to match the result of CollectFaceActivity.
     */
    private static final int REQ_FACE_VERIFY = 101;
    /**
     * OK and FAIL codes come in pairs; a FAIL message always carries a String in obj, which
     * processMsg shows as a toast before closing.
     */
    private static final int MSG_CHECK_PIN_OK = 0; // 检查密码
    private static final int MSG_CHECK_PIN_FAIL = 1; // 检查密码
    private static final int MSG_SIGN_OK = 20; //签名
    private static final int MSG_SIGN_FAIL = 21; //签名
    /**
     * Built in initializeHandler before any worker thread starts; every thread sends through it
     * without a null check.
     */
    Handler mUIHandler = null;
    SimCaManager manager;
    SIMManagerProvider provider;
    /**
     * Set only by the keyboard path after the card accepts the input; simSignData encrypts it when
     * no encrypted PIN is stored yet.
     */
    String pin;
    SharedPreferences sp;
    SharedPreferences sm4Sp;
    /**
     * Loaded from the "simeid_SM4" preferences in checkCAPin; verifyPin reads it and pin1Enc to
     * decrypt the server's PIN, so the face path relies on checkCAPin having loaded them.
     */
    String pinKey;
    String pin1Enc;
    /**
     * Set by checkCA when CA selection fails; checkCAPin stops on it because the failure message
     * has already been posted.
     */
    private boolean caFailed;
    /**
     * JSON text expected to hold a "waitSignData" string; it is parsed only in simSignData, where
     * a JSONException becomes a sign failure.
     */
    private String data;
    UserInterface userInterface;
    SdkBuilder.SaveKeyboardbuilder saveKeyboardbuilder;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_casign;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provider = SIMManagerProvider.getInstance(getApplication());
        manager = provider.getSimCAManager();
        //认证通过后待签名内容
        data = getIntent().getStringExtra("data");
        sp = getSharedPreferences("admin", MODE_PRIVATE);
        sm4Sp = getSharedPreferences("simeid_SM4", MODE_PRIVATE);
        userInterface = new UserImpl(getBaseContext());
        // 设置Handler
        initializeHandler();
        checkCAPin();
    }

    private void initializeHandler() {
        // onCreate runs on the main thread, so myLooper normally returns the main looper and
        // messages are handled on the UI thread.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            mUIHandler = new EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                mUIHandler = new EventHandler(this, looper);
            } else {
                mUIHandler = null;
            }
        }
    }

    /**
     * Runs on the handler's looper. FAIL cases end the activity without setting a result, while
     * MSG_SIGN_OK sets RESULT_OK.
     */
    private void processMsg(Message msg) {
        switch (msg.what) {
            case MSG_CHECK_PIN_OK:
                showProgressDlg("正在进行签名");
                simSignData(data);
                break;
            case MSG_CHECK_PIN_FAIL:
                ToastUtils.showShort((String) msg.obj);
                // The SIM connection is released only when MobileUtil reports OMA support; the
                // same check guards each disconnect below.
                if (MobileUtil.isSupportOMA(SimCASign.this)) {
                    manager.simDisConnect();
                }
                finish();
                break;
            case MSG_SIGN_OK:
                hideProgressDlg();
                if (MobileUtil.isSupportOMA(SimCASign.this)) {
                    manager.simDisConnect();
                }
                Intent intent = new Intent();
                try {
                    // The JSON comes from simSignData. If parsing fails it is only logged, so the
                    // caller still gets RESULT_OK with whatever extras were added before the
                    // failure.
                    JSONObject json = new JSONObject((String) msg.obj);
                    intent.putExtra("signBase64Data", json.getString("signBase64Data"));
                    intent.putExtra("sourceBase64", json.getString("sourceBase64"));
                    intent.putExtra("certBase64", json.getString("certBase64"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("CASign ", e.toString());
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
            case MSG_SIGN_FAIL:
                hideProgressDlg();
                if (MobileUtil.isSupportOMA(SimCASign.this)) {
                    manager.simDisConnect();
                }
                ToastUtils.showShort((String) msg.obj);
                finish();
                break;
            default:
                break;
        }
    }

    @SuppressLint("NewApi")
    private void simSignData(final String data) {

        // Card, network and crypto calls block, so signing runs off the UI thread and reports only
        // through mUIHandler.
        new Thread() {
            public void run() {
                CASimCardProvider provider = new CASimCardProvider();
                try {
                    pinKey = sm4Sp.getString("pinKey", "");
                    pin1Enc = sm4Sp.getString("pin1Enc", "");
                    // First run after keyboard entry: the typed PIN is encrypted. pinKey and
                    // pin1Enc are stored locally, and pin0Enc is sent to the server with type "2".
                    // If the server update fails, the local pieces are removed, so checkCAPin asks
                    // for the PIN on the keyboard again next time.
                    if (pin1Enc.isEmpty() || pinKey.isEmpty()) {
                        com.alibaba.fastjson.JSONObject jsonObject = new PinUtil().pinEnc(pin);
                        SharedPreferences.Editor edit = sm4Sp.edit();
                        edit.putString("pinKey", jsonObject.getString("pinKey"));
                        edit.putString("pin1Enc", jsonObject.getString("pin1Enc"));
                        edit.commit();
                        if (!userInterface.updateEncPin("2", sp.getString("idNum", ""), jsonObject.getString("pin0Enc"))) {
                            sm4Sp.edit().remove("pinKey").remove("pin1Enc").commit();
                        }
                    }
                    JSONObject jsonData = new JSONObject(data);

                    // CASimCardProvider reports success as "00", unlike selectCA in checkCA, which
                    // uses "0".
                    ResponseResult responseResult = provider.exportSignPubKey(manager);
                    if ("00".equals(responseResult.getCode())) {
                        if (responseResult.getData() == null || responseResult.getData().length() < 8) {
                            Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, "签名失败:导出公钥失败" + responseResult.getCode());
                            mUIHandler.sendMessage(msg);
                            return;
                        }
                        // The first 8 hex characters are skipped and the rest is split in half
                        // into X and Y. For example, 8 + 128 characters give X from the first 64
                        // and Y from the last 64, each 32 bytes.
                        String pubKey = responseResult.getData().substring(8);
                        Log.e("CA_CERT", "pubKey:" + pubKey);
                        BigInteger pubX = new BigInteger(pubKey.substring(0, pubKey.length() / 2), 16);
                        BigInteger pubY = new BigInteger(pubKey.substring(pubKey.length() / 2), 16);
                        String zaMH;
                        try {
                            // The fixed hex constant, the UTF-8 bytes of waitSignData and the
                            // public point go into getZaMH. Its hex result is decoded into the
                            // bytes the card signs, so the card signs the digest rather than the
                            // raw text.
                            zaMH = SM2Utils.getZaMH(Util.hexToByte("31323334353637383132333435363738"), jsonData.getString("waitSignData").getBytes("UTF-8"), pubX, pubY);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            zaMH = null;
                        }
                        // The card returns the raw signature as Base64, which encodeSM2SignToDER
                        // decodes.
                        ResponseResult responseResult1 = provider.signData(manager, HexUtil.decodeHex(zaMH));
                        if ("00".equals(responseResult1.getCode())) {
                            SimCaMngInterface.PackedInteger intRet = new SimCaMngInterface.PackedInteger();
                            StringBuilder certBuf = new StringBuilder();
                            // Reads the "caCert" certificate into certBuf; a return of 0 means
                            // success, and any other value is shown in the failure message.
                            Integer integer = manager.simReadCertInfo("caCert", true, certBuf, intRet);
                            Log.e(SimCASign.class.getName(), "cert:" + certBuf.toString());
                            Log.e(SimCASign.class.getName(), "readCertInfoRet:" + integer);
                            if (integer == 0) {
                                JSONObject respJson = new JSONObject();
                                // Spaces and CR/LF are stripped so each Base64 value is a single
                                // unbroken line.
                                respJson.put("certBase64", certBuf.toString().replaceAll(" ", "").replaceAll("\\n", "").replaceAll("\\r", "").trim());
                                respJson.put("signBase64Data", encodeSM2SignToDER(responseResult1.getData()).replaceAll(" ", "").replaceAll("\\n", "").replaceAll("\\r", "").trim());
                                Log.e(SimCASign.class.getName(), "signData:" + encodeSM2SignToDER(responseResult1.getData()));
                                // The source is returned as Base64 of the waitSignData text that
                                // was hashed above.
                                respJson.put("sourceBase64", Base64.encode(jsonData.getString("waitSignData")));
                                Message msg = mUIHandler.obtainMessage(MSG_SIGN_OK, respJson.toString());
                                mUIHandler.sendMessage(msg);
                            } else {
                                Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, "签名失败:读取证书失败" + integer);
                                mUIHandler.sendMessage(msg);
                            }
                        } else {
                            Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, responseResult1.getData());
                            mUIHandler.sendMessage(msg);
                        }
                    } else {
                        Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, responseResult.getData());
                        mUIHandler.sendMessage(msg);
                    }
                } catch (JSONException | IOException e) {
                    Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, e.toString());
                    mUIHandler.sendMessage(msg);
                }

            }
        }.start();
    }


    private void checkCAPin() {
        // 开启线程进行pin验证
        new Thread() {
            public void run() {
                checkCA();
                // checkCA has already posted MSG_CHECK_PIN_FAIL, so returning here avoids a second
                // message.
                if (caFailed) {
                    return;
                }
                manager.simConnectDevice(sp.getString("bleName", ""), sp.getString("blePin", ""));
                pinKey = sm4Sp.getString("pinKey", "");
                pin1Enc = sm4Sp.getString("pin1Enc", "");
                String idNum = sp.getString("idNum", "");
                CASimCardProvider provider = new CASimCardProvider();
                // The keyboard is used when any of the encrypted PIN, its key or the ID number is
                // missing; only when all three exist does face verification take over.
                if (pin1Enc.isEmpty() || pinKey.isEmpty() || idNum.isEmpty()) {
                    // The callback checks the typed PIN on the card before it is kept in pin; null
                    // or empty input counts as a user cancel.
                    saveKeyboardbuilder = new SdkBuilder.SaveKeyboardbuilder(SimCASign.this).SetChangeMode(0).SetAction(0, null).SetEncode(false).setText("请输入CA的密码").SetEncodeMode(1).SetLocalSave(false).OnResult(input -> {
                        Message msg;
                        if (input != null && !"".equals(input)) {
                            ResponseResult responseResult = provider.verifyPin(manager, input);
                            if ("00".equals(responseResult.getCode())) {
                                pin = input;
                                msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_OK, responseResult.getData());
                            } else {
                                msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, responseResult.getData());
                            }
                        } else {
                            msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL,
                                    "签名失败,用户取消操作");
                        }
                        mUIHandler.sendMessage(msg);
                    });
                    // The builder is made on the worker thread, but the dialog must be shown on
                    // the UI thread.
                    runOnUiThread(() -> saveKeyboardbuilder.Build().show(getSupportFragmentManager(),
                            "keyBoard"));
                } else {
                    // On success, onActivityResult receives the captured face and passes it to
                    // verifyPin.
                    Intent intent = new Intent(SimCASign.this, CollectFaceActivity.class);
                    startActivityForResult(intent, REQ_FACE_VERIFY);
                }
            }
        }.

                start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful face capture continues to PIN verification; any other ends as a cancel.
        if (requestCode == REQ_FACE_VERIFY && resultCode == RESULT_OK) {
            // The "faceImg" string is passed unchanged to the server query in verifyPin.
            String faceImg = data.getStringExtra("faceImg");
            verifyPin(faceImg);
        } else if (requestCode == REQ_FACE_VERIFY) {
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, "签名失败,用户取消操作"));
        }
    }

    /**
     * Sends the type "2" query with the ID number, face image and name. A code of 0 means the
     * returned data is decrypted with pin1Enc and pinKey into the plaintext PIN, which is then
     * checked on the card; any other code fails with the server's "msg".
     */
    private void verifyPin(final String faceImg) {
        new Thread() {
            public void run() {
                CASimCardProvider provider = new CASimCardProvider();
                JSONObject pinJson = userInterface.queryUserEncPin("2", sp.getString("idNum", ""), faceImg, sp.getString("name", ""));
                String pin1Str = null;
                try {
                    if (pinJson.getInt("code") == 0) {
                        Log.e("showCaActivity", "pinJson code:" + pinJson.getInt("code"));
                        PinUtil pinUtil = new PinUtil();
                        String pin = pinUtil.pinDec(pinJson.getString("data"), pin1Enc, pinKey);
                        pin1Str = pin;
                    } else {
                        Message msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, pinJson.getString("msg"));
                        mUIHandler.sendMessage(msg);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Message msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, e.toString());
                    mUIHandler.sendMessage(msg);
                    return;
                }

                // Reached only after successful decryption; both outcomes go to processMsg, where
                // OK starts signing.
                ResponseResult responseResult = provider.verifyPin(manager, pin1Str);
                Message msg;
                if ("00".equals(responseResult.getCode())) {
                    msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_OK, responseResult.getData());
                } else {
                    msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, responseResult.getData());
                }
                mUIHandler.sendMessage(msg);
            }
        }.
                start();
    }

    /**
     * Connects to the device named in the "bleName"/"blePin" preferences and selects the CA. Any
     * code other than "0" sets caFailed and posts a failure with a hint to check that a CA has
     * been applied for.
     */
    final void checkCA() {
        manager.simConnectDevice(sp.getString("bleName", ""), sp.getString("blePin", ""));
        ResponseResult responseResult = provider.selectCA();
        Log.e("CALogin", "responseResult:" + responseResult.getCode() + "," + responseResult.getData());
        if (!"0".equals(responseResult.getCode())) {
            caFailed = true;
            Message msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, responseResult.getData() + ",请检查是否申领CA");
            mUIHandler.sendMessage(msg);
            return;
        }
    }

    /**
     * Static handler that forwards to processMsg through curAT. curAT is set only in the
     * constructor, so the fallback to super runs only if a null activity was passed in.
     */
    private static class EventHandler extends Handler {
        private SimCASign curAT;

        EventHandler(SimCASign activityInstance,
                     Looper looper) {
            super(looper);
            curAT = activityInstance;
        }

        @Override
        public void handleMessage(Message msg) {
            if (curAT != null) {
                curAT.processMsg(msg);
            } else {
                super.handleMessage(msg);
            }
        }
    }


    /**
     * Expects Base64 of at least 64 bytes: bytes 0–31 and 32–63 become two unsigned integers,
     * DER-encoded as a SEQUENCE of two INTEGERs and returned as Base64. The sign-magnitude
     * constructor keeps a high first byte positive. For example, a leading 0x80 becomes a 33-byte
     * INTEGER with a 00 prefix.
     */
    private String encodeSM2SignToDER(String signBase64Data) throws IOException {
        byte[] data = Base64.decode(signBase64Data);
        BigInteger first = new BigInteger(1, extractBytes(data, 0, 32));
        BigInteger second = new BigInteger(1, extractBytes(data, 32, 32));
        ASN1EncodableVector sequenceEncodable = new ASN1EncodableVector();
        ASN1Integer firstEncode = new ASN1Integer(first);
        sequenceEncodable.add(firstEncode);
        ASN1Integer secondEncode = new ASN1Integer(second);
        sequenceEncodable.add(secondEncode);
        DERSequence derSequence = new DERSequence(sequenceEncodable);
        return Base64.encode(derSequence.getEncoded("DER"));
    }

    /**
     * Copies length bytes starting at offset j; System.arraycopy throws IndexOutOfBoundsException
     * if data holds fewer than j + length bytes.
     */
    private byte[] extractBytes(byte[] data, int j, int length) {
        byte[] res = new byte[length];
        System.arraycopy(data, j, res, 0, res.length);
        return res;
    }
}
