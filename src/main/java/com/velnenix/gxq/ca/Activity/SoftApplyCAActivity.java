/*
 * Drives a screen that applies for a software CA certificate in four background stages: SMS code,
 * face check, key-store set-up and certificate request. Button clicks validate input on the main
 * thread, then post Runnables to one HandlerThread, so network calls run one at a time and in
 * order. Each Runnable reports back by sending a message code to mUIHandler on the main looper.
 * That handler either posts the next stage or ends the flow with a toast. Fields such as phone,
 * pinCode, mFaceImg and adminPin are written by one stage and read by later ones, so the stages
 * must run in this order.
 */
package com.velnenix.gxq.ca.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.dalroza.simeidlib.admin.SdkBuilder;
import com.dalroza.simeidlib.presenter.SaveKeyboadFragment;
import com.dalroza.softsdk.control.ResponseResult;
import com.dalroza.softsdk.control.SoftCertControlPro;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CollectFaceActivity;
import com.velnenix.gxq.ca.common.StringUtil;
import com.velnenix.gxq.ca.util.PinUtil;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.interfac.UserImpl;
import com.velnenix.gxq.eid.interfac.UserInterface;
import com.velnenix.gxq.eid.utils.CountDownTimerUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 申请CA界面
 */
public class SoftApplyCAActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SoftApplyCAActivity.class.getSimpleName();

    /**
     * Message codes that the worker Runnables send to mUIHandler; each code picks one branch of
     * its switch.
     */
    private static final int MSG_APPLY_CA_SUCCEED = 2007;
    private static final int MSG_HTTP_FAILED = 2100;
    private static final int MSG_APPLY_CODE_INVALID = 2098;//申请码失效
    private static final int MSG_FAIL_SHOW_TOAST = 2099;
    private static final int MSG_SEND_SMS_OK = 2003;
    private static final int MSG_CHECK_CODE_OK = 2001;
    private static final int MSG_FACE_CHECK_OK = 2009;
    private static final int MSG_SET_ADMIN_PIN_SUCCEED = 2005;
    /**
     * Request code for the face-capture activity, matched again in onActivityResult.
     */
    private static final int REQ_FACE_VERIFY = 101;
    /**
     * Extra key under which start() stores the caller's Bundle; onCreate reads the four KEY_
     * values below out of that Bundle.
     */
    private static final String KEY_DATA = "key_data";

    private static final String KEY_NAME = "key_name";
    private static final String KEY_ID_NUM = "key_id_num";
    private static final String KEY_APPLY_CODE = "key_apply_code";
    private static final String KEY_BIZ_CODE = "key_biz_code";

    /**
     * Handler on the single worker HandlerThread created in initThread; every network Runnable is
     * posted here, so they never overlap.
     */
    private Handler mNewThreadHandler;

    private String idNum;
    private String mApplyCode;
    private String mBizCode;
    private String mFaceImg;
    private String name;
    private String phone;
    private String pinCode;

    /**
     * Entry point for callers: the Bundle must carry KEY_NAME, KEY_ID_NUM, KEY_APPLY_CODE and
     * KEY_BIZ_CODE, and the caller gets RESULT_OK back through the given request code.
     */
    public static void start(Activity activity, Bundle data, int code) {
        Intent intent = new Intent(activity, SoftApplyCAActivity.class);
        intent.putExtra(KEY_DATA, data);
        activity.startActivityForResult(intent, code);
    }

    private UserInterface userInterface;
    SharedPreferences sp;
    private String userId;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInterface = new UserImpl(this);
        // The "admin" preferences supply userId and the prefilled phone number, and later receive
        // the openSoftCa flag once enrolment succeeds.
        sp = getSharedPreferences("admin", Context.MODE_PRIVATE);
        editor = sp.edit();
        Intent intent = getIntent();
        // getBundleExtra returns null when the activity is not opened through start(), and the
        // next line would then throw.
        Bundle data = intent.getBundleExtra(KEY_DATA);
        name = data.getString(KEY_NAME);
        idNum = data.getString(KEY_ID_NUM);
        mApplyCode = data.getString(KEY_APPLY_CODE);
        mBizCode = data.getString(KEY_BIZ_CODE);
        userId = sp.getString("userId", "");
        Log.e(TAG, "name:" + name);
        initView();
        // The worker thread must exist before any click can post to mNewThreadHandler, so it is
        // started here, after the views are set up.
        initThread();
        initData();
    }


    private TextView etCertPin;//证书密码
    private TextView confirmPin;//确认密码
    private EditText etPhoneNum;//号码输入框
    private TextView code;//验证码输入框
    private Button codeBtn;//获取验证码按钮

    private CountDownTimerUtils downTimerUtils;

    private void initView() {

        LinearLayout layout = findViewById(R.id.prat_level);
        layout.setOnClickListener(this);

        TextView title = findViewById(R.id.title_text);
        title.setText("设置个人信息");

        Button checkButton = findViewById(R.id.check_info);
        checkButton.setOnClickListener(this);
        etPhoneNum = findViewById(R.id.phone_num);

        etCertPin = findViewById(R.id.cert_pin);
        // Both PIN fields open the secure keyboard instead of taking typed input; the view id
        // tells the keyboard callback which field to fill.
        etCertPin.setOnClickListener(v ->
                showKeyBoard(v.getId())
        );
        confirmPin = findViewById(R.id.confirm_pwd);
        confirmPin.setOnClickListener(v ->
                showKeyBoard(v.getId())
        );
        code = findViewById(R.id.code);
        codeBtn = findViewById(R.id.code_btn);
        codeBtn.setOnClickListener(this);

        // Prefills the last phone number saved under "phone" in the admin preferences, or leaves
        // the field empty when none is stored.
        etPhoneNum.setText(sp.getString("phone", ""));
    }

    private void initThread() {
        HandlerThread handlerThread = new HandlerThread("HandlerNewThread");
        handlerThread.start();
        mNewThreadHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * 60 * 1000 = 60000 ms, so codeBtn counts down for one minute in 60 one-second ticks; the
     * countdown starts only once MSG_SEND_SMS_OK arrives.
     */
    private void initData() {
        /**
         * 设置倒计时
         */
        //参数依次表示按钮、总时长、计时间隔
        downTimerUtils = new CountDownTimerUtils(codeBtn, 60 * 1000, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every stage still waiting in the queue; quitSafely lets messages that are already
        // due finish and then stops the thread.
        if (mNewThreadHandler != null) {
            mNewThreadHandler.removeCallbacks(mInitKeyStoreRunnable);
            mNewThreadHandler.removeCallbacks(mApplyCARunnable);
            mNewThreadHandler.removeCallbacks(getSmsCode);
            mNewThreadHandler.removeCallbacks(checkCode);
            mNewThreadHandler.removeCallbacks(faceCheck);
            mNewThreadHandler.getLooper().quitSafely();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture continues the flow; a cancelled capture leaves the screen as
        // it is, and the user can press check_info again.
        if (REQ_FACE_VERIFY == requestCode && RESULT_OK == resultCode) {
            mFaceImg = data.getStringExtra("faceImg");
            showProgressDlg("实人认证中...");
            mNewThreadHandler.post(faceCheck);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prat_level:
                finish();
                break;

            // The SMS button checks only the phone number (checkInput(true)); the code and PIN
            // fields are not needed yet.
            case R.id.code_btn:
                if (!checkInput(true)) {
                    return;
                }
                showProgressDlg("正在发送...");
                mNewThreadHandler.post(getSmsCode);

                break;
            // Full validation fills phone and pinCode, which the later stages read; no progress
            // dialog is shown for this step.
            case R.id.check_info:
                if (!checkInput(false)) {
                    return;
                }
                mNewThreadHandler.post(checkCode);
                break;

        }
    }

    /**
     * Reuses the keyboard fragment found under the "keyBoard" tag: a hidden one is shown again, a
     * visible one is left alone, and a new one is built only when none exists.
     */
    private void showKeyBoard(final int tag) {
        SaveKeyboadFragment saveKeyboadFragment = (SaveKeyboadFragment) getSupportFragmentManager().findFragmentByTag("keyBoard");
        if (saveKeyboadFragment != null) {
            if (saveKeyboadFragment.isHidden()) {
                saveKeyboadFragment.show(getSupportFragmentManager(), "keyBoard");
            }
            return;
        }
        mSaveKeyboardbuilder = new SdkBuilder.SaveKeyboardbuilder(this)
                .SetChangeMode(0)
                .SetAction(0, null)
                .SetEncode(false)
                .setText("请输入CA的密码")
                .OnResult(result -> {
                    Log.e("CA_CERT", "result received");
                    // An empty result counts as the user cancelling, and both PIN fields keep
                    // their current text.
                    if (TextUtils.isEmpty(result)) {
                        showToast("用户取消操作");
                        return;
                    }
                    if (tag == R.id.cert_pin) {
                        etCertPin.setText(result);
                    } else if (tag == R.id.confirm_pwd) {
                        confirmPin.setText(result);
                    }
                });
        mSaveKeyboardbuilder.Build().show(getSupportFragmentManager(), "keyBoard");
    }


    /**
     * Returns false at the first failed check and shows one toast for it. A true result means
     * phone, and for the full check also pinCode, now hold the values the worker stages will use.
     */
    private boolean checkInput(boolean isSMSCode) {
        phone = etPhoneNum.getText().toString();
        if (StringUtil.isEmptyString(phone)) {
            showToast("手机号码不能为空");
            return false;
        }

        if (!RegexUtils.isMobileExact(phone)) {
            showToast("手机号码格式不正确");
            return false;
        }
        // For the SMS request only the phone is needed, so the code and PIN checks are skipped.
        if (isSMSCode) {
            return true;
        }
        String smsCode = code.getText().toString();
        if (StringUtil.isEmptyString(smsCode)) {
            showToast("验证码不能为空");
            return false;
        }

        // Exactly six digits: "123456" passes, while "12345" or "12a456" is rejected.
        String codeFormat = "^\\d{6}$";
        if (!RegexUtils.isMatch(codeFormat, smsCode)) {
            showToast("验证码格式不正确");
            return false;
        }

        pinCode = etCertPin.getText().toString();
        if (StringUtil.isEmptyString(pinCode)) {
            showToast("密码不能为空");
            return false;
        }

        String confirmPinCode = confirmPin.getText().toString();
        if (StringUtil.isEmptyString(confirmPinCode)) {
            showToast("确认密码不能为空");
            return false;
        }

        // The two PINs must match exactly; only then is pinCode trusted by mApplyCARunnable to
        // encrypt and set the user PIN.
        if (!pinCode.equals(confirmPinCode)) {
            showToast("两次输入的密码不一致");
            return false;
        }

        return true;
    }

    private SdkBuilder.SaveKeyboardbuilder mSaveKeyboardbuilder;

    /**
     * Runs on the main looper and turns each worker result into a UI step. Success codes move to
     * the next stage, and failure codes show a toast and keep the screen open.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every stage reports through here, so the progress dialog from the previous step is
            // always closed before the next one may open its own.
            hideProgressDlg();

            switch (msg.what) {
                // Key-store set-up worked, so adminPin is set and the certificate request can
                // start.
                case MSG_SET_ADMIN_PIN_SUCCEED:
                    showProgressDlg("正在申请证书");
                    mNewThreadHandler.post(mApplyCARunnable);
                    break;

                // An invalid apply code ends the flow the same way as success: it shows the
                // message, sets RESULT_OK and finishes.
                case MSG_APPLY_CODE_INVALID:
                case MSG_APPLY_CA_SUCCEED:
                    ToastUtils.showShort(String.valueOf(msg.obj));
                    setResult(RESULT_OK);
                    finish();
                    break;

                case MSG_FAIL_SHOW_TOAST:
                    showToast(String.valueOf(msg.obj));
                    break;

                case MSG_HTTP_FAILED:
                    showToast("请求失败");
                    break;
                // The resend countdown starts only after the server accepts the request, not when
                // the button is pressed.
                case MSG_SEND_SMS_OK:
                    downTimerUtils.start();
                    showToast("短信验证码已发送");
                    break;
                // A correct SMS code leads to face capture; its image comes back through
                // onActivityResult.
                case MSG_CHECK_CODE_OK:
                    Intent intent = new Intent(SoftApplyCAActivity.this, CollectFaceActivity.class);
                    startActivityForResult(intent, REQ_FACE_VERIFY);
                    break;
                case MSG_FACE_CHECK_OK:
                    showProgressDlg("正在初始化证书密码模块");
                    mNewThreadHandler.post(mInitKeyStoreRunnable);
                    break;
            }
        }
    };

    /**
     * Written by mInitKeyStoreRunnable and read by mApplyCARunnable to reset the user PIN.
     */
    private String adminPin;
    /**
     * Third stage: sends the name, ID number and face image with the certificate subject to get an
     * admin PIN, then sets up the PIN key store with it.
     */
    private Runnable mInitKeyStoreRunnable = () -> {


        SoftCertControlPro softCertControlPro = SoftCertControlPro.getInstance();
        String loadAdminPinUrl = "http://ca-server.example:9538/gxq-core/ca/soft/loadAdminPin";
        Map<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("useridcardnum", idNum);
        map.put("base64Image", mFaceImg);
        // Subject built from name, ID number and phone; for name A, ID X and phone P the CN
        // becomes "A-X-P", and mApplyCARunnable builds the same string.
        String DN = "CN=" + name + "-" + idNum + "-" + phone + ",OU=Personal,OU=GXQ,O=ExampleCA,ST=JiangXi,C=CN";
        map.put("subject", DN);

        Map<String, String> resultMap = softCertControlPro.loadAdminPin(loadAdminPinUrl, map);

        boolean b = false;

        Message message = mUIHandler.obtainMessage();
        // The key store is set up only when the server code is "0" and an adminPin is present;
        // every other path clears the app's external files folder and reports a failure toast.
        if ("0".equals(resultMap.get("code"))) {
            adminPin = resultMap.get("adminPin");
            if (adminPin == null) {
                File[] cacheFiles = SoftApplyCAActivity.this.getExternalFilesDir(null).listFiles();
                for (File file : cacheFiles) {
                    file.delete();
                }
                message.what = MSG_FAIL_SHOW_TOAST;
                message.obj = "初始化密码模块失败";
            } else {
                Log.e(TAG, "adminPin loaded");
                // A false result from initPinKeyStore is handled like a missing admin PIN: the
                // files are cleared and the flow stops.
                b = softCertControlPro.initPinKeyStore(adminPin, SoftApplyCAActivity.this.getBaseContext());
                if (b) {
                    message.what = MSG_SET_ADMIN_PIN_SUCCEED;
                } else {
                    File[] cacheFiles = SoftApplyCAActivity.this.getExternalFilesDir(null).listFiles();
                    for (File file : cacheFiles) {
                        file.delete();
                    }
                    message.what = MSG_FAIL_SHOW_TOAST;
                    message.obj = "初始化密码模块失败";
                }
            }

        } else {
            File[] cacheFiles = SoftApplyCAActivity.this.getExternalFilesDir(null).listFiles();
            for (File file : cacheFiles) {
                file.delete();
            }
            message.what = MSG_FAIL_SHOW_TOAST;
            message.obj = "初始化密码模块失败";
        }

        // Exactly one message is sent on every path, so the progress dialog is always closed.
        mUIHandler.sendMessage(message);
    };

    /**
     * 申请CA证书线程
     */
    private Runnable mApplyCARunnable = () -> {
        // Last stage: encrypts the PIN, resets the user PIN with adminPin, then applies for the
        // certificate with the same subject used when the admin PIN was loaded.
        Map<String, String> map = new HashMap<>();
        map.put("applyCode", mApplyCode);
        map.put("bizCode", mBizCode);
        map.put("username", name);
        map.put("useridcardnum", idNum);
        map.put("phone", phone);
        String DN = "CN=" + name + "-" + idNum + "-" + phone + ",OU=Personal,OU=GXQ,O=ExampleCA,ST=JiangXi,C=CN";
        map.put("subject", DN);
        map.put("photoImage", mFaceImg);
        String url = "http://ca-server.example:9538/gxq-core/ca/soft/certApplyOrUpdate";
        SoftCertControlPro softCertControlPro = SoftCertControlPro.getInstance();
        Log.e(TAG, "applying cert");
        PinUtil pinUtil = new PinUtil();
        // pinEnc yields pinKey, pin1Enc and pin0Enc: the first two are kept in the "simeid_SM4"
        // preferences, and pin0Enc is sent only to openSoftCa.
        JSONObject object = pinUtil.pinEnc(pinCode);
        SharedPreferences sharedPreferences = getSharedPreferences("simeid_SM4", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();

        edit.putString("soft_pinKey", object.getString("pinKey"));
        edit.putString("soft_pin1Enc", object.getString("pin1Enc"));
        String pin0Enc = object.getString("pin0Enc");
        edit.commit();


        // The certificate is requested only after the user PIN is reset; a failed reset skips
        // applyCert and reports a PIN-change failure.
        boolean reset = softCertControlPro.resetUserPin(pinCode,
                SoftApplyCAActivity.this.getBaseContext(), adminPin);

        Message message = mUIHandler.obtainMessage();
        if (reset) {

            ResponseResult result = softCertControlPro.applyCert(map, url, pinCode);

            if (result != null) {
                // "00" means the certificate was issued; the openSoftCa call that follows only
                // decides what gets stored locally and does not change the success message.
                if ("00".equals(result.getCode())) {
                    message.what = MSG_APPLY_CA_SUCCEED;
                    // On success the admin preferences record openSoftCa as "00"; otherwise the
                    // stored pinKey and pin1Enc are removed again.
                    if (userInterface.openSoftCa(userId, "3", pin0Enc)) {
                        editor.putString("openSoftCa", "00");
                        editor.commit();
                    } else {
                        edit.remove("soft_pinKey").remove("soft_pin1Enc");
                        edit.commit();
                    }
                } else if ("12".equals(result.getCode())) {
                    message.what = MSG_APPLY_CODE_INVALID;
                } else {
                    message.what = MSG_FAIL_SHOW_TOAST;
                }
            } else {
                message.what = MSG_FAIL_SHOW_TOAST;
            }
            // The server's data text becomes the toast; when there is no result or no data, the
            // fixed "request error" text is used.
            message.obj = result == null || result.getData() == null ? "请求出错" : result.getData();

        } else {
            message.what = MSG_FAIL_SHOW_TOAST;
            message.obj = "用户PIN修改失败";
        }


        mUIHandler.sendMessage(message);
    };


    /**
     * Second stage, run after face capture: posts the apply code, biz code, name, ID number and
     * face image as JSON to the face-check service.
     */
    private final Runnable faceCheck = () -> {
        JSONObject object = new JSONObject();
        object.put("applyCode", mApplyCode);
        object.put("bizCode", mBizCode);
        object.put("nameText", name);
        object.put("numberText", idNum);
        object.put("idPhoto", mFaceImg);
        ResultParams resultParams = HttpRequest.sendPost("http://ca-server.example:9538/gxq-core/app/faceCheck", object.toString());
        Log.e(TAG, resultParams.more);
        // A transport failure sends MSG_HTTP_FAILED without parsing the body.
        if (!resultParams.isOK) {
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject resp = JSON.parseObject(resultParams.more);
        Message message;
        // Code 0 moves on to key-store set-up, code 2 ends the flow as an invalid apply code, and
        // any other code shows the server's msg.
        if (resp.getIntValue("code") == 0) {
            message = mUIHandler.obtainMessage(MSG_FACE_CHECK_OK);
        } else {
            if (resp.getIntValue("code") == 2) {
                message = mUIHandler.obtainMessage(MSG_APPLY_CODE_INVALID, resp.getString("msg"));
            } else {
                message = mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, resp.getString("msg"));
            }

        }

        mUIHandler.sendMessage(message);
    };
    /**
     * First stage: asks the server to text a code to the number currently in the phone field.
     */
    private final Runnable getSmsCode = () -> {
        HashMap<String, Object> param = new HashMap<>();
        param.put("phone", etPhoneNum.getText().toString());
        ResultParams resultParams = HttpRequest.sendPost("http://ca-server.example:9538/gxq-core/app/sendSms", param);
        Log.e(TAG, "发送短信:" + resultParams.more);
        if (!resultParams.isOK) {
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject jsonObject = JSON.parseObject(resultParams.more);
        // Only code 1 counts as a refusal, and its msg is shown; any other code is taken as sent
        // and starts the countdown.
        if (jsonObject.getIntValue("code") == 1) {
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, jsonObject.getString("msg")));
        } else {
            mUIHandler.sendEmptyMessage(MSG_SEND_SMS_OK);
        }
    };

    /**
     * Sends the phone as "base" together with the entered code; a reply with code 1 shows the
     * server's msg, and any other code goes on to face capture.
     */
    private final Runnable checkCode = () -> {
        Map<String, String> map = new HashMap<>();
        map.put("base", etPhoneNum.getText().toString());
        map.put("code", code.getText().toString());
        ResultParams resultParams = HttpRequest.sendPost("http://ca-server.example:9538/gxq-core/app/checkCode", map);
        if (!resultParams.isOK) {
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject resp = JSON.parseObject(resultParams.more);
        Log.e(TAG, "resp:" + resp.toString());
        if (resp.getIntValue("code") == 1) {
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, resp.getString("msg")));
        } else {
            mUIHandler.sendEmptyMessage(MSG_CHECK_CODE_OK);
        }
    };

    /**
     * BaseActivity uses this layout id to inflate the screen, which must contain every view looked
     * up in initView.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_soft_apply_ca;
    }
}
