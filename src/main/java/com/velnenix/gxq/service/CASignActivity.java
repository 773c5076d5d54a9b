/*
 * Signs a waiting text with the SIM CA card after a PIN check, then posts the signed record to the
 * server. The steps run in order through messages: checkCAPin connects the card and shows the PIN
 * keyboard, a verified PIN starts simSignData on a background thread, its result starts
 * sendSignData, and the server reply is shown as a toast. After that reply the card is
 * disconnected when OMA is supported and the activity closes. simSignData computes the digest
 * itself from the exported public key, a fixed user ID and the text. onDestroy drops queued
 * messages and detaches the handler, so late posts from worker threads are not processed.
 */
package com.velnenix.gxq.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import cn.com.valrevia.SKFService.util.MobileUtil;
import cn.com.valrevia.kpikey.manager.SimCaManager;
import cn.com.valrevia.kpikey.manager.SimCaMngInterface;
import cn.hutool.core.util.HexUtil;

import com.blankj.utilcode.util.ToastUtils;
import com.dalroza.simeidlib.admin.SdkBuilder;
import com.dalroza.simeidlib.eID.ResponseResult;
import com.velnenix.guomi.SM2Utils;
import com.velnenix.guomi.Util;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.ca.service.CASimCardProvider;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证PIN后对待签名数据进行CA签名并提交
 */
