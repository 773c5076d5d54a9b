/*
 * Shows the details of a locally stored software certificate and runs read, renew, PIN-reset and
 * remove operations on it, each guarded by the certificate PIN. When no encrypted PIN parts are
 * stored in the "simeid_SM4" preferences, the PIN comes from a secure keyboard. Otherwise a face
 * image from CollectFaceActivity is sent to the server, and the encrypted PIN part it returns is
 * decrypted with the locally stored parts. Certificate SDK calls run on one background
 * HandlerThread, or on a plain Thread for the PIN query, and report back to the main thread as
 * mUIHandler messages. After a successful operation, updatePin re-encrypts the PIN so later calls
 * can skip the keyboard.
 */
package com.velnenix.gxq.ca.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ToastUtils;
import com.dalroza.simeidlib.admin.SdkBuilder;
import com.dalroza.simeidlib.presenter.SaveKeyboadFragment;
import com.dalroza.softsdk.control.CertInfo;
import com.dalroza.softsdk.control.SoftCertControlPro;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CollectFaceActivity;
import com.velnenix.gxq.base.CommonDialog;
import com.velnenix.gxq.ca.util.PinUtil;
import com.velnenix.gxq.eid.interfac.UserImpl;
import com.velnenix.gxq.eid.interfac.UserInterface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SoftShowCaActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SoftShowCaActivity";
    private TextView mTvCaName;
    private TextView mTvCaNum;
    private TextView mTvBeginTime;
    private TextView mTvUntil;
    private TextView mTvEndTime;

    /**
     * what codes for mUIHandler; they share values with the request codes below but are used only
     * in Message objects, never in onActivityResult.
     */
    private final static int MSG_TOAST_INFO = 101;
    private final static int MSG_REMOVE_CA = 103;
    private final static int MSG_READ_CA_SUCCESS = 105;

    //用户PIN码
    private String mUserPin;
    /**
     * Kept only as the builder of the most recent keyboard dialog; each dialog is identified by
     * the fragment tag "keyBoard".
     */
    private SdkBuilder.SaveKeyboardbuilder mSaveKeyboardbuilder;

    /**
     * Runs on the main looper, so background runnables touch views and close the progress dialog
     * only through these messages. Every branch calls hideProgressDlg to pair with the
     * showProgressDlg that started the work.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REMOVE_CA:
                    hideProgressDlg();
                    ToastUtils.showShort(String.valueOf(msg.obj));
                    setResult(RESULT_OK);
                    finish();
                    break;
                case MSG_TOAST_INFO:
                    hideProgressDlg();
                    ToastUtils.showShort(String.valueOf(msg.obj));
                    break;
                case MSG_READ_CA_SUCCESS:
                    hideProgressDlg();
                    CertInfo certInfo = (CertInfo) msg.obj;
                    String caName = certInfo.getSubject();
                    // Takes the subject from index 3 up to the first '-', e.g. "CN=abc-123" gives
                    // "abc". The subject must contain '-' at index 3 or later, or substring
                    // throws.
                    caName = caName.substring(3, caName.indexOf("-"));
                    mTvCaName.setText(caName);
                    mTvCaNum.setText(certInfo.getCertSn());
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    mTvBeginTime.setText(format.format(certInfo.getBeforeDate()));
                    mTvUntil.setVisibility(View.VISIBLE);
                    mTvEndTime.setText(format.format(certInfo.getAfterDate()));
                    break;
                case MSG_USER_REGISTER:
                    hideProgressDlg();
                    // the id of the action to run once the PIN is known
                    int viewId = (Integer) msg.obj;
                    if (viewId == R.id.readCa) {
                        readCaInfo();
                    } else if (viewId == R.id.cert_detach) {
                        removeCa();
                    } else if (viewId == R.id.action_time) {
                        delayCa();
                    }
                    break;
            }
        }
    };

    /**
     * Encrypted PIN parts read from sm4Sp on the main thread just before face capture; getPin
     * later reads them on its worker thread to decrypt the server's part.
     */
    private String pinKey;
    private String pin1Enc;

    /**
     * sp ("admin") supplies the user's name and idNum; sm4Sp ("simeid_SM4") holds soft_pinKey and
     * soft_pin1Enc written by updatePin.
     */
    SharedPreferences sp;
    SharedPreferences sm4Sp;

    /**
     * All four SDK runnables are posted here, so they run one at a time in posting order on a
     * single thread.
     */
    private Handler mBKHandler;
    /**
     * Reloads the stored PIN parts, then verifies mUserPin with the SDK. Code "0" means success;
     * any other code shows the SDK's own message. Only a verified PIN reaches updatePin, so a
     * wrong PIN never overwrites the stored parts.
     */
    private Runnable mReadCaRunnable = () -> {
        pinKey = sm4Sp.getString("soft_pinKey", "");
        pin1Enc = sm4Sp.getString("soft_pin1Enc", "");
        SoftCertControlPro softCertControlPro = SoftCertControlPro.getInstance();
        HashMap verifyPinMap = (HashMap) softCertControlPro.verifyPin(getBaseContext(), mUserPin);
        Message msg;
        if ("0".equals(verifyPinMap.get("code"))) {
            // User type "3" matches the type getPin queries with, so the part uploaded here is the
            // one fetched later.
            updatePin(mUserPin,"3");
            CertInfo certInfo = softCertControlPro.readCertInfo(getBaseContext());
            if (certInfo != null) {
                msg = mUIHandler.obtainMessage(MSG_READ_CA_SUCCESS, certInfo);
            } else {
                msg = mUIHandler.obtainMessage(MSG_TOAST_INFO, "本地证书不存在");
            }
        } else {
            msg = mUIHandler.obtainMessage(MSG_TOAST_INFO, verifyPinMap.get("message"));
        }
        mUIHandler.sendMessage(msg);
    };
    /**
     * Sends mUserPin to the extension endpoint without a separate verifyPin step; the SDK result
     * "00" means success and any other string is shown to the user as is.
     */
    private Runnable mDelayCaRunnable = () -> {
        SoftCertControlPro softCertControlPro = SoftCertControlPro.getInstance();
        String result = softCertControlPro.delayCert(mUserPin, "http://certserver.example:9538/gxq-core/ca/soft/certExtend", getBaseContext());
        Message msg = mUIHandler.obtainMessage();
        msg.what = MSG_TOAST_INFO;
        if ("00".equals(result)) {
            updatePin(mUserPin,"3");
            msg.obj = "延期成功";
        } else {
            msg.obj = result;
        }
        mUIHandler.sendMessage(msg);
    };
    /**
     * Base64 face image from the latest CollectFaceActivity result; the reset and remove runnables
     * send it to the server as identity proof.
     */
    private String mFaceImg;
    /**
     * Needs the local certificate's subject to identify the user; if it is missing, the runnable
     * stops before any network call. mUserPin here is the new PIN typed in setCaUserPin, and on
     * success it replaces the stored encrypted parts.
     */
    private Runnable mResetPinRunnable = () -> {
        Message msg;
        SoftCertControlPro softCertControlPro = SoftCertControlPro.getInstance();
        CertInfo certInfo = softCertControlPro.readCertInfo(getBaseContext());
        if (certInfo == null) {
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_TOAST_INFO, "本地证书不存在"));
            return;
        }
        // Name and ID number come from the "admin" preferences and default to empty strings when
        // absent.
        Map<String, String> userInfo = new HashMap<>();
        userInfo.put("subject", certInfo.getSubject());
        userInfo.put("name", sp.getString("name", ""));
        userInfo.put("useridcardnum", sp.getString("idNum", ""));
        userInfo.put("base64Image", mFaceImg);
        boolean result = softCertControlPro.unblockPin(mUserPin, getBaseContext(), "http://certserver.example:9538/gxq-core/ca/soft/loadAdminPin", userInfo);
        Log.e("unblockPin", "unblockPin:" + result);
        msg = mUIHandler.obtainMessage();
        msg.what = MSG_TOAST_INFO;
        if (result) {
            updatePin(mUserPin,"3");
            msg.obj = "重设密码成功";
        } else {
            msg.obj = "重设密码失败";
        }
        mUIHandler.sendMessage(msg);
    };
    private Runnable mRemoveCaRunnable = () -> {
        SoftCertControlPro softCertControlPro = SoftCertControlPro.getInstance();
        // revoke asks the CA before the PIN deletes the local certificate: a wrong PIN stops here
        HashMap verifyPinMap = (HashMap) softCertControlPro.verifyPin(getBaseContext(), mUserPin);
        if (!"0".equals(verifyPinMap.get("code"))) {
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_TOAST_INFO, verifyPinMap.get("message")));
            return;
        }
        boolean result = softCertControlPro.revoke(mUserPin, "http://certserver.example:9538/gxq-core/ca/soft/certRevoke", getBaseContext(), mFaceImg);
        Message msg = mUIHandler.obtainMessage();
        if (result) {
            // After the server accepts revocation, every top-level file in the app's external
            // files directory is deleted. Subdirectories are not emptied first, so a non-empty one
            // stays. MSG_REMOVE_CA then closes the screen with RESULT_OK.
            File[] files = getExternalFilesDir(null).listFiles();
            for (File file : files) {
                file.delete();
            }
            msg.what = MSG_REMOVE_CA;
            msg.obj = "移除成功";
        } else {
            msg.what = MSG_TOAST_INFO;
            msg.obj = "移除失败";
        }
        mUIHandler.sendMessage(msg);
    };


    /**
     * Request codes for face capture when the PIN is typed on the keyboard (remove) or is being
     * reset; the results go straight to the operation, not through getPin.
     */
    private final static int REQ_FORGET_PWD = 1001;
    private final static int REQ_REMOVE_CA = 1002;

    /**
     * Message posted by getPin once mUserPin has been decrypted; obj carries the view id of the
     * pending action.
     */
    private static final int MSG_USER_REGISTER = 2001;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_soft_show_ca;
    }

    private UserInterface userInterface;
    /**
     * initView must come first because it loads sm4Sp and sp, which onClick and the runnables
     * read; userInterface is created last, before any runnable can need it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        initHandler();
        userInterface = new UserImpl(this);
    }

    private void initView() {
        setToolBar("证书信息", true);
        sp = getSharedPreferences("admin", MODE_PRIVATE);
        sm4Sp = getSharedPreferences("simeid_SM4", MODE_PRIVATE);

        mTvCaName = findViewById(R.id.ca_name);
        mTvCaNum = findViewById(R.id.ca_num);
        mTvBeginTime = findViewById(R.id.begin_time);
        mTvUntil = findViewById(R.id.until);
        mTvEndTime = findViewById(R.id.end_time);
        Button mBtnReadCaInfo = findViewById(R.id.btn_read_ca_info);
        mBtnReadCaInfo.setOnClickListener(this);
    }

    private void initData() {
    }

    /**
     * The thread lives for the Activity's lifetime; onDestroy quits its looper.
     */
    private void initHandler() {
        HandlerThread handlerThread = new HandlerThread("HandlerNewThread");
        handlerThread.start();
        mBKHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ca_info, menu);
        return true;
    }

    /**
     * Resetting the PIN always goes through face capture first. Renew and remove first ask for
     * confirmation in showDlg. Every item reports the event as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_pwd:
                Intent intent = new Intent(this, CollectFaceActivity.class);
                startActivityForResult(intent, REQ_FORGET_PWD);
                break;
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
     * With no stored PIN parts, the PIN is typed on the keyboard. Otherwise face capture starts
     * and the PIN is fetched from the server in onActivityResult.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_read_ca_info) {
            pinKey = sm4Sp.getString("soft_pinKey", "");
            pin1Enc = sm4Sp.getString("soft_pin1Enc", "");
            if (pin1Enc.isEmpty() || pinKey.isEmpty()) {
                showKeyBoard(R.id.btn_read_ca_info);
            } else {
                Intent intent = new Intent(this, CollectFaceActivity.class);
                startActivityForResult(intent, REQ_READ_CA_CERT);
            }
        }
    }


    /**
     * Face-capture request codes for the stored-PIN path; onActivityResult maps each to a view id
     * for getPin.
     */
    private final static int REQ_READ_CA_CERT = 101;
    private final static int REQ_DELAY_CA_CERT = 102;
    private final static int REQ_REMOVE_CA_CERT = 103;

    /**
     * Each branch first saves the face image into mFaceImg, because the runnable started
     * afterwards reads that field. Cancelled captures fall through and do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent) {
        super.onActivityResult(requestCode, resultCode, requestIntent);
        if (requestCode == REQ_FORGET_PWD && resultCode == RESULT_OK) {
            mFaceImg = requestIntent.getStringExtra("faceImg");
            setCaUserPin(R.id.action_pwd);
        } else if (requestCode == REQ_REMOVE_CA && resultCode == RESULT_OK) {
            mFaceImg = requestIntent.getStringExtra("faceImg");
            removeCa();
        } else if (requestCode == REQ_READ_CA_CERT && resultCode == RESULT_OK) {
            mFaceImg = requestIntent.getStringExtra("faceImg");
            getPin(mFaceImg,R.id.readCa);
        } else if (requestCode == REQ_DELAY_CA_CERT && resultCode == RESULT_OK) {
            mFaceImg = requestIntent.getStringExtra("faceImg");
            getPin(mFaceImg,R.id.action_time);
        } else if (requestCode == REQ_REMOVE_CA_CERT && resultCode == RESULT_OK) {
            mFaceImg = requestIntent.getStringExtra("faceImg");
            getPin(mFaceImg,R.id.cert_detach);
        }
    }

    /**
     * Drops pending runnables and lets the looper finish the one in progress; a getPin thread is
     * not stopped and may still post to mUIHandler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBKHandler != null) {
            mBKHandler.removeCallbacks(mReadCaRunnable);
            mBKHandler.removeCallbacks(mDelayCaRunnable);
            mBKHandler.removeCallbacks(mResetPinRunnable);
            mBKHandler.removeCallbacks(mRemoveCaRunnable);
            mBKHandler.getLooper().quitSafely();
        }
    }

    /**
     * On confirm, repeats onClick's choice between keyboard and face capture; dismissing with
     * confirm false does nothing.
     */
    private void showDlg(String msg, int id) {
        CommonDialog dlg = new CommonDialog(this);
        dlg.setContent(msg).setOnClickListener((dlg1, confirm) -> {
            dlg1.dismiss();
            if (confirm) {
                pinKey = sm4Sp.getString("soft_pinKey", "");
                pin1Enc = sm4Sp.getString("soft_pin1Enc", "");
                if (pin1Enc.isEmpty() || pinKey.isEmpty()) {
                    showKeyBoard(id);
                } else {
                    // Only the remove and renew ids are passed in; any other id would leave
                    // reqCode 0, which onActivityResult does not handle.
                    int reqCode = 0;
                    if (R.id.cert_detach == id) {
                        reqCode = REQ_REMOVE_CA_CERT;
                    } else if (R.id.action_time == id) {
                        reqCode = REQ_DELAY_CA_CERT;
                    }
                    Intent intent = new Intent(SoftShowCaActivity.this, CollectFaceActivity.class);
                    startActivityForResult(intent, reqCode);
                }
            }
        });
        dlg.show();
    }

    /**
     * If a keyboard fragment already exists, it is only shown again and the method returns. The
     * earlier OnResult callback, with the id it captured, stays in effect.
     */
    private void showKeyBoard(int id) {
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
                // 不加密
                .SetEncode(false)
                .setText("请输入CA的密码")
                .OnResult(result -> {
                    // An empty result counts as cancel. Otherwise the typed PIN is stored in
                    // mUserPin before the action runs. Remove still needs a face image, so it
                    // starts capture under REQ_REMOVE_CA, which leads to removeCa.
                    if (TextUtils.isEmpty(result)) {
                        showToast("用户取消操作");
                    } else {
                        mUserPin = result;
                        switch (id) {
                            case R.id.btn_read_ca_info:
                                readCaInfo();
                                break;
                            case R.id.action_time:
                                delayCa();
                                break;
                            case R.id.cert_detach:
                                Intent intent = new Intent(SoftShowCaActivity.this, CollectFaceActivity.class);
                                startActivityForResult(intent, REQ_REMOVE_CA);
                                break;
                        }
                    }
                });
        mSaveKeyboardbuilder.Build().show(getSupportFragmentManager(), "keyBoard");
    }


    /**
     * Same reuse rule as showKeyBoard. Here the typed text is the new PIN, and only the action_pwd
     * id starts the reset; an empty result silently does nothing.
     */
    private void setCaUserPin(int id) {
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
                // 不加密
                .SetEncode(false)
                .setText("请设置新的CA密码")
                .OnResult(result -> {
                    if (TextUtils.isEmpty(result)) {
                        return;
                    }
                    if (id == R.id.action_pwd) {
                        mUserPin = result;
                        unblockUserPin();
                    }
                });
        mSaveKeyboardbuilder.Build().show(getSupportFragmentManager(), "keyBoard");
    }


    /**
     * These four helpers show the progress dialog on the main thread and queue the matching
     * runnable; the runnable's UI message hides the dialog again.
     */
    private void readCaInfo() {
        showProgressDlg("正在读取证书");
        mBKHandler.post(mReadCaRunnable);
    }

    private void delayCa() {
        showProgressDlg("正在延期证书");
        mBKHandler.post(mDelayCaRunnable);
    }

    private void unblockUserPin() {
        showProgressDlg("正在重置密码");
        mBKHandler.post(mResetPinRunnable);
    }

    private void removeCa() {
        showProgressDlg("正在移除证书");
        mBKHandler.post(mRemoveCaRunnable);
    }

    /**
     * Splits the PIN into three encrypted parts: pin0Enc is uploaded for this user type and ID
     * number, and pinKey and pin1Enc are saved locally. Called from background runnables, so
     * commit blocking the thread does not affect the UI.
     */
    private void updatePin(String pin, String userType) {
        PinUtil pinUtil = new PinUtil();
        JSONObject jsonObject = pinUtil.pinEnc(pin);
        boolean b = userInterface.updateEncPin(userType, sp.getString("idNum", ""), jsonObject.getString("pin0Enc"));
        // Local parts are written only when the server update succeeds, so the stored parts and
        // the uploaded part stay a matching set.
        if (b) {
            SharedPreferences.Editor edit = sm4Sp.edit();
            edit.putString("soft_pinKey", jsonObject.getString("pinKey"));
            edit.putString("soft_pin1Enc", jsonObject.getString("pin1Enc"));
            edit.commit();
        }
    }

    /**
     * Runs on its own Thread rather than mBKHandler, so it can overlap with a queued SDK runnable.
     */
    private void getPin(String faceImg,int id) {
        showProgressDlg("加载中...");
        new Thread(){
            @Override
            public void run() {
                // Server code 0 means the user's encrypted PIN part was returned in "data". pinDec
                // combines it with the locally stored pin1Enc and pinKey. A null result is
                // reported with the server's "msg" text.
                org.json.JSONObject result = userInterface.queryUserEncPin("3", sp.getString("idNum", ""), faceImg, sp.getString("name", ""));
                try {
                    if (result.getInt("code") == 0) {
                        PinUtil pinUtil = new PinUtil();
                        mUserPin = pinUtil.pinDec(result.getString("data"), pin1Enc, pinKey);
                        if (mUserPin != null) {
                            Message message = mUIHandler.obtainMessage(MSG_USER_REGISTER, id);
                            mUIHandler.sendMessage(message);
                        } else {
                            Message message = mUIHandler.obtainMessage(MSG_TOAST_INFO, result.getString("msg"));
                            mUIHandler.sendMessage(message);
                        }
                    } else {
                        Message message = mUIHandler.obtainMessage(MSG_TOAST_INFO, result.getString("msg"));
                        mUIHandler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_TOAST_INFO, "获取密码失败"));
                }
            }
        }.start();
    }

}
