/*
 * Runs the on-card certificate enrollment as a chain of background steps: login to the TSM, applet
 * download, SIM format, then certificate application and activation. Each step runs on a fresh
 * HandlerThread whose callback does blocking card and network work and then posts a result code to
 * mUIHandler. processMsg on the main thread reads that code and either starts the next step or
 * shows a toast and finishes. Steps share state through fields: seid is set at login, and pin is
 * set during formatting and reused when applying. The card channel is dropped between steps so the
 * next thread can reconnect.
 */
package com.velnenix.gxq.ca.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.valrevia.SKFService.util.MobileUtil;
import cn.com.valrevia.kpikey.manager.SimCaManager;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import com.alibaba.fastjson.JSONObject;
import com.dalroza.simeidlib.eID.ResponseResult;
import com.velnenix.guomi.Util;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.ca.bean.ExecAPDUsRequestBean;
import com.velnenix.gxq.ca.bean.LoginBean;
import com.velnenix.gxq.ca.common.StringUtil;
import com.velnenix.gxq.ca.dom4j.Dom4jXml;
import com.velnenix.gxq.ca.nodebean.CardPOR;
import com.velnenix.gxq.ca.nodebean.Command;
import com.velnenix.gxq.ca.nodebean.CommandList;
import com.velnenix.gxq.ca.service.CASimCardProvider;
import com.velnenix.gxq.ca.tsm.TSM;
import com.velnenix.gxq.ca.util.MyMD5;
import com.velnenix.gxq.ca.util.PhoneInfo;
import com.velnenix.gxq.ca.util.PinUtil;
import com.velnenix.gxq.eid.interfac.UserImpl;
import com.velnenix.gxq.eid.interfac.UserInterface;
import com.velnenix.gxq.service.SIMManagerProvider;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;

public class MainActivity extends BaseActivity {
    private static final String TAG = "CA-info";
    /**
     * Endpoint passed to caSimCardProvider for both the admin-PIN request and the certificate
     * application.
     */
    private static final String REQ_URL = "http://ca-service.example:9538/gxq-core/ca";
    private static final String KEY_TYPE = "key_type";
    private static final String KEY_NAME = "key_name";
    private static final String KEY_ID_NUM = "key_id_num";
    private static final String KEY_DATA = "key_data";
    private static final String KEY_ORG_NAME = "key_org_name";
    private static final String KEY_ORG_CODE = "key_org_code";
    private static final String KEY_APPLY_CODE = "key_apply_code";
    private static final String KEY_BIZ_CODE = "key_biz_code";
    /**
     * Posted when the certificate service answers with code "12"; its message text comes from the
     * service response.
     */
    private static final int MSG_APPLY_CODE_INVALID = 16;
    private CASimCardProvider caSimCardProvider;
    private TextView ca_download_tv, ca_applet_tv;
    private ProgressBar ca_download_pb, ca_applet_pb;
    ImageView ca_download_iv, ca_applet_iv;
    private PhoneInfo phoneInfo;
    private SIMManagerProvider provider;
    private UserInterface userInterface;
    private String phone;
    private TSM tsm = new TSM();
    /**
     * Certificate kind from the launching intent; 2 selects the organisation subject and the
     * legal-person application path, any other value the personal one.
     */
    private int mType;
    /**
     * mUIHandler delivers step results to processMsg on the main thread; mBKHandler feeds the
     * current background step and is replaced each time a new step starts.
     */
    private Handler mUIHandler = null;
    private Handler mBKHandler = null;
    /**
     * Only the most recent step thread is held here; each start method quits the previous one
     * before replacing it.
     */
    private HandlerThread handlerThread = null;
    private String cplc;
    private String name, idCard, faceImage, pin0Enc;
    /**
     * pin is filled only by SimFormatCallback and then read by both apply callbacks, so applying
     * must follow a format run in the same activity instance.
     */
    private String mOrgName, mOrgCode, mApplyCode, mBizCode, seid, pin, subject;
    /**
     * Allows exactly one automatic format retry; processMsg sets it on the first 3004 failure.
     */
    boolean hasFormat = false;
    /**
     * sp ("admin") holds user, device and Bluetooth values plus the final openCa flag; SDKsp
     * ("simeid_SM4") holds the SM4 key, the encrypted PIN and the PIN-encryption results.
     */
    SharedPreferences sp, SDKsp;
    SharedPreferences.Editor editor;
    private SimCaManager manager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        caSimCardProvider = new CASimCardProvider();
        phoneInfo = new PhoneInfo(this);
        provider = SIMManagerProvider.getInstance(getApplication());
        manager = provider.getSimCAManager();
        userInterface = new UserImpl(this);
        initView();
        // set up handler
        initializeHandler();

