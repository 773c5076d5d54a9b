/*
 * Runs a SIM CA signing round trip for the JSON passed in the "data" intent extra. It connects the
 * card and asks for the PIN, exports the signing public key and sends it with the request to fetch
 * the hash to sign, then signs that hash on the card, reads the certificate and posts the signed
 * result back to the server. Each card or network step runs on its own background thread and
 * reports by posting a message whose what code names the step and its outcome. processMsg, on the
 * handler's looper, then starts the next step, so the steps happen strictly in that order. Any
 * failure, and also the final send, ends with a toast of the message text, a card disconnect when
 * OMA is supported, and finish.
 */
package com.velnenix.gxq.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import cn.com.valrevia.SKFService.util.MobileUtil;
import cn.com.valrevia.kpikey.manager.SimCaManager;
import cn.com.valrevia.kpikey.manager.SimCaMngInterface;
import cn.hutool.core.util.HexUtil;

import com.blankj.utilcode.util.ToastUtils;
import com.dalroza.simeidlib.admin.SdkBuilder;
import com.dalroza.simeidlib.eID.ResponseResult;
import com.velnenix.gxq.R;
import com.velnenix.gxq.ca.service.CASimCardProvider;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.LoadingViewManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CACallbackSignActivity extends AppCompatActivity {
    /**
     * Message what codes: the tens digit names the step (0 PIN check, 10 fetch of the data to
     * sign, 20 card signing, 30 sending the result) and the units digit is 0 for success and 1 for
     * failure.
     */
    private static final int MSG_CHECK_PIN_OK = 0;
    private static final int MSG_CHECK_PIN_FAIL = 1;
    private static final int MSG_SIGN_OK = 20;
    private static final int MSG_SIGN_FAIL = 21;
    private static final int MSG_SEND_SIGN_RESULT_OK = 30;
    private static final int MSG_SEND_SIGN_RESULT_FAIL = 31;
    /**
     * Opened on the "admin" preferences file; checkCAPin reads bleName and blePin from it, each
     * defaulting to an empty string.
     */
    SharedPreferences sp;
    /**
     * Every background thread and the PIN keyboard callback post their outcome through this
     * handler, so it must exist before checkCAPin starts its thread.
     */
    Handler mUIHandler = null;
    /**
     * Built on the PIN thread, then shown on the UI thread through runOnUiThread.
     */
    SdkBuilder.SaveKeyboardbuilder saveKeyboardbuilder;
    /**
     * Card manager from the shared SIMManagerProvider; this one instance is used to connect,
     * verify the PIN, export the key, sign, read the certificate and disconnect.
     */
    SimCaManager maneger;
    /**
     * Raw request JSON from the launching intent; getWaitSignData parses it and adds a pubKey
     * field before posting it.
     */
    private String data;
    /**
     * Codes for the fetch step, declared apart from the others but following the same
     * tens-and-units scheme.
     */
    private static final int MSG_REQUEST_SIGN_OK = 10;
    private static final int MSG_REQUEST_SIGN_FAIL = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SIMManagerProvider provider = SIMManagerProvider.getInstance(getApplication());
        maneger = provider.getSimCAManager();
        data = getIntent().getStringExtra("data");
        sp = getSharedPreferences("admin", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_casign);
        // initializeHandler has to run before checkCAPin, because the PIN thread and its callback
        // post to mUIHandler straight away.
        initializeHandler();
        //******************检查PIN****************///
        checkCAPin();
    }

    /**
     * Holds the activity in curAT and forwards each message to processMsg; if curAT were null,
     * messages would go to the default Handler behaviour instead.
     */
    private static class EventHandler extends Handler {
        private CACallbackSignActivity curAT;

        EventHandler(CACallbackSignActivity ima, Looper looper) {
            super(looper);
            curAT = ima;
        }

        public void handleMessage(Message msg) {
            if (curAT != null) {
                curAT.processMsg(msg);
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Binds the handler to the calling thread's looper, which in onCreate is the main looper. The
     * main-looper fallback only matters when it is called from a thread without a looper, and if
     * neither exists the handler stays null.
     */
    private void initializeHandler() {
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
     * The only place that moves the flow from one step to the next, so the what code of each
     * posted message decides what happens next; msg.obj is read as a String in every case that
     * uses it.
     */
    private void processMsg(Message msg) {
        switch (msg.what) {
            /**验证PIN成功*******/
            case MSG_CHECK_PIN_OK:
                // Shows the loading view, which the shared end case later dismisses, and starts
                // the fetch with the original request string.
                LoadingViewManager.with(this).setHintText("正在进行签名").build();
                getWaitSignData(data);
                break;
            /**检查PIN失败*******/
            case MSG_CHECK_PIN_FAIL:
                ToastUtils.showShort((String) msg.obj);
                // Closes without dismissing any loading view, since that view is only shown after
                // a successful PIN check.
                if (MobileUtil.isSupportOMA(CACallbackSignActivity.this)) {
                    maneger.simDisConnect();
                }
                finish();
                break;
            /**获取待签名数据请求成功*******/
            case MSG_REQUEST_SIGN_OK:
                // msg.obj is the server reply text, which simSignData parses as JSON.
                simSignData((String) msg.obj);
                break;
            /**获取待签名数据请求失败*******/
            case MSG_REQUEST_SIGN_FAIL:
                /**签名失败*******/
            case MSG_SIGN_FAIL:
                /**发回签名结果成功*******/
            case MSG_SEND_SIGN_RESULT_OK:
                /**发回签名结果失败*******/
            case MSG_SEND_SIGN_RESULT_FAIL:
                // Shared end for the three failures and the successful send: hides the loading
                // view, toasts msg.obj and closes, without setting an activity result.
                LoadingViewManager.dismiss(true);
                ToastUtils.showShort((String) msg.obj);
                if (MobileUtil.isSupportOMA(CACallbackSignActivity.this)) {
                    maneger.simDisConnect();
                }
                finish();
                break;
            /**签名成功，将结果返回给服务端******/
            case MSG_SIGN_OK:
                // msg.obj is the finished response JSON built in simSignData.
                sendSignData((String) msg.obj);
                break;
            default:
                break;
        }
    }

    /**
     * 获取待签名数据。
     */
    private void getWaitSignData(String data) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The request is parsed before any card call, so a malformed data string ends
                    // as MSG_REQUEST_SIGN_FAIL without touching the card.
                    JSONObject jsonRequest = new JSONObject(data);
                    CASimCardProvider simCardProvider = new CASimCardProvider();
                    ResponseResult result = simCardProvider.exportSignPubKey(maneger);
                    // The exported string must be at least 8 characters long, and its first 8 are
                    // dropped; for example, 136 characters leave 128 for pubKey. A null or shorter
                    // result fails with the result code appended to the message.
                    if (result.getData() == null || result.getData().length() < 8) {
                        Message message = mUIHandler.obtainMessage(MSG_REQUEST_SIGN_FAIL, "签名失败:导出公钥失败" + result.getCode());
                        mUIHandler.sendMessage(message);
                        return;
                    }
                    jsonRequest.put("pubKey", result.getData().substring(8));
                    String url = "http://ca-server.example:9538/gxq-core/ca/biz/getWaitSignData";
                    // On success re.more is handed on unchanged as the text that simSignData will
                    // parse; on failure it becomes the toast.
                    ResultParams re = HttpRequest.sendPost(url, jsonRequest.toString());
                    if (re.isOK) {
                        Message message = mUIHandler.obtainMessage(MSG_REQUEST_SIGN_OK, re.more);
                        mUIHandler.sendMessage(message);
                    } else {
                        Message message = mUIHandler.obtainMessage(MSG_REQUEST_SIGN_FAIL, re.more);
                        mUIHandler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    // A JSON error is reported through the same fetch-failure code as a failed
                    // request.
                    Message message = mUIHandler.obtainMessage(MSG_REQUEST_SIGN_FAIL, e.toString());
                    mUIHandler.sendMessage(message);
                    finish();
                }
            }
        }.start();
    }

    /**
     * 对待签名数据进行签名。
     */
    private void simSignData(String waitSignData) {
        // Signs whatever hash the server returned; the card never sees sourceData, which is only
        // echoed back in the reply.
        new Thread() {
            @Override
            public void run() {
                CASimCardProvider simCardProvider = new CASimCardProvider();
                try {
                    JSONObject jsonRequest = new JSONObject(waitSignData);
                    String signHash = jsonRequest.getString("signHash");
                    String sourceData = jsonRequest.getString("sourceData");
                    // signHash is a hex string decoded to bytes for the card. A result code of
                    // "00" means success; any other code sends the result's data text as the
                    // failure message.
                    ResponseResult res = simCardProvider.signData(maneger, HexUtil.decodeHex(signHash));
                    if ("00".equals(res.getCode())) {
                        SimCaMngInterface.PackedInteger pLen = new SimCaMngInterface.PackedInteger();
                        StringBuilder strCertBase64 = new StringBuilder();
                        // Reads the "caCert" certificate into strCertBase64; a return of 0 means
                        // success, and any other value is appended to the failure text.
                        Integer readResult = maneger.simReadCertInfo("caCert", true, strCertBase64, pLen);
                        if (readResult.intValue() == 0) {
                            // bizCode, bizType and id are copied from the server's JSON with get,
                            // which throws JSONException if any of them is missing, so a missing
                            // field also ends as a sign failure.
                            JSONObject jsonResponse = new JSONObject();
                            JSONObject signResult = new JSONObject();
                            signResult.put("signData", res.getData());
                            signResult.put("sourceData", sourceData);
                            jsonResponse.put("bizCode", jsonRequest.get("bizCode"));
                            jsonResponse.put("bizType", jsonRequest.get("bizType"));
                            jsonResponse.put("id", jsonRequest.get("id"));
                            signResult.put("base64Cert", strCertBase64.toString());
                            jsonResponse.put("signResult", signResult);
                            jsonResponse.put("code", "0");
                            jsonResponse.put("message", "success");
                            Message message = mUIHandler.obtainMessage(MSG_SIGN_OK, jsonResponse.toString());
                            mUIHandler.sendMessage(message);
                        } else {
                            Message message = mUIHandler.obtainMessage(MSG_SIGN_FAIL, "签名失败:读取证书失败" + readResult);
                            mUIHandler.sendMessage(message);
                        }
                    } else {
                        Message message = mUIHandler.obtainMessage(MSG_SIGN_FAIL, res.getData());
                        mUIHandler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    // Covers unparsable server text and a missing signHash, sourceData or business
                    // field.
                    Message message = mUIHandler.obtainMessage(MSG_SIGN_FAIL, e.toString());
                    mUIHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * 签名成功，将结果返回给服务端
     */

    private void sendSignData(String signData) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The response is parsed again before posting, so only text that parses as
                    // JSON is sent.
                    JSONObject jsonResponse = new JSONObject(signData);
                    String url = "http://ca-server.example:9538/gxq-core/ca/biz/sendSignResult";
                    ResultParams ret = HttpRequest.sendPost(url, jsonResponse.toString());
                    // Whether or not the post succeeds, ret.more becomes the toast text shown by
                    // processMsg's shared end case.
                    if (ret.isOK) {
                        Message message = mUIHandler.obtainMessage(MSG_SEND_SIGN_RESULT_OK, ret.more);
                        mUIHandler.sendMessage(message);
                    } else {
                        Message message = mUIHandler.obtainMessage(MSG_SEND_SIGN_RESULT_FAIL, ret.more);
                        mUIHandler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    Message message = mUIHandler.obtainMessage(MSG_SEND_SIGN_RESULT_FAIL, e.toString());
                    mUIHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * 检查PIN
     */
    private void checkCAPin() {
        // Connects the card first, then builds the PIN keyboard; its OnResult callback verifies
        // the entered value and posts either MSG_CHECK_PIN_OK or MSG_CHECK_PIN_FAIL.
        new Thread() {
            @Override
            public void run() {
                CASimCardProvider simCardProvider = new CASimCardProvider();
                // Uses the stored bleName and blePin, which are empty strings when nothing is
                // saved.
                maneger.simConnectDevice(sp.getString("bleName", ""), sp.getString("blePin", ""));
                saveKeyboardbuilder = new SdkBuilder.SaveKeyboardbuilder(CACallbackSignActivity.this).SetChangeMode(0).SetAction(0, null).SetEncode(false).setText("请输入CA的密码").SetEncodeMode(1).SetLocalSave(false)
                        .OnResult(pwd -> {
                            // A null or empty entry is treated as the user cancelling and fails
                            // the check.
                            if (pwd != null && !"".equals(pwd)) {
                                ResponseResult result = simCardProvider.verifyPin(maneger, pwd);
                                if ("00".equals(result.getCode())) {
                                    Message message = mUIHandler.obtainMessage(MSG_CHECK_PIN_OK, result.getData());
                                    mUIHandler.sendMessage(message);
                                } else {
                                    Message message = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, result.getData());
                                    mUIHandler.sendMessage(message);
                                }
                            } else {
                                Message message = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, "签名失败,用户取消操作");
                                mUIHandler.sendMessage(message);
                            }
                        });
                // The keyboard dialog must be shown from the UI thread, so it is posted there once
                // the builder is ready.
                runOnUiThread(() -> saveKeyboardbuilder.Build().show(getSupportFragmentManager(),
                        "keyBoard"));
            }


        }.start();
    }
}