public class CASignActivity extends BaseActivity {
    /**
     * What codes pair a step (0 PIN, 20 signing, 30 sending) with 0 for success or 1 for failure.
     */
    private static final int MSG_CHECK_PIN_OK = 0;
    private static final int MSG_CHECK_PIN_FAIL = 1;
    private static final int MSG_SIGN_OK = 20;
    private static final int MSG_SIGN_FAIL = 21;
    private static final int MSG_SEND_SIGN_RESULT_OK = 30;
    private static final int MSG_SEND_SIGN_RESULT_FAIL = 31;
    SharedPreferences sp;
    Handler mUIHandler = null;
    SdkBuilder.SaveKeyboardbuilder saveKeyboardbuilder;
    /**
     * Shared card manager from SIMManagerProvider, used by every card step and by each disconnect.
     */
    SimCaManager maneger;
    /**
     * Request JSON from the intent; simSignData reads waitSignData, bizCode, bizType and uuid from
     * it.
     */
    private String data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SIMManagerProvider provider = SIMManagerProvider.getInstance(getApplication());
        maneger = provider.getSimCAManager();
        data = getIntent().getStringExtra("data");
        sp = getSharedPreferences("admin", Context.MODE_PRIVATE);
        initializeHandler();
        checkCAPin();
    }

    @Override
    protected void onDestroy() {
        // Clears pending messages and detaches the activity, so worker threads that finish later
        // only reach the handler's default no-op handling.
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
            ((EventHandler) mUIHandler).curAT = null;
        }
        super.onDestroy();
    }

    /**
     * Forwards to processMsg while curAT is set; after onDestroy clears it, messages go to
     * Handler's default handleMessage, which does nothing.
     */
    private static class EventHandler extends Handler {
        private CASignActivity curAT;

        EventHandler(CASignActivity ima, Looper looper) {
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
     * Runs on the handler's looper and is the only place that moves the flow from one step to the
     * next.
     */
    private void processMsg(Message msg) {
        switch (msg.what) {
            /**验证PIN成功*******/
            case MSG_CHECK_PIN_OK:
                // BaseActivity's progress dialog stays up through signing and sending, and each
                // later failure or the final reply hides it.
                showProgressDlg("正在进行电子签名");
                simSignData(data);
                break;
            /**检查PIN失败*******/
            case MSG_CHECK_PIN_FAIL:
                ToastUtils.showShort((String) msg.obj);
                if (MobileUtil.isSupportOMA(CASignActivity.this)) {
                    maneger.simDisConnect();
                }
                finish();
                break;
            // Both failure codes hide the dialog before closing; the PIN failure above has nothing
            // to hide because the dialog appears only after the PIN is accepted.
            case MSG_SEND_SIGN_RESULT_FAIL:
            case MSG_SIGN_FAIL:
                hideProgressDlg();
                ToastUtils.showShort((String) msg.obj);
                if (MobileUtil.isSupportOMA(CASignActivity.this)) {
                    maneger.simDisConnect();
                }
                finish();
                break;
            case MSG_SIGN_OK:
                sendSignData((String) msg.obj);
                break;
            case MSG_SEND_SIGN_RESULT_OK:
                hideProgressDlg();
                try {
                    // Reports success only when the reply's code field is "0"; an unparsable reply
                    // shows the exception text instead. In every case the card is then
                    // disconnected when OMA is supported and the activity closes.
                    JSONObject obj = new JSONObject((String) msg.obj);
                    if ("0".equals(obj.getString("code"))) {
                        ToastUtils.showShort("CA签名成功");
                    } else {
                        ToastUtils.showShort("签名失败,请重新签名");
                    }
                } catch (JSONException e) {
                    ToastUtils.showShort(e.toString());
                }
                if (MobileUtil.isSupportOMA(CASignActivity.this)) {
                    maneger.simDisConnect();
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 签名
     */

    @SuppressLint("NewApi")
    private void simSignData(String data) {
        new Thread() {
            @Override
            public void run() {
                CASimCardProvider csp = new CASimCardProvider();
                try {
                    JSONObject jsonRequest = new JSONObject(data);
                    // A missing waitSignData, bizCode, bizType or uuid, or unparsable text, raises
                    // JSONException and ends as MSG_SIGN_FAIL.
                    String plainData = jsonRequest.getString("waitSignData");
                    ResponseResult ret;
                    ret = csp.exportSignPubKey(maneger);
                    // The key export must return code "00"; otherwise the result's data text
                    // becomes the failure message.
                    if ("00".equals(ret.getCode())) {
                        // At least 8 characters are needed because the first 8 are dropped before
                        // the key is split.
                        if (ret.getData() == null || ret.getData().length() < 8) {
                            Message message = mUIHandler.obtainMessage(MSG_SIGN_FAIL, "签名失败:导出公钥失败" + ret.getCode());
                            mUIHandler.sendMessage(message);
                            return;
                        }
                        // The rest is read as X followed by Y in hex, split at the midpoint: 128
                        // characters give 64 for each coordinate, and an odd length gives Y one
                        // character more.
                        String pubX = ret.getData().substring(8);
                        Log.e("CA_CERT", "pubKey:" + pubX);
                        BigInteger pubkeyX = new BigInteger(pubX.substring(0, pubX.length() / 2), 16);
                        BigInteger pubkeyY = new BigInteger(pubX.substring(pubX.length() / 2), 16);
                        // 默认用户ID
                        String userId = "31323334353637383132333435363738";
                        // The fixed user ID is converted from hex to bytes and passed with the
                        // text's UTF-8 bytes.
                        byte[] userIdBytes = Util.hexToByte(userId);
                        /**
                         * 由用户ID和SM2公钥计算 Z，再计算 E = SM3(Z || MSG)
                         */
                        String sm2hexmsg = SM2Utils.getZaMH(userIdBytes, plainData.getBytes(StandardCharsets.UTF_8), pubkeyX, pubkeyY);

                        // The digest comes back as a hex string and is decoded to bytes for the
                        // card; a code other than "00" fails with the result's data text.
                        ret = csp.signData(maneger, HexUtil.decodeHex(sm2hexmsg));
                        if ("00".equals(ret.getCode())) {
                            SimCaMngInterface.PackedInteger pLen = new SimCaMngInterface.PackedInteger();
                            StringBuilder strCertBase64 = new StringBuilder();
                            // Reads the "caCert" certificate; a return of 0 means success, and any
                            // other value is appended to the failure text.
                            Integer readResult = maneger.simReadCertInfo("caCert", true, strCertBase64, pLen);
                            if (readResult.intValue() == 0) {
                                JSONObject jsonResponse = new JSONObject();
                                JSONObject singnResult = new JSONObject();
                                // bizCode, bizType and uuid are copied as they are; get throws if
                                // any of them is missing, which ends in the catch below.
                                jsonResponse.put("bizCode", jsonRequest.get("bizCode"));
                                jsonResponse.put("bizType", jsonRequest.get("bizType"));
                                jsonResponse.put("uuid", jsonRequest.get("uuid"));
                                // Spaces, line feeds and carriage returns are removed from the
                                // certificate and the signature before they are stored.
                                singnResult.put("base64Cert", strCertBase64.toString()
                                        .replaceAll(" ", "")
                                        .replaceAll("\\n", "")
                                        .replaceAll("\\r", "")
                                        .trim());
                                singnResult.put("signData", ret.getData()
                                        .replaceAll(" ", "")
                                        .replaceAll("\\n", "")
                                        .replaceAll("\\r", "")
                                        .trim());
                                // The original text is sent Base64-encoded; with Base64.DEFAULT,
                                // long output includes line breaks, and this value is not stripped
                                // like the two above.
                                singnResult.put("waitSignData", Base64.encodeToString(plainData.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
                                jsonResponse.put("signResult", singnResult);
                                jsonResponse.put("code", "0");
                                jsonResponse.put("message", "success");
                                Message message = mUIHandler.obtainMessage(MSG_SIGN_OK, jsonResponse.toString());
                                mUIHandler.sendMessage(message);
                            } else {
                                Message message = mUIHandler.obtainMessage(MSG_SIGN_FAIL, "签名失败:读取证书失败" + readResult);
                                mUIHandler.sendMessage(message);
                            }
                        } else {
                            Message message = mUIHandler.obtainMessage(MSG_SIGN_FAIL, ret.getData());
                            mUIHandler.sendMessage(message);
                        }
                    } else {
                        Message message = mUIHandler.obtainMessage(MSG_SIGN_FAIL, ret.getData());
                        mUIHandler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    Message message = mUIHandler.obtainMessage(MSG_SIGN_FAIL, e.toString());
                    mUIHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Posts the record string unchanged and forwards ret.more either way; only the success branch
     * in processMsg parses it as JSON.
     */
    private void sendSignData(String data) {
        new Thread() {
            @Override
            public void run() {
                String url = "http://ca-server.example:9538/gxq-core/ca/biz/insertSignData";
                ResultParams ret = HttpRequest.sendPost(url, data);
                Message message = ret.isOK
                        ? mUIHandler.obtainMessage(MSG_SEND_SIGN_RESULT_OK, ret.more)
                        : mUIHandler.obtainMessage(MSG_SEND_SIGN_RESULT_FAIL, ret.more);
                mUIHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * 验证PIN
     */
    private void checkCAPin() {
        // Connects the card with the stored bleName and blePin, then builds the PIN keyboard,
        // whose callback verifies the entry and posts the outcome.
        new Thread() {
            @Override
            public void run() {
                CASimCardProvider csp = new CASimCardProvider();
                maneger.simConnectDevice(sp.getString("bleName", ""), sp.getString("blePin", ""));
                saveKeyboardbuilder = new SdkBuilder.SaveKeyboardbuilder(CASignActivity.this).SetChangeMode(0).SetAction(0, null).SetEncode(false).setText("请输入CA的密码").SetEncodeMode(1).SetLocalSave(false)
                        .OnResult(pwd -> {
                            // A null or empty entry is treated as the user cancelling and fails
                            // the check.
                            if (pwd != null && !"".equals(pwd)) {
                                ResponseResult result = csp.verifyPin(maneger, pwd);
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
                // The keyboard dialog is shown from the UI thread after the builder is ready.
                runOnUiThread(() -> saveKeyboardbuilder.Build().show(getSupportFragmentManager(),
                        "keyBoard"));
            }
        }.start();
    }

    /**
     * Returns the same signing layout resource that CACallbackSignActivity sets in its onCreate.
     */
    protected int getLayoutId() {
        return R.layout.activity_casign;
    }
}