        // Login is the first step; its result message drives every later step through processMsg.
        startLoginThread();
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets already queued messages finish before the looper stops, so an in-flight
        // step is not cut short mid-message.
        if (handlerThread != null) handlerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Expects the launching intent to carry a KEY_DATA bundle; the name, ID number, organisation
     * and apply/biz codes all come from it.
     */
    void initView() {
        ((TextView) findViewById(R.id.title_text)).setText("CA申领");
        MainActivity activity = this;
        ((LinearLayout) findViewById(R.id.prat_level)).setOnClickListener(view->{
            Intent intent = new Intent(activity, com.velnenix.gxq.MainActivity.class);
            activity.startActivity(intent);
            activity.finish();
        });
        SDKsp = getSharedPreferences("simeid_SM4", 0);
        sp = this.getSharedPreferences("admin", 0);
        editor = sp.edit();
        cplc = sp.getString("cplc", "");
        phone = sp.getString("phone", "");
        ca_download_tv = findViewById(R.id.ca_download_tv);
        ca_download_pb = findViewById(R.id.ca_download_pb);
        ca_download_iv = findViewById(R.id.ca_download_iv);
        ca_applet_tv = findViewById(R.id.ca_applet_tv);
        ca_applet_pb = findViewById(R.id.ca_applet_pb);
        ca_applet_iv = findViewById(R.id.ca_applet_iv);
        mType = this.getIntent().getIntExtra(KEY_TYPE, 0);
        Bundle bundle = this.getIntent().getBundleExtra(KEY_DATA);
        this.name = bundle.getString(KEY_NAME);
        this.idCard = bundle.getString(KEY_ID_NUM);
        mOrgName = bundle.getString(KEY_ORG_NAME);
        mOrgCode = bundle.getString(KEY_ORG_CODE);
        mApplyCode = bundle.getString(KEY_APPLY_CODE);
        mBizCode = bundle.getString(KEY_BIZ_CODE);
        this.faceImage = sp.getString("faceImage", "");
        // Builds the certificate DN; for example a name "Li" with ID "123" and type 1 gives
        // "CN=Li-123,OU=Personal,..." while type 2 puts the organisation code in the first OU.
        if (mType == 2) {
            this.subject = "CN=" + this.name + "-" + this.idCard + ",OU=" + mOrgCode + ",OU=GXQ,O=ExampleCA,ST=JiangXi,C=CN";
        } else {
            this.subject = "CN=" + this.name + "-" + this.idCard + ",OU=Personal,OU=GXQ,O=ExampleCA,ST=JiangXi,C=CN";
        }
    }


