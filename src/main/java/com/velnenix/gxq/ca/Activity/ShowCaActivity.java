/*
 * Shows, extends and removes the certificate held on a SIM card, and gets the PIN it needs either
 * from the secure keyboard or from the server after a face capture. Each user action first checks
 * for locally stored PIN material (pinKey and pin1Enc). If both are present it starts a face
 * capture and decrypts the PIN fetched with that image; otherwise it asks for the PIN on the
 * keyboard. Once the pin field is set, showAction starts a fresh HandlerThread whose callback
 * talks to the card and the TSM. The callback reports back to mUIHandler with a numeric code that
 * processMsg turns into UI updates.
 */
package com.velnenix.gxq.ca.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.valrevia.SKFService.util.MobileUtil;
import cn.com.valrevia.kpikey.manager.SimCaManager;
import cn.hutool.crypto.SmUtil;

import com.alibaba.fastjson.JSONObject;
import com.dalroza.simeidlib.admin.SdkBuilder;
import com.dalroza.simeidlib.eID.ResponseResult;
import com.dalroza.simeidlib.presenter.SaveKeyboadFragment;
import com.velnenix.guomi.Util;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CollectFaceActivity;
import com.velnenix.gxq.base.CommonDialog;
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
import com.velnenix.gxq.eid.Activity.FaceApplyCaActivity;
import com.velnenix.gxq.eid.Activity.FaceRevokeCaActivity;
import com.velnenix.gxq.eid.interfac.UserImpl;
import com.velnenix.gxq.eid.interfac.UserInterface;
import com.velnenix.gxq.service.SIMManagerProvider;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.json.JSONException;

/**
 * The background callbacks and getPin run off the main thread but read and write the same fields
 * (pin, image, pinKey, pin1Enc), so the order is fixed: a field is set before the thread that
 * reads it is started.
 */
public class ShowCaActivity extends BaseActivity implements View.OnClickListener {
    private static final String KEY_TYPE = "key_type";
    private SimCaManager manager;
    private CASimCardProvider caSimCardProvider;
    private SIMManagerProvider provider;
    SdkBuilder.SaveKeyboardbuilder saveKeyboardbuilder;
    private Handler mUIHandler = null;
    private Handler mBKHandler = null;
    private HandlerThread handlerThread = null;
    private int mType;
    SharedPreferences sp, SDKsp;
    SharedPreferences.Editor editor;
    private TextView until;
    private TextView owner;
    private TextView certSn;
    private TextView avaliableTime;
    private TextView caBegin;
    private TextView caEnd;
    private TextView caNum;
    private TextView caName;
    private TSM tsm = new TSM();
    private PhoneInfo phoneInfo;
    private String phone;
    private String cplc;
    /**
     * Base address passed to the delay and revoke calls of CASimCardProvider.
     */
    private static final String REQ_URL = "http://ca.example:9538/gxq-core/ca";
    /**
     * Holds the card PIN once it is known, either decrypted from the keyboard result or from
     * pinUtil.pinDec; the verify and read calls use it.
     */
    private String pin;
    private String pinKey;
    private String pin1Enc;

    SharedPreferences sm4Sp;
    private UserInterface userInterface;
    private String mAppletId;

    /**
     * Launches the screen with the certificate type that initView maps to an applet id.
     */
    public static void start(Context context, int mType) {
        Intent intent = new Intent(context, ShowCaActivity.class);
        intent.putExtra(KEY_TYPE, mType);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.show_ca;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        caSimCardProvider = new CASimCardProvider();
        provider = SIMManagerProvider.getInstance(getApplication());
        manager = provider.getSimCAManager();
        sm4Sp = this.getSharedPreferences("simeid_SM4", Context.MODE_PRIVATE);
        initializeHandler();
        initToolbar();
        initView();
        userInterface = new UserImpl(this);
        phoneInfo = new PhoneInfo(this);
    }

