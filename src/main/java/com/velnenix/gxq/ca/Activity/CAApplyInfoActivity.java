/*
 * Collects the phone number, SMS code and CA password, then runs an SMS check and a face check
 * against the CA service. The SMS and verification requests run as Runnables on a background
 * HandlerThread and report back with one message to a main-looper handler, which hides the
 * progress dialog and moves the flow on. Order: checkInput passes, checkCode succeeds,
 * CollectFaceActivity returns a face image, then faceCheck decides whether to open MainActivity or
 * close with RESULT_OK. Identity fields come from the bundle passed to start.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.dalroza.simeidlib.admin.SdkBuilder;
import com.dalroza.simeidlib.presenter.KeyUtils;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CollectFaceActivity;
import com.velnenix.gxq.ca.common.StringUtil;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.CountDownTimerUtils;

import java.util.HashMap;
import java.util.Map;

public class CAApplyInfoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = CAApplyInfoActivity.class.getSimpleName();

    /**
     * KEY_TYPE and KEY_DATA are intent extra names set by start and forwarded to MainActivity; the
     * four keys below are read from inside the KEY_DATA bundle by initData.
     */
    private static final String KEY_TYPE = "key_type";
    private static final String KEY_DATA = "key_data";
    private static final String KEY_NAME = "key_name";
    private static final String KEY_ID_NUM = "key_id_num";
    private static final String KEY_APPLY_CODE = "key_apply_code";
    private static final String KEY_BIZ_CODE = "key_biz_code";
    /**
     * Lets onActivityResult recognise the face-capture result launched from the MSG_CHECK_CODE_OK
     * branch.
     */
    private static final int REQ_FACE_VERIFY = 101;

    private EditText code;
    private Button codeBtn;
    private EditText phone;
    private TextView pwd;
    private TextView confirmPwd;
    /**
     * Handler on the background thread from initThread. All three network Runnables are posted
     * here, so HTTP calls stay off the main thread and run one at a time in post order.
     */
    private Handler mNewThreadHandler;
    private String mName;
    private String mIdNum;
    private String mApplyCode;
    private String mBizCode;
    private String mFaceImg;
    private int mType;
    private CountDownTimerUtils downTimerUtils;

    /**
     * The data bundle must not be null, because initData reads from it without a check. The caller
     * gets RESULT_OK back when faceCheck reports server code 2.
     */
    public static void start(Activity activity, int type, Bundle data, int requestCode) {
        Intent intent = new Intent(activity, CAApplyInfoActivity.class);
        intent.putExtra(KEY_TYPE, type);
        intent.putExtra(KEY_DATA, data);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ca_apply_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initThread();
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending Runnables are removed before quitSafely, so queued requests never start; one
        // already running still finishes and posts its message.
        if (mNewThreadHandler != null) {
            mNewThreadHandler.removeCallbacks(getSmsCode);
            mNewThreadHandler.removeCallbacks(checkCode);
            mNewThreadHandler.removeCallbacks(faceCheck);
            mNewThreadHandler.getLooper().quitSafely();
        }
    }

    private void initThread() {
        HandlerThread mNewThread = new HandlerThread("HandlerNewThread");
        mNewThread.start();
        mNewThreadHandler = new Handler(mNewThread.getLooper());
    }

    /**
     * Message codes sent from the background Runnables to mUIHandler; they only need to be
     * distinct.
     */
    private static final int MSG_CHECK_CODE_OK = 2001;
    private static final int MSG_SEND_SMS_OK = 2003;
    private static final int MSG_FACE_CHECK_OK = 2009;
    private static final int MSG_APPLY_CODE_INVALID = 2098;
    private static final int MSG_FAIL_SHOW_TOAST = 2099;
    private static final int MSG_HTTP_FAILED = 2100;

    /**
     * Every branch first hides the progress dialog shown before the work was posted. On every
     * normal path, each Runnable in this class sends exactly one message, so the dialog is always
     * dismissed.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            hideProgressDlg();
            switch (msg.what) {
                case MSG_HTTP_FAILED:
                    showToast("请求失败");
                    break;
                case MSG_SEND_SMS_OK:
                    // downTimerUtils is created in initData before any click can post getSmsCode,
                    // so it is non-null here.
                    downTimerUtils.start();
                    showToast("短信验证码已发送");
                    break;
                case MSG_CHECK_CODE_OK:
                    Intent intent = new Intent(CAApplyInfoActivity.this, CollectFaceActivity.class);
                    startActivityForResult(intent, REQ_FACE_VERIFY);
                    break;
                case MSG_FACE_CHECK_OK:
                    // editor comes from initView. The phone number and face image are kept in
                    // "admin" preferences for later screens; apply writes asynchronously.
                    editor.putString("phone", phone.getText().toString());
                    editor.putString("faceImage", mFaceImg);
                    editor.apply();
                    Intent intent2 = new Intent(CAApplyInfoActivity.this, MainActivity.class);
                    intent2.putExtra(KEY_TYPE, mType);
                    // The original KEY_DATA bundle is passed on unchanged, together with mType.
                    intent2.putExtra(KEY_DATA, getIntent().getBundleExtra(KEY_DATA));
                    startActivity(intent2);
                    break;
                case MSG_APPLY_CODE_INVALID:
                    String info = String.valueOf(msg.obj);
                    ToastUtils.showShort(info);
                    // Server code 2 from faceCheck ends this screen with RESULT_OK, so the
                    // caller's onActivityResult can react.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case MSG_FAIL_SHOW_TOAST:
                    String rsgstr = String.valueOf(msg.obj);
                    showToast(rsgstr);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts the phone as "base" together with the entered code. A response "code" of 1 shows "msg"
     * as a toast; any other value counts as success and triggers face capture.
     */
    private final Runnable checkCode = () -> {
        JSONObject res;
        Map<String, String> map = new HashMap<>();
        map.put("base", phone.getText().toString());
        map.put("code", code.getText().toString());
        ResultParams params = HttpRequest.sendPost("http://ca-service.example:9538/gxq-core/app/checkCode", map);
        if (!params.isOK) {
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        res = JSON.parseObject(params.more);
        Log.e(TAG, "resp:" + res.toString());
        int status = res.getIntValue("code");
        if (status == 1) {
            String errorInfo = res.getString("msg");
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, errorInfo));
        } else {
            mUIHandler.sendEmptyMessage(MSG_CHECK_CODE_OK);
        }
    };
    /**
     * Uses the same response rule as checkCode: 1 means failure with "msg", and anything else
     * starts the countdown.
     */
    private final Runnable getSmsCode = () -> {
        JSONObject res;
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", phone.getText().toString());
        ResultParams params = HttpRequest.sendPost("http://ca-service.example:9538/gxq-core/app/sendSms", map);
        Log.e(TAG, "发送短信:" + params.more);
        if (!params.isOK) {
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        res = JSON.parseObject(params.more);
        int status = res.getIntValue("code");
        if (status == 1) {
            String errorInfo = res.getString("msg");
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, errorInfo));
        } else {
            mUIHandler.sendEmptyMessage(MSG_SEND_SMS_OK);
        }

    };

    /**
     * Sends a JSON string body rather than a form map. It needs mFaceImg from onActivityResult and
     * the identity fields from initData. Code 0 leads to MainActivity, code 2 closes the screen
     * with RESULT_OK, and any other code shows "msg".
     */
    private final Runnable faceCheck = () -> {
        JSONObject res;
        JSONObject postData = new JSONObject();
        postData.put("applyCode", mApplyCode);
        postData.put("bizCode", mBizCode);
        postData.put("nameText", mName);
        postData.put("numberText", mIdNum);
        postData.put("idPhoto", mFaceImg);
        ResultParams params = HttpRequest.sendPost("http://ca-service.example:9538/gxq-core/app/faceCheck", postData.toString());
        Log.e(TAG, params.more);
        if (!params.isOK) {
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        res = JSON.parseObject(params.more);
        Message message;
        if (res.getIntValue("code") == 0) {
            message = mUIHandler.obtainMessage(MSG_FACE_CHECK_OK);
        } else if (res.getIntValue("code") == 2) {
            message = mUIHandler.obtainMessage(MSG_APPLY_CODE_INVALID, res.getString("msg"));
        } else {
            message = mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, res.getString("msg"));
        }
        mUIHandler.sendMessage(message);


    };

    /**
     * Package-visible and assigned in initView; mUIHandler uses editor when face check succeeds.
     */
    SharedPreferences sp;
    SharedPreferences.Editor editor;

    private void initView() {
        phone = findViewById(R.id.phone);
        code = findViewById(R.id.code);
        pwd = findViewById(R.id.pwd);

        sp = getSharedPreferences("admin", Context.MODE_PRIVATE);
        editor = sp.edit();

        // Pre-fills the phone saved by an earlier successful face check, or leaves it empty.
        phone.setText(sp.getString("phone", ""));

        // One key is generated per screen and given to both keyboard dialogs, so the password and
        // its confirmation are encoded with the same key; checkInput compares the two resulting
        // texts directly.
        String secretKey = KeyUtils.RandomEncodeKey();

        pwd.setOnClickListener(v ->
                new SdkBuilder.SaveKeyboardbuilder(CAApplyInfoActivity.this)
                        .SetChangeMode(0)
                        .SetAction(0, null)//设置软键盘按键
                        .SetEncode(true) //是否本地加密
                        .setText("请设置CA的密码")
                        .SetEncodeMode(1)//加密方式
                        .SetLocalSave(true)//是否本地存储
                        .setSecretKey(secretKey)
                        .OnResult(pin -> {
                            // Whatever the keyboard returns is what checkInput later reads from
                            // pwd.
                            pwd.setText(pin);
                        })
                        .Build().show(getSupportFragmentManager(), "keyBoard"));
        confirmPwd = findViewById(R.id.confirm_pwd);
        confirmPwd.setOnClickListener(v -> new SdkBuilder.SaveKeyboardbuilder(CAApplyInfoActivity.this).SetChangeMode(0)
                .SetAction(0, null)//设置软键盘按键
                .SetEncode(true) //是否本地加密
                .setText("请设置CA的密码")
                .SetEncodeMode(1)//加密方式
                .SetLocalSave(true)//是否本地存储
                .setSecretKey(secretKey)
                .OnResult(pin -> {
                    confirmPwd.setText(pin);
                })
                .Build().show(getSupportFragmentManager(), "keyBoard"));

        codeBtn = findViewById(R.id.code_btn);
        codeBtn.setOnClickListener(this);
        findViewById(R.id.submit_phone).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText("设置个人信息");
        findViewById(R.id.prat_level).setOnClickListener(this);
    }

    private void initData() {
        // The countdown is bound to codeBtn: 60000 ms in total with 1000 ms ticks, which gives 60
        // ticks.
        downTimerUtils = new CountDownTimerUtils(codeBtn, 60000, 1000);
        // mType defaults to 0 when start was not used to supply it.
        mType = getIntent().getIntExtra(KEY_TYPE, 0);
        Bundle extras = getIntent().getBundleExtra(KEY_DATA);
        mName = extras.getString(KEY_NAME);
        mIdNum = extras.getString(KEY_ID_NUM);
        mApplyCode = extras.getString(KEY_APPLY_CODE);
        mBizCode = extras.getString(KEY_BIZ_CODE);
    }

    /**
     * code_btn validates only the phone before sending an SMS; submit_phone validates every field.
     * The only other view wired to this listener is prat_level, which falls to default and
     * finishes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.code_btn:
                if (checkInput(true)) {
                    showProgressDlg("正在发送...");
                    mNewThreadHandler.post(getSmsCode);
                }
                break;
            case R.id.submit_phone:
                if (checkInput(false)) {
                    showProgressDlg("正在验证，请稍等...");
                    mNewThreadHandler.post(checkCode);
                }
                break;
            default:
                finish();
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows its toast and returns false. With
     * isSendCode true, it stops after the two phone checks.
     */
    private boolean checkInput(boolean isSendCode) {
        String phoneStr = phone.getText().toString();
        if (StringUtil.isEmptyString(phoneStr)) {
            showToast("手机号码不能为空");
            return false;
        }

        if (!RegexUtils.isMobileExact(phoneStr)) {
            showToast("手机号码格式不正确");
            return false;
        }

        if (isSendCode) {
            return true;
        }
        String codeStr = code.getText().toString();
        if (StringUtil.isEmptyString(codeStr)) {
            showToast("验证码不能为空");
            return false;
        }

        // Exactly six digits: "123456" passes, while "12345" or "12345a" fails.
        String regex = "^\\d{6}$";
        if (!RegexUtils.isMatch(regex, codeStr)) {
            showToast("验证码格式不正确");
            return false;
        }

        String pwdStr = pwd.getText().toString();
        if (StringUtil.isEmptyString(pwdStr)) {
            showToast("密码不能为空");
            return false;
        }
        String confirmPwdStr = confirmPwd.getText().toString();
        if (StringUtil.isEmptyString(confirmPwdStr)) {
            showToast("确认密码不能为空");
            return false;
        }

        // Compares the texts set by the two keyboard callbacks; if they differ, submission stops.
        if (!pwdStr.equals(confirmPwdStr)) {
            showToast("两次输入的密码不一致");
            return false;
        }

        return true;
    }

    /**
     * Only REQ_FACE_VERIFY with RESULT_OK continues, and data must carry "faceImg". Any other
     * request code or result shows the face-capture failure toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FACE_VERIFY && resultCode == RESULT_OK) {
            mFaceImg = data.getStringExtra("faceImg");
            showProgressDlg("实人认证中...");
            mNewThreadHandler.post(faceCheck);
        } else {
            showToast("采集人脸失败");
        }
    }
}