    /**
     * flag 2 shows only the progress bar, flag 3 shows only the icon; any other flag leaves all
     * three views unchanged.
     */
    private void changeState(TextView valTv, ProgressBar valPb, ImageView valIv, int flag) {
        if (flag == 2) {
            valTv.setVisibility(View.GONE);
            valPb.setVisibility(View.VISIBLE);
            valIv.setVisibility(View.GONE);
        } else if (flag == 3) {
            valTv.setVisibility(View.GONE);
            valPb.setVisibility(View.GONE);
            valIv.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Called from onCreate on the main thread, so Looper.myLooper() is the main looper and the
     * first branch is the one taken there.
     */
    private void initializeHandler() {
        Looper tLooper = Looper.myLooper();
        if (tLooper != null) {
            mUIHandler = new EventHandler(this, tLooper);
            return;
        }
        tLooper = Looper.getMainLooper();
        if (tLooper != null) {
            mUIHandler = new EventHandler(this, tLooper);
            return;
        }
        mUIHandler = null;
    }

    /**
     * Result codes: 1002/1003 login, 2002/2003 download, 3001/3004 format, 4002/4003/4004 apply,
     * 99 and MSG_APPLY_CODE_INVALID carry a message text. Codes 1002, 2002 and 3001 start the next
     * step; any unmatched code shows msg.obj and finishes.
     */
    private void processMsg(Message msg) {
        switch (msg.what) {
            case 1003:
                showToast("登录失败，请重新开始");
                finish();
                break;
            case 1002:
                changeState(ca_download_tv, ca_download_pb, ca_download_iv, 2);
                startDownloadThead();
                break;
            case 99:
                // On OMA-capable devices the card channel is closed before leaving or moving on,
                // so the next step's thread opens its own connection.
                if (MobileUtil.isSupportOMA(this)) {
                    manager.simDisConnect();
                }
                showToast((String) msg.obj);
                finish();
                break;
            case 3010:
                showToast("蓝牙连接失败");
                break;
            case 2002:
                showToast("CA应用下载成功");
                if (MobileUtil.isSupportOMA(this)) {
                    manager.simDisConnect();
                }
                changeState(ca_download_tv, ca_download_pb, ca_download_iv, 3);
                changeState(ca_applet_tv, ca_applet_pb, ca_applet_iv, 2);
                startSimFormatThread();
                break;
            case 2003:
                showToast("下载失败");
                if (MobileUtil.isSupportOMA(this)) {
                    manager.simDisConnect();
                }
                finish();
                break;
            case 3001:
                if (MobileUtil.isSupportOMA(this)) {
                    manager.simDisConnect();
                }
                if (mType == 2) {
                    startLegalApplyCaThread();
                } else {
                    startApplyCaThread();
                }
                break;
            case 3004:
                if (MobileUtil.isSupportOMA(this)) {
                    manager.simDisConnect();
                }
                // First format failure re-runs the format step once; a second failure ends the
                // activity.
                if (!hasFormat) {
                    showToast("格式化失败，重新格式化");
                    hasFormat = true;
                    startSimFormatThread();
                } else {
                    showToast("格式化失败");
                    finish();
                }
                break;
            case 4002:
                if (MobileUtil.isSupportOMA(this)) {
                    manager.simDisConnect();
                }
                startActivity(new Intent(this, OpenCaSuccessActivity.class));
                finish();
                break;
            case 4004:
                if (MobileUtil.isSupportOMA(this)) {
                    manager.simDisConnect();
                }
                showToast((String) msg.obj);
                finish();
                break;
            case 4003:
                if (MobileUtil.isSupportOMA(this)) {
                    manager.simDisConnect();
                }
                showToast("PIN码校验失败");
                finish();
                break;
            case MSG_APPLY_CODE_INVALID:
                showToast((String) msg.obj);
                finish();
                break;
            default:
                showToast((String) msg.obj);
                finish();
                break;
        }
    }


    /**
     * Unlike the later steps this does not quit an older thread, since no step has run yet. The
     * 1001 message only triggers the callback; its code is not read.
     */
    private void startLoginThread() {
        handlerThread = new HandlerThread("LoginThread");
        handlerThread.start();
        Handler handler1 = new Handler(handlerThread.getLooper(), new LoginCallback());
        this.mBKHandler = handler1;
        mBKHandler.sendEmptyMessage(1001);
    }

    private void startDownloadThead() {
        if (handlerThread != null) handlerThread.quitSafely();
        handlerThread = new HandlerThread("DownloadThread");
        handlerThread.start();
        mBKHandler = new Handler(handlerThread.getLooper(), new DownloadCallback());
        mBKHandler.sendEmptyMessage(1001);
    }

    void startSimFormatThread() {

        if (handlerThread != null) handlerThread.quitSafely();
        handlerThread = new HandlerThread("SimFormatThread");
        handlerThread.start();
        mBKHandler = new Handler(handlerThread.getLooper(), new SimFormatCallback());
        mBKHandler.sendEmptyMessage(1001);
    }

    void startApplyCaThread() {
        if (handlerThread != null) handlerThread.quitSafely();
        handlerThread = new HandlerThread("ApplyCaThread");
        handlerThread.start();
        mBKHandler = new Handler(handlerThread.getLooper(), new ApplyCaCallback());
        mBKHandler.sendEmptyMessage(1001);
    }

    void startLegalApplyCaThread() {
        if (handlerThread != null) handlerThread.quitSafely();
        handlerThread = new HandlerThread("LegalApplyCaThread");
        handlerThread.start();
        mBKHandler = new Handler(handlerThread.getLooper(), new LegalApplyCaCallback());
        mBKHandler.sendEmptyMessage(1001);
    }

    /**
     * Static so the handler class does not hold an implicit outer reference; the activity is
     * passed in and set only by the constructor.
     */
    private static class EventHandler extends Handler {
        private MainActivity curAT;

        EventHandler(MainActivity instance, Looper tLoop) {
            super(tLoop);
            curAT = instance;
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
     * Runs on the login thread. simConnect is always evaluated first, but an OMA-capable device
     * proceeds to login even if that connect fails.
     */
    class LoginCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            boolean loginSuccess = false;
            if (manager.simConnect(sp.getString("bleName", ""), sp.getString("blePin", "")) == 0 || MobileUtil.isSupportOMA(MainActivity.this)) {
                seid = getSEID();
                loginSuccess = login(seid);
            } else {
                mUIHandler.sendEmptyMessage(1003);
                // The return value only decides whether Handler.handleMessage also runs, which
                // does nothing for a plain Handler, so true and false act the same here.
                return false;
            }
            if (loginSuccess) {
                mUIHandler.sendEmptyMessage(1002);
                return true;
            } else {
                mUIHandler.sendEmptyMessage(1003);
                return false;
            }
        }
    }

    class DownloadCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // A selectCA code of "0" is treated as the applet already being present, so the
            // download is skipped and the flow goes straight to formatting.
            if ("0".equals(provider.selectCA().getCode())) {
                mUIHandler.sendEmptyMessage(2002);
                return true;
            } else {
                boolean downloadSuccess = downloadApplet();
                if (downloadSuccess) {
                    mUIHandler.sendEmptyMessage(2002);
                    return true;
                } else {
                    mUIHandler.sendEmptyMessage(2003);
                    return false;
                }
            }
        }
    }