    /**
     * Sizes the background image to the certificate panel; posting to llCert defers the
     * measurement until after layout, when getWidth and getHeight are no longer zero.
     */
    private void restCertBg() {
        if (llCert != null && ivCertBg != null) {
            llCert.post(() -> {
                int w = llCert.getWidth();
                int h = llCert.getHeight();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivCertBg.getLayoutParams();
                layoutParams.width = w;
                layoutParams.height = h;
                ivCertBg.setLayoutParams(layoutParams);
            });
        }
    }

    private LinearLayout llCert;
    private ImageView ivCertBg;

    /**
     * Several detail labels start INVISIBLE and are only shown in processMsg once a certificate
     * has been read.
     */
    void initView() {
        llCert = findViewById(R.id.showCert);
        ivCertBg = findViewById(R.id.ivCertBg);
        // SDKsp opens the same "simeid_SM4" file as sm4Sp, so the SM4 key and the stored PIN
        // material share one store.
        SDKsp = getSharedPreferences("simeid_SM4", Context.MODE_PRIVATE);
        sp = getSharedPreferences("admin", Context.MODE_PRIVATE);
        editor = sp.edit();
        mType = getIntent().getIntExtra(KEY_TYPE, 0);
        // Applet id follows the launch type: mType 0x02 gives "4", and any other value, including
        // the default 0 when no extra was passed, gives "2".
        mAppletId = (mType == 0x02) ? "4" : "2";
        // cplc and phone are read once here; login and the detach flow use them later, with cplc
        // feeding the SEID substring.
        cplc = sp.getString("cplc", "");
        phone = sp.getString("phone", "");
        Button readCa = findViewById(R.id.readCa);
        readCa.setOnClickListener(this);
        caName = findViewById(R.id.ca_name);
        caNum = findViewById(R.id.ca_num);
        caBegin = findViewById(R.id.begin_time);
        caEnd = findViewById(R.id.end_time);
        owner = findViewById(R.id.owner);
        owner.setVisibility(View.INVISIBLE);
        avaliableTime = findViewById(R.id.avaliable_time);
        avaliableTime.setVisibility(View.INVISIBLE);
        certSn = findViewById(R.id.cert_sn);
        certSn.setVisibility(View.INVISIBLE);
        until = findViewById(R.id.until);
        until.setVisibility(View.INVISIBLE);
        restCertBg();
    }