    /**
     * Asks the service for an admin PIN using the holder's identity and face image, then formats
     * the card with it and the user PIN.
     */
    class SimFormatCallback implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            Map<String, String> text = new HashMap<>();
            text.put("name", name);
            text.put("useridcardnum", idCard);
            text.put("subject", subject);
            text.put("base64Image", faceImage);
            JSONObject loadResJson = caSimCardProvider.loadAdminPin(text, REQ_URL, mType);
            if (loadResJson == null) {
                // A null reply and a reply lacking "adminPin" both end the flow through code 99,
                // the latter showing the raw JSON.
                Message message = mUIHandler.obtainMessage(99, "请求失败");
                mUIHandler.sendMessage(message);
                return false;
            } else {
                if (!loadResJson.containsKey("adminPin")) {
                    Message message = mUIHandler.obtainMessage(99, loadResJson.toString());
                    mUIHandler.sendMessage(message);
                    return false;
                }
                String secretKey = SDKsp.getString("SM4secretKey", "");
                String encrData = SDKsp.getString("SM4encryptData", "");
                // The user PIN is stored SM4-encrypted in SDKsp; decryption uses the hex key
                // stored beside it, and the decrypted bytes are hex-encoded into the pin field.
                SymmetricCrypto sm4 = SmUtil.sm4(Util.hexStringToBytes(secretKey));
                pin = Util.byteToHex(sm4.decrypt(encrData));
                // Bluetooth name and pairing PIN come from sp; the admin PIN and user PIN are each
                // paired with the value 5 in this call. A zero return means success (3001),
                // anything else is 3004.
                Integer ret = manager.simFormat(sp.getString("bleName", ""), sp.getString("blePin", ""), "caCert", loadResJson.getString("adminPin"), 5, pin, 5);
                if (ret == 0) {
                    Log.e(TAG, "格式化成功");
                    mUIHandler.sendEmptyMessage(3001);
                } else {
                    Log.e(TAG, "格式化失败ret:" + ret);
                    mUIHandler.sendEmptyMessage(3004);
                }
            }
            return false;
        }
    }

    /**
     * Personal certificate path. If simConnectDevice is non-zero, result stays null and the flow
     * ends with "apply cert failed" (4004).
     */
    class ApplyCaCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Map<String, String> text = new HashMap<>();
            text.put("applyCode", mApplyCode);
            text.put("bizCode", mBizCode);
            text.put("username", name);
            text.put("useridcardnum", idCard);
            text.put("phone", sp.getString("phone", ""));
            text.put("subject", subject);
            text.put("photoImage", faceImage);
            ResponseResult result = null;
            if (manager.simConnectDevice(sp.getString("bleName", ""), sp.getString("blePin", "")) == 0) {
                // The PIN decrypted during formatting must verify on the card (code "00") before
                // any certificate request is sent.
                if (!"00".equals(caSimCardProvider.verifyPin(manager, pin).getCode())) {
                    mUIHandler.sendEmptyMessage(4003);
                    return false;
                }
                // pinKey and pin1Enc are persisted in SDKsp; pin0Enc is kept in the field and
                // passed to openSimCa below.
                JSONObject pinEnc = (new PinUtil()).pinEnc(MainActivity.this.pin);
                SharedPreferences.Editor edit = SDKsp.edit();
                edit.putString("pinKey", pinEnc.getString("pinKey"));
                edit.putString("pin1Enc", pinEnc.getString("pin1Enc"));
                pin0Enc = pinEnc.getString("pin0Enc");
                // commit writes synchronously, so the values are on disk before the certificate
                // request starts.
                edit.commit();
                result = caSimCardProvider.applyOrUpdateCert(manager, text, REQ_URL, mType);
            }
            if (result != null) {
                // Code "00" means the certificate was issued. Activation then uses userId, phone
                // and seid read from sp (not the seid field set at login) with type "2".
                if ("00".equals(result.getCode())) {
                    JSONObject certInfo = new JSONObject();
                    certInfo.put("cert", result.getData());
                    String userId = sp.getString("userId", "");
                    String phone = sp.getString("phone", "");
                    String seid = sp.getString("seid", "");
                    boolean openSuc = userInterface.openSimCa(userId, cplc, "2", phone, seid, pin0Enc);
                    if (openSuc) {
                        // openCa "00" and caType record the finished enrollment for later screens.
                        editor.putString("openCa", "00");
                        editor.putString("caType", String.valueOf(mType));
                        editor.commit();
                        mUIHandler.sendEmptyMessage(4002);
                    } else {
                        Message message = mUIHandler.obtainMessage(4004, "开通CA失败");
                        mUIHandler.sendMessage(message);
                    }
                } else if ("12".equals(result.getCode())) {
                    Message message = mUIHandler.obtainMessage(MSG_APPLY_CODE_INVALID, result.getData());
                    mUIHandler.sendMessage(message);
                } else {
                    // Other codes are shown as "code:data", e.g. "05:some text".
                    String resultMsg = result.getCode() + ":" + result.getData();
                    Message message = mUIHandler.obtainMessage(4004, resultMsg);
                    mUIHandler.sendMessage(message);
                }
            } else {
                Message message = mUIHandler.obtainMessage(4004, "申领证书失败");
                mUIHandler.sendMessage(message);
            }

            return false;
        }
    }

    /**
     * Organisation path: same sequence as ApplyCaCallback, but it sends organisation code and name
     * under its own request keys and activates with type "4".
     */
    class LegalApplyCaCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Map<String, String> text = new HashMap<>();
            text.put("applyCode", mApplyCode);
            text.put("bizCode", mBizCode);
            text.put("nameText", name);
            text.put("numberText", idCard);
            text.put("idPhoto", faceImage);
            text.put("orgCode", mOrgCode);
            text.put("orgName", mOrgName);
            text.put("phone", sp.getString("phone", ""));
            text.put("subject", subject);
            ResponseResult result = null;
            if (manager.simConnectDevice(sp.getString("bleName", ""), sp.getString("blePin", "")) == 0) {
                if (!"00".equals(caSimCardProvider.verifyPin(manager, pin).getCode())) {
                    mUIHandler.sendEmptyMessage(4003);
                    return false;
                }
                JSONObject pinEnc = (new PinUtil()).pinEnc(MainActivity.this.pin);
                SharedPreferences.Editor edit = SDKsp.edit();
                edit.putString("pinKey", pinEnc.getString("pinKey"));
                edit.putString("pin1Enc", pinEnc.getString("pin1Enc"));
                pin0Enc = pinEnc.getString("pin0Enc");
                edit.commit();
                // Uses the same mType as the personal path; the difference in the request is only
                // the field set in text.
                result = caSimCardProvider.applyOrUpdateCert(manager, text, REQ_URL, mType);
            }
            if (result != null) {
                if ("00".equals(result.getCode())) {
                    JSONObject certInfo = new JSONObject();
                    certInfo.put("cert", result.getData());
                    String userId = sp.getString("userId", "");
                    String phone = sp.getString("phone", "");
                    String seid = sp.getString("seid", "");
                    boolean openSuc = userInterface.openSimCa(userId, cplc, "4", phone, seid, pin0Enc);
                    if (openSuc) {
                        editor.putString("openCa", "00");
                        editor.putString("caType", String.valueOf(mType));
                        editor.commit();
                        mUIHandler.sendEmptyMessage(4002);
                    } else {
                        Message message = mUIHandler.obtainMessage(4004, "开通CA失败");
                        mUIHandler.sendMessage(message);
                    }
                } else if ("12".equals(result.getCode())) {
                    Message message = mUIHandler.obtainMessage(MSG_APPLY_CODE_INVALID, result.getData());
                    mUIHandler.sendMessage(message);
                } else {
                    String resultMsg = result.getCode() + ":" + result.getData();
                    Message message = mUIHandler.obtainMessage(4004, resultMsg);
                    mUIHandler.sendMessage(message);
                }
            } else {
                Message message = mUIHandler.obtainMessage(4004, "申领证书失败");
                mUIHandler.sendMessage(message);
            }

            return false;
        }
    }

    /**
     * One TSM round trip. Returns -1 on a server status other than "000000", an empty or failed
     * card exchange, or a final status word other than 9000 or 6A88. Returns 0 when the server
     * sends no APDUs, otherwise the APDU count.
     */
    private int parseAndSendApdu(ExecAPDUsRequestBean execAPDUsBean)
            throws IllegalAccessException, DocumentException {
        Dom4jXml domParse = new Dom4jXml();
        tsm.RequestExecAPDUs(execAPDUsBean);
        domParse.setInfo(tsm.getApduCmd());
        String statusCodeStr = domParse.getName("StatusCode");

        if (!"000000".equals(statusCodeStr)) {
            return -1;
        }
        // Must run before getApduSize and getApduSUM, which read what it collects.
        domParse.getApduAll();

        int apduSize = domParse.getApduSize();
        if (apduSize < 1) {
            return 0;
        }
        String[] apuduSum = domParse.getApduSUM();
        byte[] apduBytes = sendApdu(apuduSum);

        if (apduBytes == null) {
            return -1;
        }
        String apduString = getSW(apduBytes);
        if (!("9000".equals(apduString) || "6A88".equals(apduString))) {
            return -1;
        }

        // Updates the same request object so the next round carries the new session ID and the
        // card's answer to this batch.
        execAPDUsBean.setTimeStamp(System.currentTimeMillis() + "");
        execAPDUsBean.setSessionID(domParse.getSessionID());

        // Reports the batch result; e.g. 3 commands whose last reply ends in 9000 give APDUSum
        // "3", LastApduSW "9000", LastData the full reply hex and LastApdu the third command.
        CardPOR cardPOR = new CardPOR();
        cardPOR.setAPDUSum(String.valueOf(apuduSum.length));
        cardPOR.setLastApduSW(apduString);
        String lastData = StringUtil.byteArrayToHexString(apduBytes);

        cardPOR.setLastData(lastData);
        cardPOR.setLastApdu(apuduSum[apuduSum.length - 1]);
        execAPDUsBean.setCardPOR(cardPOR);
        return apduSize;
    }

    /**
     * Sends commands in order and returns the last reply, so a failing reply is the one the caller
     * checks. Commands after a failure are not sent, and an empty array yields null.
     */
    private byte[] sendApdu(String[] arrayApdu) {

        if (arrayApdu.length == 0) {
            return null;
        }
        byte[] recData = null;
        for (String cmd : arrayApdu) {
            Log.e(TAG, "发给卡片的指令： " + cmd);
            // On OMA devices a SELECT (prefix 00A404) reopens the channel, and its first 10 hex
            // chars (5 header bytes) are dropped. For example, "00A4040008" plus an 8-byte AID
            // leaves only the AID, which is sent with the flag set to true.
            if (MobileUtil.isSupportOMA(this) && cmd.startsWith("00A404")) {
                manager.simDisConnect();
                manager.simConnect(sp.getString("bleName", ""), sp.getString("blePin", ""));
                cmd = cmd.substring(10);
                recData = manager.simSendApdu(cmd, true);
            } else {
                recData = manager.simSendApdu(cmd, false);
            }
            String recStr = StringUtil.byteArrayToHexString(recData);
            Log.e(TAG, "卡片返回的数据： " + recStr);

            // A null hex string ends the loop; the caller then checks the status word of the reply
            // it gets.
            if (recStr == null) {
                break;
            }
            // stop at the first status word other than 9000 / 6A88
            if (!recStr.endsWith("9000") && !recStr.endsWith("6A88")) {
                break;
            }
        }
        return recData;
    }

    /**
     * Status word is the last two bytes, i.e. the final four hex characters; the reply must hold
     * at least two bytes.
     */
    private String getSW(byte[] apduBytes) {
        String apduString = StringUtil.byteArrayToHexString(apduBytes);
        return apduString.substring(apduString.length() - 4);
    }

    public String getSEID() {
        String seid = "";
        ResponseResult codeResp = provider.getCarrierCode();
        Log.e(TAG, "获取cplc: " + codeResp.getData());
        // Only code "0" yields an ID: characters 24 to 35 (12 chars) of the returned data.
        // Otherwise the empty string is returned and login still proceeds with it.
        if ("0".equals(codeResp.getCode())) {
            seid = codeResp.getData().substring(24, 36);
        }
        Log.e(TAG, "seid: " + seid);
        return seid;
    }

    /**
     * Builds a login request (command 100001) with the phone number used for both IMSI and MSISDN.
     * Any exception during the exchange or XML parsing counts as failure; only StatusCode "000000"
     * succeeds.
     */
    private boolean login(String seid) {
        boolean loginResult = false;
        LoginBean loginBean = new LoginBean();
        String token = null;
        loginBean.setCommandID(100001);
        loginBean.setUEPROF(phoneInfo.toString());
        loginBean.setSEID(seid);
        loginBean.setIMSI(phone);
        // The challenge must be set before getToken, which reads it back from the bean.
        loginBean.setChallengeNo(getRandom());
        token = getToken(seid, loginBean);
        loginBean.setToken(token);
        loginBean.setMSISDN(phone);
        String result = null;
        try {
            Dom4jXml dom4jXml = new Dom4jXml();
            result = tsm.LoginOrRegister(loginBean);
            dom4jXml.setInfo(result);
            result = dom4jXml.getName("StatusCode");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            result = null;
        }
        if ("000000".equals(result)) {
            loginResult = true;
        }
        return loginResult;
    }

    public String getToken(String seid, LoginBean loginBean) {
        String token = null;
        // Token input is seid, phone and challenge joined, e.g. "AB12" + "13800000000" + "123456",
        // then passed through MyMD5.byte2str.
        token = seid + phone + loginBean.ChallengeNo;
        token = (MyMD5.byte2str(token));
        return token;
    }

    /**
     * Always returns a one-element list: a single command with the given ID for the applet AID
     * used in downloadApplet.
     */
    private List<CommandList> getCommandList(int id) {
        List<CommandList> commandLists = new ArrayList<CommandList>();
        CommandList list = new CommandList();
        Command command = new Command();
        command.setAppAID("A001020304050607080011");
        command.setCommandID(id);
        list.setCommand(command);
        commandLists.add(list);
        return commandLists;
    }

    /**
     * Repeats TSM rounds until parseAndSendApdu returns 0 (done) or -1 (failed); any exception
     * also counts as -1. The command list is attached only after the first successful round, so
     * the initial request goes without it.
     */
    private boolean downloadApplet() {
        boolean isSuccess = true;
        ExecAPDUsRequestBean request = new ExecAPDUsRequestBean();
        List<CommandList> lists = getCommandList(100101);
        request.setCommandID(100101);
        request.setSEID(seid);
        request.setCurrentAppAid("A001020304050607080011");
        request.setUEPROF(phoneInfo.toString());
        request.setTimeStamp(System.currentTimeMillis() + "");
        int execResult = 0;
        while (true) {
            try {

                execResult = parseAndSendApdu(request);
                if (execResult == 0 || execResult == -1) {
                    break;
                }
                request.setList(lists);

            } catch (IllegalAccessException e) {
                Log.e(TAG, e.toString());
                execResult = -1;
                break;
            } catch (DocumentException e) {
                Log.e(TAG, e.toString());
                execResult = -1;
                break;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                execResult = -1;
                break;
            }

        }
        // Success means the loop ended on 0, including when the very first round has no commands.
        if (execResult == -1) {
            isSuccess = false;
        } else {
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * 生成6位随机数
     */
    private String getRandom() {
        // nextInt(900000) gives 0..899999, so the result spans 100000..999999; 0 becomes "100000"
        // and 899999 becomes "999999".
        int randomNum = new SecureRandom().nextInt(900000) + 100000;
        return String.valueOf(randomNum);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ca;
    }
}