    private void initToolbar() {
        setToolBar("证书信息", true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prat_level) {
            this.finish();
        }
        // With no locally stored pin material the PIN must be typed; otherwise face capture
        // (request 101) lets the server-held encrypted PIN be decrypted with the local pinKey and
        // pin1Enc.
        if (v.getId() == R.id.readCa) {
            pinKey = sm4Sp.getString("pinKey", "");
            pin1Enc = sm4Sp.getString("pin1Enc", "");
            Log.e("ShowCAActivity", "pin1Enc set:" + !pin1Enc.isEmpty());
            if (pin1Enc.isEmpty() || pinKey.isEmpty()) {
                showKeyBoard(R.id.readCa);
            } else {
                startActivityForResult(new Intent(this, CollectFaceActivity.class), 101);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ca_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Opens the apply screen for the same type and closes this one, so returning from it
            // does not come back here.
            case R.id.action_pwd:
                FaceApplyCaActivity.start(this, mType);
                finish();
                break;
            // Delay and removal both go through a confirmation dialog before any PIN is requested.
            case R.id.action_time:
                showDlg("确定要延期吗？", R.id.action_time);
                break;
            case R.id.cert_detach:
                showDlg("确定要移除吗？", R.id.cert_detach);
                break;
        }
        return true;
    }

    /**
     * On confirmation this repeats the same check as onClick for stored PIN material; with it
     * present, removal maps to request 102 and delay to 103, matching the branches in
     * onActivityResult.
     */
    void showDlg(String msg, int action) {
        CommonDialog commonDialog = new CommonDialog(this);
        commonDialog.setContent(msg)
                .setOnClickListener((dialogInterface, confimed) -> {
                    dialogInterface.dismiss();
                    if (confimed) {
                        pinKey = sm4Sp.getString("pinKey", "");
                        pin1Enc = sm4Sp.getString("pin1Enc", "");
                        if (pin1Enc.isEmpty() || pinKey.isEmpty()) {
                            showKeyBoard(action);
                        } else {
                            if (R.id.cert_detach == action) {
                                startActivityForResult(new Intent(this, CollectFaceActivity.class), 102);
                            } else {
                                startActivityForResult(new Intent(this, CollectFaceActivity.class), 103);
                            }
                        }
                    }
                });
        commonDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("CA_CERT", "应用回调成功");
        // Request 13 comes from FaceRevokeCaActivity, which showAction starts only when the PIN
        // was typed and no face image is held; its image extra uses the key "image", not
        // "faceImg".
        if (requestCode == 13 && resultCode == 23) {
            if (data != null) {
                showProgressDlg("正在移除证书");
                // image is kept in a field because DetachCACallBack sends it as the photoImage
                // parameter of the revoke request.
                image = data.getStringExtra("image");
                startDetachCAThread();
            }
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            //读证书
            Log.e("showCaActivity", "R.id.readCa:" + R.id.readCa);
            // Requests 101, 102 and 103 carry the captured face under "faceImg"; getPin sends it
            // to the server to fetch the encrypted PIN for the matching action.
            image = data.getStringExtra("faceImg");
            getPin(image, R.id.readCa);
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            //移除证书
            Log.e("showCaActivity", "cert_detach:" + R.id.cert_detach);
            image = data.getStringExtra("faceImg");
            getPin(image, R.id.cert_detach);
        } else if (requestCode == 103 && resultCode == RESULT_OK) {
            //延期证书
            image = data.getStringExtra("faceImg");
            getPin(image, R.id.action_time);
        }
    }

    /**
     * Runs on the background looper: connects to the device using the stored bleName and blePin,
     * reads the certificate with the PIN, and posts 3001 with the JSON on code "00" or 3002 with a
     * message otherwise.
     */
    class ReadCertCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Integer rv = manager.simConnectDevice(sp.getString("bleName", ""), sp.getString("blePin", ""));
            if (rv == 0) {
                JSONObject certInfo = caSimCardProvider.readCertInfo(manager, pin);
                pinKey = sm4Sp.getString("pinKey", "");
                pin1Enc = sm4Sp.getString("pin1Enc", "");
                // The channel is closed right after the read only when OMA is supported; the UI
                // handler repeats this on the error path.
                if (MobileUtil.isSupportOMA(ShowCaActivity.this)) {
                    manager.simDisConnect();
                }
                if ("00".equals(certInfo.getString("code"))) {
                    // PIN material is saved only when none was stored, i.e. after a typed PIN has
                    // just been proven correct by the card.
                    if (pin1Enc.isEmpty() || pinKey.isEmpty()) {
                        //校验通过后保存pin
                        updatePin(pin);
                    }
                    Message message = mUIHandler.obtainMessage(3001, certInfo);
                    mUIHandler.sendMessage(message);
                } else {
                    Log.e("CA_CERT", "message:" + certInfo.getString("message"));
                    Message message = mUIHandler.obtainMessage(3002, certInfo.getString("message"));
                    mUIHandler.sendMessage(message);
                }
            } else {
                Message message = mUIHandler.obtainMessage(3002, rv + ":" + "打开通道失败");
                mUIHandler.sendMessage(message);
            }
            return false;
        }
    }

    /**
     * Verifies the PIN, asks the provider to renew the key pair and certificate, then records the
     * returned certificate with the server through hasOpen. 5001 means all three steps succeeded;
     * every failure ends in 5002.
     */
    class DelayCACallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            String bleName = sp.getString("bleName", "");
            String blePin = sp.getString("blePin", "");
            Integer integer = manager.simConnectDevice(bleName, blePin);
            if (integer == 0) {
                ResponseResult responseResult = caSimCardProvider.verifyPin(manager, pin);
                pinKey = sm4Sp.getString("pinKey", "");
                pin1Enc = sm4Sp.getString("pin1Enc", "");
                // A rejected PIN stops here, before any renewal request is made, and its data
                // becomes the toast text.
                if (!"00".equals(responseResult.getCode())) {
                    if (MobileUtil.isSupportOMA(ShowCaActivity.this)) {
                        manager.simDisConnect();
                    }
                    Message message = mUIHandler.obtainMessage(5002, responseResult.getData());
                    mUIHandler.sendMessage(message);
                    return false;
                }
                ResponseResult result = caSimCardProvider.delaySm2KeyAndCert(manager, REQ_URL, mType);
                if (MobileUtil.isSupportOMA(ShowCaActivity.this)) {
                    manager.simDisConnect();
                }
                // A failed device connection and a renewal code other than "00" both fall through
                // to the generic retry message at the end.
                if ("00".equals(result.getCode())) {
                    if (pin1Enc.isEmpty() || pinKey.isEmpty()) {
                        //校验通过后保存pin
                        updatePin(pin);
                    }
                    String strCert = result.getData();
                    JSONObject json = new JSONObject();
                    json.put("cert", strCert);
                    // The certificate is wrapped as {"cert": value} and recorded against the
                    // card's cplc and this screen's applet id.
                    if (userInterface.hasOpen(cplc, mAppletId, json.toString())) {
                        mUIHandler.sendEmptyMessage(5001);
                    } else {
                        Message message = mUIHandler.obtainMessage(5002, "延期证书记录信息失败");
                        mUIHandler.sendMessage(message);
                    }
                    return false;
                }
            }
            Message message = mUIHandler.obtainMessage(5002, "延期证书失败,请重试");
            mUIHandler.sendMessage(message);
            return false;
        }
    }

    /**
     * Removal order: connect, verify PIN, log in to the TSM, read the certificate, delete the
     * applet through APDUs, then clear local flags and revoke on the server. Each step that fails
     * posts 6002 and stops.
     */
    class DetachCACallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            String bleName = sp.getString("bleName", "");
            String blePin = sp.getString("blePin", "");
            Integer rv = manager.simConnectDevice(bleName, blePin);
            // SEID is characters 24 to 35 of the stored cplc, so cplc must hold at least 36
            // characters or substring throws.
            String seid = cplc.substring(24, 36);
            if (rv != 0) {
                Message message = mUIHandler.obtainMessage(6002, "移除证书失败");
                mUIHandler.sendMessage(message);
                return false;
            }
            ResponseResult responseResult = caSimCardProvider.verifyPin(manager, pin);
            if (!"00".equals(responseResult.getCode())) {
                Message message = mUIHandler.obtainMessage(6002, responseResult.getData());
                mUIHandler.sendMessage(message);
                return false;
            }
            if (!login(seid)) {
                Message message = mUIHandler.obtainMessage(6002, "登录TSM失败");
                mUIHandler.sendMessage(message);
                return false;
            }
            // The certificate info is read before the applet is deleted, because revokeCACert
            // needs it afterwards.
            JSONObject certInfo = caSimCardProvider.readCertInfo(manager);
            if (deleteApplet(seid)) {
                editor.putString("openCa", "01");
                // Putting null into a SharedPreferences editor removes the key, so caType is
                // cleared while openCa is set to "01".
                editor.putString("caType", null);
                editor.commit();
                userInterface.revokeApplet(cplc, mAppletId);
                Map<String, String> params = new HashMap<>();
                params.put("photoImage", image);
                // 6001 is posted after revokeApplet and revokeCACert without checking their
                // results here.
                caSimCardProvider.revokeCACert(certInfo, params, REQ_URL, mType);
                mUIHandler.sendEmptyMessage(6001);
                return true;
            } else {
                Message message = mUIHandler.obtainMessage(6002, "移除证书失败");
                mUIHandler.sendMessage(message);
                return false;
            }
        }
    }

    /**
     * Face image from the latest capture; showAction reads it to decide between starting removal
     * and opening FaceRevokeCaActivity.
     */
    private String image;

    /**
     * Each start method quits any earlier worker thread, then creates a new one, so at most one
     * background task is bound to mBKHandler at a time.
     */
    void startDetachCAThread() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        handlerThread = new HandlerThread("DetachCAThread");
        handlerThread.start();
        mBKHandler = new Handler(handlerThread.getLooper(), new DetachCACallBack());
        // The message content is ignored; any message makes the callback run its whole task once
        // on the worker thread.
        mBKHandler.sendEmptyMessage(1001);
    }

    void startReadCertThread() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        handlerThread = new HandlerThread("ReadCertThread");
        handlerThread.start();
        mBKHandler = new Handler(handlerThread.getLooper(), new ReadCertCallback());
        mBKHandler.sendEmptyMessage(1001);
    }


    void startDelayCAThread() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        handlerThread = new HandlerThread("DelayCAThread");
        handlerThread.start();
        mBKHandler = new Handler(handlerThread.getLooper(), new DelayCACallback());
        mBKHandler.sendEmptyMessage(1001);
    }

    /**
     * Reuses an existing keyboard fragment found by tag instead of adding a second one; otherwise
     * builds one that returns the PIN encrypted.
     */
    private void showKeyBoard(int action) {
        // 判断fragment是显示还是隐藏
        SaveKeyboadFragment fragment = (SaveKeyboadFragment) getSupportFragmentManager().findFragmentByTag("keyBoard");
        if (fragment == null) {
            saveKeyboardbuilder = new SdkBuilder.SaveKeyboardbuilder(this)
                    .SetChangeMode(0x00)//设备没有安全键盘模式
                    .SetAction(0x00, null)//自定义显示顶部按钮文本
                    .SetEncode(true)//pin需要加密
                    .setText("请输入CA的密码")//自定义显示文本
                    .SetEncodeMode(0x01)//加密pin
                    .SetLocalSave(true)//保存Pin
                    .OnResult(result -> {
                        Log.e("CA_CERT", "result:" + result);
                        // Both an empty result and a null one count as a cancel.
                        if ("".equals(result) || result == null) {
                            showToast("用户取消操作");
                        } else {
                            // The keyboard result is SM4-decrypted with the hex key stored under
                            // "SM4secretKey", and the plain bytes are kept as a hex string in pin
                            // before the action runs.
                            pin = Util.byteToHex(SmUtil.sm4(Util.hexStringToBytes(SDKsp.getString("SM4secretKey", ""))).decrypt(result));
                            showAction(action);
                        }
                    });
            saveKeyboardbuilder.Build().show(getSupportFragmentManager(), "keyBoard");
        } else {
            if (fragment.isHidden()) {
                fragment.show(getSupportFragmentManager(), "keyBoard");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Quitting the worker on destroy lets it finish queued work and stops it from outliving
        // the screen.
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        super.onDestroy();
    }

    /**
     * Token is MyMD5.byte2str over SEID, phone and challenge concatenated in that order, so the
     * challenge must be set on the bean before this is called.
     */
    public String getToken(String seid, LoginBean loginBean) {
        return MyMD5.byte2str(seid + phone + loginBean.ChallengeNo);
    }

    /**
     * Builds a TSM login request in which IMSI and MSISDN both carry the stored phone value, and
     * succeeds only when the reply's StatusCode is "000000"; a parse or network exception leaves
     * statusCode null and yields false.
     */
    private boolean login(String seid) {
        String statusCode = null;
        LoginBean loginBean = new LoginBean();
        loginBean.setCommandID(100001);
        loginBean.setUEPROF(phoneInfo.toString());
        loginBean.setSEID(seid);
        loginBean.setIMSI(phone);
        loginBean.setChallengeNo(getRandom());
        loginBean.setToken(getToken(seid, loginBean));
        loginBean.setMSISDN(phone);
        try {
            Dom4jXml dom4jXml = new Dom4jXml();
            dom4jXml.setInfo(tsm.LoginOrRegister(loginBean));
            statusCode = dom4jXml.getName("StatusCode");
        } catch (Exception e) {
            Log.e("CA-info", e.toString());
        }
        // Writing the literal first keeps the comparison valid when statusCode is still null.
        return "000000".equals(statusCode);
    }

    /**
     * Drives the TSM delete session: each round sends the request, runs the returned APDUs on the
     * card and feeds their result into the next request. The loop ends when the TSM sends no more
     * APDUs (0) or a step fails (-1).
     */
    private boolean deleteApplet(String seid) {
        ExecAPDUsRequestBean execAPDUsRequest = new ExecAPDUsRequestBean();
        List<CommandList> list = getCommandList(100102);
        execAPDUsRequest.setCommandID(100102);
        execAPDUsRequest.setSEID(seid);
        execAPDUsRequest.setCurrentAppAid("A001020304050607080011");
        execAPDUsRequest.setUEPROF(phoneInfo.toString());
        execAPDUsRequest.setTimeStamp(System.currentTimeMillis() + "");
        execAPDUsRequest.setList(list);
        int size = 0;
        try {
            // keep exchanging APDUs until the TSM has none left (0) or an error occurs (-1)
            do {
                size = parseAndSendApdu(execAPDUsRequest);
            } while (size != 0 && size != -1);
        } catch (Exception e) {
            Log.e("CA-info", e.toString());
            size = -1;
        }
        // Any exception during the exchange is treated like a failed round, so the method returns
        // false.
        return size != -1;
    }

    /**
     * Builds a single-entry command list for the fixed applet AID with the given command id.
     */
    private List<CommandList> getCommandList(int commandID) {
        List<CommandList> list = new ArrayList<CommandList>();
        Command command = new Command();
        command.setAppAID("A001020304050607080011");
        command.setCommandID(commandID);
        CommandList commandList = new CommandList();
        commandList.setCommand(command);
        list.add(commandList);
        return list;
    }

    /**
     * Returns -1 on a non-success TSM status or a card error, 0 when the TSM has no APDUs left,
     * and otherwise the APDU count. The request is updated with session id, timestamp and card
     * result for the next round.
     */
    private int parseAndSendApdu(ExecAPDUsRequestBean execAPDUsRequest) throws IllegalAccessException, DocumentException {
        Dom4jXml dom4jXml = new Dom4jXml();
        // The request sent here includes the CardPOR set by the previous round; in the first round
        // none has been set yet.
        tsm.RequestExecAPDUs(execAPDUsRequest);
        dom4jXml.setInfo(tsm.getApduCmd());
        String statusCode = dom4jXml.getName("StatusCode");
        if (!"000000".equals(statusCode)) {
            return (-1);
        }
        dom4jXml.getApduAll();
        int size = dom4jXml.getApduSize();
        // An empty APDU list is how the TSM signals that the session is complete.
        if (size < 1) {
            return (0);
        }
        String[] apdus = dom4jXml.getApduSUM();
        byte[] datas = sendApdu(apdus);
        String sw = getSW(datas);

        // A new timestamp and the session id from this reply tie the next request to the same TSM
        // session.
        execAPDUsRequest.setTimeStamp(System.currentTimeMillis() + "");
        String sessionId = dom4jXml.getSessionID();
        execAPDUsRequest.setSessionID(sessionId);
        CardPOR cardPOR = new CardPOR();
        cardPOR.setAPDUSum(String.valueOf(apdus.length));
        cardPOR.setLastApduSW(sw);
        cardPOR.setLastData(StringUtil.byteArrayToHexString(datas));
        cardPOR.setLastApdu(apdus[apdus.length - 1]);
        execAPDUsRequest.setCardPOR(cardPOR);
        // 9000 and 6A88 are accepted as success. Any other status word is reported back to the TSM
        // in one more request, and then -1 ends the session.
        if ("9000".equals(sw) || "6A88".equals(sw)) {
            return size;
        } else {
            tsm.RequestExecAPDUs(execAPDUsRequest);
            return (-1);
        }
    }

    /**
     * Sends APDUs in order and stops at the first response not ending in 9000 or 6A88; it returns
     * the last response received, or null for an empty array.
     */
    private byte[] sendApdu(String[] apdus) {
        if (apdus.length == 0) {
            return null;
        }
        byte[] result = new byte[0];
        for (String apdu : apdus) {
            Log.e("CA-info", "发给卡片的指令： " + apdu);
            // With OMA support, SELECT-by-name commands (00A404) drop their first 10 hex
            // characters, the five header bytes CLA INS P1 P2 Lc, and go to simSendApdu with the
            // flag set to true.
            if (MobileUtil.isSupportOMA(this) && apdu.startsWith("00A404")) {
                apdu = apdu.substring(10);
                result = manager.simSendApdu(apdu, true);
            } else {
                result = manager.simSendApdu(apdu, false);
            }
            String hexResult = StringUtil.byteArrayToHexString(result);
            Log.e("CA-info", "卡片返回的数据： " + hexResult);
            if (hexResult != null &&
                    (hexResult.endsWith("9000") || hexResult.endsWith("6A88"))) {
                continue;
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Status word is the last four hex characters of the response, e.g. a response ending "6A88"
     * gives "6A88".
     */
    private String getSW(byte[] datas) {
        String hexResult = StringUtil.byteArrayToHexString(datas);
        return hexResult.substring(hexResult.length() - 4);
    }

    /**
     * nextInt(900000) gives 0 to 899999, so adding 100000 yields a six-digit challenge from 100000
     * to 999999.
     */
    private String getRandom() {
        return String.valueOf(new SecureRandom().nextInt(900000) + 100000);
    }

    /**
     * Runs on a plain thread: sends the face image with the stored idNum and name to fetch the
     * encrypted PIN. It decrypts that with the local pin1Enc and pinKey, then posts 2001 with the
     * action, or 6002 with a message.
     */
    private void getPin(String image, int action) {
        new Thread() {
            @Override
            public void run() {
                Log.e("ShowAcActivity", "image received:" + (image != null));
                org.json.JSONObject pinJson = userInterface.queryUserEncPin(mAppletId, sp.getString("idNum", ""), image, sp.getString("name", ""));
                try {
                    if (pinJson.getInt("code") == 0) {
                        Log.e("showCaActivity", "pinJson code:" + pinJson.getInt("code"));
                        Log.e("showCaActivity", "pin1Enc:" + pin1Enc);
                        PinUtil pinUtil = new PinUtil();
                        // pin1Enc and pinKey are the values read just before the face capture was
                        // started, in onClick or in the dialog.
                        pin = pinUtil.pinDec(pinJson.getString("data"), pin1Enc, pinKey);
                        // A null result from pinDec means decryption failed, and the server's msg
                        // is shown instead.
                        if (pin != null) {
                            Message message = mUIHandler.obtainMessage(2001, action);
                            mUIHandler.sendMessage(message);
                        } else {
                            Message message = mUIHandler.obtainMessage(6002, pinJson.getString("msg"));
                            mUIHandler.sendMessage(message);
                        }
                    } else {
                        Message message = mUIHandler.obtainMessage(6002, pinJson.getString("msg"));
                        mUIHandler.sendMessage(message);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Message message = mUIHandler.obtainMessage(6002, "获取PIN失败");
                    mUIHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Starts the background task for the chosen action once pin is set; all three branches show a
     * progress dialog that processMsg hides.
     */
    private void showAction(int action) {
        switch (action) {
            case R.id.readCa:
                //读证书
                showProgressDlg("正在获取证书信息");
                startReadCertThread();
                break;
            case R.id.cert_detach:
                // A null image means the PIN was typed and no face was captured, so removal first
                // gets a face image through FaceRevokeCaActivity (request 13).
                if(image!=null){
                    showProgressDlg("正在移除证书");
                    startDetachCAThread();
                }else{
                    startActivityForResult(new Intent(this, FaceRevokeCaActivity.class), 13);
                }
                break;
            case R.id.action_time:
                //延期证书
                showProgressDlg("正在延期证书");
                startDelayCAThread();
                break;
        }
    }

    /**
     * Static handler that forwards each message to the activity it was created with.
     */
    private static class EventHandler extends Handler {
        private ShowCaActivity curAT;

        EventHandler(ShowCaActivity activity, Looper looper) {
            super(looper);
            curAT = activity;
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
     * Every result code first hides the progress dialog. 2001 continues to showAction; the *001
     * codes are successes and the *002 codes are failures whose obj is the text to show.
     */
    private void processMsg(final Message msg) {
        hideProgressDlg();
        switch (msg.what) {
            case 2001:
                // obj here is the Integer action id boxed by obtainMessage in getPin.
                showAction((int) msg.obj);
                break;
            case 3001:
                JSONObject info = (JSONObject) msg.obj;
                String certOwner = info.getString("certOwner");
                Log.e("CA-info", "info:" + certOwner);
                // The displayed name is the part of certOwner before the first "-", e.g. "ABC-123"
                // gives "ABC"; a value with no "-" makes indexOf return -1 and substring throws.
                caName.setText(certOwner.substring(0, certOwner.indexOf("-")));
                caNum.setText(info.getString("certSN").toUpperCase());
                // Slashes in the dates become dots, e.g. "a/b/c" shows as "a.b.c".
                caBegin.setText(info.getString("beginAvaliableDate").replace("/", "."));
                caEnd.setText(info.getString("endAvaliableDate").replace("/", "."));
                owner.setVisibility(View.VISIBLE);
                avaliableTime.setVisibility(View.VISIBLE);
                certSn.setVisibility(View.VISIBLE);
                until.setVisibility(View.VISIBLE);
                // Showing the hidden labels can change the panel's size, so the background is
                // measured again.
                restCertBg();
                break;
            case 3002:
            case 5002:
            case 6002:
                // Failures from all three flows share this branch, which closes the OMA channel
                // before showing the message.
                if (MobileUtil.isSupportOMA(this)) {
                    manager.simDisConnect();
                }
                showToast((String) msg.obj);
                break;
            case 5001:
                showToast("证书延期成功");
                if (MobileUtil.isSupportOMA(this)) {
                    manager.simDisConnect();
                }
                break;
            case 6001:
                showToast("移除证书成功");
                if (MobileUtil.isSupportOMA(this)) {
                    manager.simDisConnect();
                }
                // After a successful removal the app returns to the main screen and this screen
                // finishes.
                Intent intent = new Intent(this, com.velnenix.gxq.MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }

    }

    //更新pin1
    private void updatePin(String pin) {
        // pinEnc splits the PIN into three parts: pin0Enc goes to the server, while pinKey and
        // pin1Enc are stored locally only if the server accepted the update. Without that step a
        // later getPin could not decrypt the server copy.
        PinUtil pinUtil = new PinUtil();
        JSONObject json = pinUtil.pinEnc(pin);
        if (userInterface.updateEncPin(mAppletId, sp.getString("idNum", ""), json.getString("pin0Enc"))) {
            SharedPreferences.Editor editor = sm4Sp.edit();
            editor.putString("pinKey", json.getString("pinKey"));
            editor.putString("pin1Enc", json.getString("pin1Enc"));
            editor.commit();
        }
    }

    /**
     * onCreate runs on the main thread, so the first branch normally picks the main looper and UI
     * updates in processMsg run there.
     */
    private void initializeHandler() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mUIHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mUIHandler = new EventHandler(this, looper);
        } else {
            mUIHandler = null;
        }
    }
}
