/*
 * Runs an ID-card capture and verification flow against a remote server. It first fetches an apply
 * code. The user then picks photos of both card sides, and each photo is scaled and uploaded for
 * recognition before the recognized fields are verified together. Every network step is a Runnable
 * posted to one background HandlerThread, and each step reports back by sending a message to
 * mUIHandler, which updates views, shows toasts and posts the next step. With type 1 the flow adds
 * phone and SMS-code checks, face capture, a face check and a real-name certificate request;
 * otherwise it passes the recognized data on in a Bundle. Fields such as the apply code, name, ID
 * number and validity dates are written by background steps and read by later ones.
 */
package com.velnenix.gxq.ca.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CollectFaceActivity;
import com.velnenix.gxq.ca.bean.IdCardBackBean;
import com.velnenix.gxq.ca.bean.IdCardFrontBean;
import com.velnenix.gxq.ca.common.StringUtil;
import com.velnenix.gxq.ca.util.GlideEngine;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.CountDownTimerUtils;
import com.velnenix.gxq.eid.utils.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NaturalOCRCollectActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = NaturalOCRCollectActivity.class.getSimpleName();

    /**
     * Intent extra keys that start() writes and onCreate reads back.
     */
    private static final String KEY_FLAG = "key_flag";
    private static final String KEY_TYPE = "key_type";

    /**
     * Bundle keys used to hand the recognized identity and codes to the next application activity.
     */
    private static final String KEY_NAME = "key_name";
    private static final String KEY_ID_NUM = "key_id_num";
    private static final String KEY_APPLY_CODE = "key_apply_code";
    private static final String KEY_BIZ_CODE = "key_biz_code";

    /**
     * Each success code after the first two is two above the one before it, so the values run
     * 2001, 2002, 2003, 2005, 2007, 2009, 2011, 2013 and 2015. All of them stay below the failure
     * codes 2098–2100, so no two cases in the UI switch share a value.
     */
    private static final int MSG_GET_APPLY_CODE_OK = 2001;
    private static final int MSG_GET_APPLY_CODE_FAIL = MSG_GET_APPLY_CODE_OK + 1;
    private static final int MSG_RECOGNIZE_FRONT_OK = MSG_GET_APPLY_CODE_FAIL + 1;
    private static final int MSG_RECOGNIZE_BACK_OK = MSG_RECOGNIZE_FRONT_OK + 2;
    private static final int MSG_CHECK_COMPLEX_INFO_OK = MSG_RECOGNIZE_BACK_OK + 2;
    private static final int MSG_FACE_CHECK_OK = MSG_CHECK_COMPLEX_INFO_OK + 2;
    private static final int MSG_APPLY_REAL_NAME_CA_OK = MSG_FACE_CHECK_OK + 2;
    private static final int MSG_CHECK_CODE_OK = MSG_APPLY_REAL_NAME_CA_OK + 2;
    private static final int MSG_SEND_SMS_OK = MSG_CHECK_CODE_OK + 2;

    /**
     * Request codes that onActivityResult uses to tell the face-capture result from the
     * certificate-application result.
     */
    private static final int REQ_FACE_VERIFY = 101;
    private static final int REQ_APPLY_CA = 102;

    private static final int MSG_APPLY_CODE_INVALID = 2098;
    private static final int MSG_FAIL_SHOW_TOAST = 2099;
    private static final int MSG_HTTP_FAILED = 2100;

    /**
     * Handler bound to the single background looper; Runnables posted here run one at a time, in
     * the order they were posted.
     */
    private Handler mNewThreadHandler;

    /**
     * Apply code set by getApplyCode and sent with every later server request; the business code
     * is the type as a string.
     */
    private String mApplyCode;
    private String mBizCode;

    /**
     * mFlag picks the next activity when type is not 1 (0 means CAApplyInfoActivity, any other
     * value SoftApplyCAActivity); mType 1 selects the personal-info branch.
     */
    private int mFlag;
    private int mType;


    private TextView code;
    private Button codeBtn;
    private LinearLayout llPeopleInfo;

    private ImageView ivIdCardGH;
    private ImageView ivIdCardRX;
    /**
     * Filled in on the background thread by the recognition steps, then read on the UI thread and
     * by later requests.
     */
    private String mName;
    private String mIdNum;
    private String mValidStartTime;
    private String mValidEndTime;

    private String mIdCardBackPath;
    private String mIdCardFrontPath;



    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Set only by the UI handler after recognition. Both must be true before check_info goes on,
     * and a front image that fails the owner match clears its flag again.
     */
    private boolean isRecognizeFrontSuc;
    private boolean isRecognizeBackSuc;
    /**
     * Read from preferences with empty-string defaults, so when nothing is stored a recognized
     * non-empty name never matches.
     */
    private String mLoginName;
    private String mLoginIdNum;
    private CountDownTimerUtils downTimerUtils;
    private EditText etPhoneNum;
    /**
     * Written by checkInput and used in the certificate subject and the certificate request.
     */
    private String mPhone;
    /**
     * Face image string returned by CollectFaceActivity and sent to both faceCheck and
     * realNameCertApply.
     */
    private String mFaceImg;

    /**
     * Launches this screen with both extras; onCreate falls back to 0 for any missing extra.
     */
    public static void start(Context context, int flag, int type) {
        Intent intent = new Intent(context, NaturalOCRCollectActivity.class);
        intent.putExtra(KEY_FLAG, flag);
        intent.putExtra(KEY_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_natural_ocr_collect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preferences file that supplies the stored login name, ID number and phone.
        sp = getSharedPreferences( "admin", Context.MODE_PRIVATE );
        editor = sp.edit();

        mFlag = getIntent().getIntExtra(KEY_FLAG, 0);
        mType = getIntent().getIntExtra(KEY_TYPE, 0);
        // Business code is the type in decimal, e.g. type 1 gives "1".
        mBizCode = String.valueOf(mType);
        mLoginName = sp.getString("name","");
        mLoginIdNum = sp.getString("idNum","");

        // Order matters: initData needs codeBtn from initView, and the thread must exist before
        // getApplyCode is posted.
        initView();
        initThread();
        initData();
        // No explicit hide is needed here, because handleMessage hides the dialog when the step's
        // reply message arrives.
        showProgressDlg("加载中...");
        mNewThreadHandler.post(getApplyCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeCallbacks only drops Runnables still waiting in the queue; one that is already
        // running is not interrupted.
        if (mNewThreadHandler != null){
            mNewThreadHandler.removeCallbacks(getApplyCode);
            mNewThreadHandler.removeCallbacks(recognizeIdCardFront);
            mNewThreadHandler.removeCallbacks(recognizeIdCardBack);
            mNewThreadHandler.removeCallbacks(checkComplexInfo);
            mNewThreadHandler.removeCallbacks(faceCheck);
            mNewThreadHandler.removeCallbacks(realNameCertApply);
            mNewThreadHandler.removeCallbacks(getSmsCode);
            mNewThreadHandler.removeCallbacks(checkCode);
            // Quitting the looper ends the HandlerThread, and nothing posted afterwards will run.
            mNewThreadHandler.getLooper().quit();
        }
    }

    private void initView() {
        LinearLayout prat_level = (LinearLayout) findViewById(R.id.prat_level);
        TextView title_text = (TextView) findViewById(R.id.title_text);
        llPeopleInfo = (LinearLayout) findViewById(R.id.people_info_layout);
        etPhoneNum = (EditText) findViewById(R.id.phone_num);
        // Prefills the phone field from the stored login data.
        etPhoneNum.setText(sp.getString("phone",""));
        code = (TextView) findViewById(R.id.code);
        codeBtn = (Button) findViewById(R.id.code_btn);
        codeBtn.setOnClickListener(this);

        ivIdCardGH = (ImageView) findViewById(R.id.iv_idcard_gh);
        ivIdCardRX = (ImageView) findViewById(R.id.iv_idcard_rx);
        Button check_info = (Button) findViewById(R.id.check_info);

        prat_level.setOnClickListener(this);
        ivIdCardGH.setOnClickListener(this);
        ivIdCardRX.setOnClickListener(this);
        check_info.setOnClickListener(this);

        // Type 1 shows the phone/code layout and labels the button for face capture; other types
        // show the upload-only screen.
        title_text.setText(mType == 1 ? "设置个人信息" : "上传证照");
        llPeopleInfo.setVisibility(mType == 1 ? View.VISIBLE : View.GONE);
        check_info.setText(mType == 1 ? "人脸采集" : "下一步");
    }




    private void initData() {
        // Countdown on codeBtn lasting 60000 ms with 1000 ms ticks, i.e. 60 ticks; it starts only
        // after an SMS send succeeds.
        downTimerUtils = new CountDownTimerUtils(codeBtn, 60000, 1000);
    }

    private void initThread(){
        // A single worker thread, so queued network steps never overlap.
        HandlerThread mHandlerThread = new HandlerThread("HandlerNewThread");
        mHandlerThread.start();
        mNewThreadHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Runs on the main looper. It hides the progress dialog before handling any message, and on
     * each shown path every background Runnable sends exactly one message.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgressDlg();

            switch (msg.what){
                case MSG_GET_APPLY_CODE_OK:
                    showToast("获取存证标识成功");
                    break;
                case MSG_RECOGNIZE_FRONT_OK:
                    // The front side counts only if the recognized name and number both equal the
                    // stored login values; otherwise the flag is cleared and the picked image is
                    // not shown.
                    if(mLoginName.equals(mName) && mLoginIdNum.equals(mIdNum)){
                        isRecognizeFrontSuc = true;
                        ivIdCardRX.setImageBitmap(BitmapFactory.decodeFile(mIdCardFrontPath));
                        ivIdCardRX.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }else{
                        isRecognizeFrontSuc = false;
                        showToast("请上传本人身份证照");
                    }
                    break;
                case MSG_RECOGNIZE_BACK_OK:
                    isRecognizeBackSuc = true;
                    ivIdCardGH.setImageBitmap(BitmapFactory.decodeFile(mIdCardBackPath));
                    ivIdCardGH.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                // The combined check passed. Type 1 moves on to face capture; other types hand the
                // identity data to the flag-selected activity, whose OK result also closes this
                // screen.
                case MSG_CHECK_COMPLEX_INFO_OK:
                    if (mType == 1){
                        Intent faceIntent = new Intent(NaturalOCRCollectActivity.this, CollectFaceActivity.class);
                        startActivityForResult(faceIntent, REQ_FACE_VERIFY);
                    }else{
                        Bundle bundle = new Bundle();
                        bundle.putString(KEY_NAME, mName);
                        bundle.putString(KEY_ID_NUM, mIdNum);
                        bundle.putString(KEY_APPLY_CODE, mApplyCode);
                        bundle.putString(KEY_BIZ_CODE, mBizCode);
                        if (mFlag == 0){
                            CAApplyInfoActivity.start(NaturalOCRCollectActivity.this, mType, bundle, REQ_APPLY_CA);
                        }else {
                            SoftApplyCAActivity.start(NaturalOCRCollectActivity.this, bundle, REQ_APPLY_CA);
                        }
                    }
                    break;
                // A successful face check leads straight to the certificate request on the worker
                // thread.
                case MSG_FACE_CHECK_OK:
                    showProgressDlg("正在申请实名证书...");
                    mNewThreadHandler.post(realNameCertApply);
                    break;
                // A verified SMS code leads to the combined info check, whose success then opens
                // face capture for type 1.
                case MSG_CHECK_CODE_OK:
                    showProgressDlg("正在核验...");
                    mNewThreadHandler.post(checkComplexInfo);
                    break;
                case MSG_SEND_SMS_OK:
                    downTimerUtils.start();
                    showToast("短信验证码已发送");
                    break;

                case MSG_APPLY_REAL_NAME_CA_OK:
                    showToast("实名证书申请成功");
                    finish();
                    break;

                // Both an invalid apply code (server code 2) and a failed fetch close the screen,
                // since every later step needs a valid apply code.
                case MSG_APPLY_CODE_INVALID:
                case MSG_GET_APPLY_CODE_FAIL:
                    showToast(String.valueOf(msg.obj));
                    finish();
                    break;
                case MSG_FAIL_SHOW_TOAST:
                    showToast(String.valueOf(msg.obj));
                    break;
                case MSG_HTTP_FAILED:
                    showToast("请求失败");
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stores the face image extra before posting faceCheck, which reads mFaceImg on the worker
        // thread.
        if (requestCode == REQ_FACE_VERIFY && resultCode == RESULT_OK){
            showProgressDlg("实人认证中...");
            mFaceImg = data.getStringExtra("faceImg");
            mNewThreadHandler.post(faceCheck);
        }else if (requestCode == REQ_APPLY_CA && resultCode == RESULT_OK){
            finish();
        }
    }

    //获取存证标识
    private final Runnable getApplyCode = () -> {
        // GET without parameters. A transport failure sends a fixed failure text; a server code of
        // 0 stores the data field as the apply code; any other code forwards the server's msg, and
        // that message closes the screen.
        String url = "http://ca-server.example:9538/gxq-core/app/getApplyCode";

        ResultParams rp = HttpRequest.sendGet(url);
        Log.e(TAG, rp.more);
        if (!rp.isOK){
            Message msg = mUIHandler.obtainMessage(MSG_GET_APPLY_CODE_FAIL,
                    "获取存证标识失败");
            mUIHandler.sendMessage(msg);
            return;
        }

        Message msg;
        JSONObject object = JSON.parseObject(rp.more);
        if (object.getIntValue("code") == 0){
            mApplyCode = object.getString("data");
            msg = mUIHandler.obtainMessage(MSG_GET_APPLY_CODE_OK);
        }else {
            msg = mUIHandler.obtainMessage(MSG_GET_APPLY_CODE_FAIL, object.getString("msg"));
        }
        mUIHandler.sendMessage(msg);
    };

    /**
     * Decodes the picked front photo, scales it with imageZoom, writes it to a file via getFile
     * and uploads it with the apply and business codes. Code 0 with data stores the name and
     * number, code 2 means the apply code is invalid, and anything else is shown as a toast.
     */
    private final Runnable recognizeIdCardFront = () -> {
        String url = "http://ca-server.example:9538/gxq-core/app/recognizeIdCardFront";

        Map<String, String> signMap = new HashMap<>();
        signMap.put("applyCode", mApplyCode);
        signMap.put("bizCode", mBizCode);

        Bitmap mBitmap = BitmapFactory.decodeFile(mIdCardFrontPath);
        // 上传前缩放图片
        Bitmap bitmap = ImageUtil.getInstance().imageZoom(mBitmap, 512.00);
        ResultParams rp = HttpRequest.sendSignResult(url, signMap,ImageUtil.getInstance().getFile(this, bitmap));
        Log.e(TAG, rp.more);
        if (!rp.isOK){
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        Message msg;
        IdCardFrontBean cardFrontBean = GsonUtils.fromJson(rp.more, IdCardFrontBean.class);
        if (cardFrontBean.getCode() == 0 && cardFrontBean.getData() != null){
            mName = cardFrontBean.getData().getNameText();
            mIdNum = cardFrontBean.getData().getNumberText();
            msg = mUIHandler.obtainMessage(MSG_RECOGNIZE_FRONT_OK);
        }else if (cardFrontBean.getCode() == 2){
            msg = mUIHandler.obtainMessage(MSG_APPLY_CODE_INVALID, cardFrontBean.getMsg());
        }else {
            msg = mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, cardFrontBean.getMsg());
        }
        mUIHandler.sendMessage(msg);
    };

    /**
     * Same upload path as the front side, but a successful reply stores the card's validity start
     * and end times instead.
     */
    private final Runnable recognizeIdCardBack = () -> {
        String url = "http://ca-server.example:9538/gxq-core/app/recognizeIdCardBack";
        Map<String, String> signMap = new HashMap<>();
        signMap.put("applyCode", mApplyCode);
        signMap.put("bizCode", mBizCode);

        Bitmap mBitmap = BitmapFactory.decodeFile(mIdCardBackPath);
        // 上传前缩放图片
        Bitmap bitmap = ImageUtil.getInstance().imageZoom(mBitmap, 512.00);
        ResultParams rp = HttpRequest.sendSignResult(url, signMap,
                ImageUtil.getInstance().getFile(this, bitmap));
        Log.e(TAG, rp.more);
        if (!rp.isOK){
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        Message msg;
        IdCardBackBean cardBackBean = GsonUtils.fromJson(rp.more, IdCardBackBean.class);
        if (cardBackBean.getCode() == 0 && cardBackBean.getData() != null){
            mValidStartTime = cardBackBean.getData().getStartTime();
            mValidEndTime = cardBackBean.getData().getEndTime();
            msg = mUIHandler.obtainMessage(MSG_RECOGNIZE_BACK_OK);
        }else if (cardBackBean.getCode() == 2){
            msg = mUIHandler.obtainMessage(MSG_APPLY_CODE_INVALID, cardBackBean.getMsg());
        }else {
            msg = mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, cardBackBean.getMsg());
        }
        mUIHandler.sendMessage(msg);
    };
    /**
     * Posts all recognized fields as JSON, so both recognitions must have succeeded first; onClick
     * checks this through the two flags. Code 0 continues, code 2 closes the screen, and other
     * codes toast the msg.
     */
    private final Runnable checkComplexInfo = () -> {
        String url = "http://ca-server.example:9538/gxq-core/app/checkComplexInfo";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("applyCode", mApplyCode);
        jsonObject.put("bizCode", mBizCode);
        jsonObject.put("nameText", mName);
        jsonObject.put("numberText", mIdNum);
        jsonObject.put("startTime", mValidStartTime);
        jsonObject.put("endTime", mValidEndTime);

        ResultParams rp = HttpRequest.sendPost(url, jsonObject.toString());
        Log.e(TAG, rp.more);
        if (!rp.isOK){
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        Message msg;
        JSONObject object = JSON.parseObject(rp.more);
        if (object.getIntValue("code") == 0){
            msg = mUIHandler.obtainMessage(MSG_CHECK_COMPLEX_INFO_OK);
        }else if (object.getIntValue("code") == 2){
            msg = mUIHandler.obtainMessage(MSG_APPLY_CODE_INVALID, object.getString("msg"));
        }else {
            msg = mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, object.getString("msg"));
        }
        mUIHandler.sendMessage(msg);
    };
    /**
     * Sends the recognized name and number with the captured face image; the reply codes are
     * handled the same way as in the combined check.
     */
    private final Runnable faceCheck = () -> {
        String url = "http://ca-server.example:9538/gxq-core/app/faceCheck";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("applyCode", mApplyCode);
        jsonObject.put("bizCode", mBizCode);
        jsonObject.put("nameText", mName);
        jsonObject.put("numberText", mIdNum);

        jsonObject.put("idPhoto", mFaceImg);

        ResultParams rp = HttpRequest.sendPost(url, jsonObject.toString());
        Log.e(TAG, rp.more);
        if (!rp.isOK){
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        Message msg;
        JSONObject object = JSON.parseObject(rp.more);
        if (object.getIntValue("code") == 0){
            msg = mUIHandler.obtainMessage(MSG_FACE_CHECK_OK);
        }else if (object.getIntValue("code") == 2){
            msg = mUIHandler.obtainMessage(MSG_APPLY_CODE_INVALID, object.getString("msg"));
        }else {
            msg = mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, object.getString("msg"));
        }
        mUIHandler.sendMessage(msg);
    };
    private final Runnable realNameCertApply = () -> {
        // The subject's CN joins name, ID number and phone with hyphens, e.g. name "A", number
        // "1", phone "2" gives "CN=A-1-2" followed by the fixed OU, O, ST and C parts.
        String subject = "CN=" + mName +"-" + mIdNum + "-" +mPhone +
                ",OU=Personal,OU=GXQ,O=ExampleCA,ST=JiangXi,C=CN";
        String url = "http://ca-server.example:9538/gxq-core/api/cert/realNameCertApply";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("applyCode", mApplyCode);
        jsonObject.put("bizCode", mBizCode);
        jsonObject.put("username", mName);
        jsonObject.put("useridcardnum", mIdNum);
        jsonObject.put("subject", subject);
        jsonObject.put("photoImage", mFaceImg);
        jsonObject.put("phone", mPhone);
        // The request carries the face image and phone as well as the subject. Code 0 shows
        // success and closes the screen.
        ResultParams rp = HttpRequest.sendPost(url, jsonObject.toString());
        Log.e(TAG, rp.more);
        if (!rp.isOK){
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        Message msg;
        JSONObject object = JSON.parseObject(rp.more);
        if (object.getIntValue("code") == 0){
            msg = mUIHandler.obtainMessage(MSG_APPLY_REAL_NAME_CA_OK);
        }else if (object.getIntValue("code") == 2){
            msg = mUIHandler.obtainMessage(MSG_APPLY_CODE_INVALID, object.getString("msg"));
        }else {
            msg = mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, object.getString("msg"));
        }
        mUIHandler.sendMessage(msg);
    };
    /**
     * Reads the phone from the EditText when it runs rather than using mPhone. Only server code 1
     * counts as failure; any other code is treated as sent and starts the countdown.
     */
    private final Runnable getSmsCode = () -> {
        String url = "http://ca-server.example:9538/gxq-core/app/sendSms";
        Map<String, String> map = new HashMap<>();
        map.put("phone",etPhoneNum.getText().toString());
        ResultParams rp = HttpRequest.sendPost(url,map);
        Log.e(TAG, "发送短信:" + rp.more);
        if (!rp.isOK){
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject object = JSON.parseObject(rp.more);
        if (object.getIntValue("code") == 1){
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, object.getString("msg")));
            return;
        }else{
            mUIHandler.sendEmptyMessage(MSG_SEND_SMS_OK);
        }

    };
    /**
     * Sends the phone under the key "base" together with the typed code. As with SMS sending, only
     * code 1 is rejected, and any other code continues to the combined check.
     */
    private final Runnable checkCode = () -> {
        String url = "http://ca-server.example:9538/gxq-core/app/checkCode";
        Map<String, String> map = new HashMap<>();
        map.put("base",etPhoneNum.getText().toString());
        map.put("code",code.getText().toString());
        ResultParams rp = HttpRequest.sendPost(url,map);
        if (!rp.isOK){
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject object = JSON.parseObject(rp.more);
        // Logged after parsing, so the log shows the re-serialized JSON rather than the raw body.
        Log.e(TAG, "resp:" +object.toString());
        if (object.getIntValue("code") == 1){
            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, object.getString("msg")));
            return;
        }else{
            mUIHandler.sendEmptyMessage(MSG_CHECK_CODE_OK);
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.prat_level:
                finish();
                break;

            // The iv_idcard_gh image holds the back side and feeds recognizeIdCardBack;
            // iv_idcard_rx holds the front side.
            case R.id.iv_idcard_gh:
                EasyPhotos.createAlbum(this, true, GlideEngine.getInstance())
                        .setFileProviderAuthority("com.velnenix.gxq.fileprovider")
                        .setOriginalMenu(true, true, null)
                        .setPuzzleMenu(false)
                        .start(new SelectCallback() {

                            @Override
                            public void onResult(ArrayList<Photo> resultPhotos,
                                                 ArrayList<String> resultPaths, boolean isOriginalImg) {
                                showProgressDlg("正在识别...");
                                // Only the first selected path is used.
                                mIdCardBackPath = resultPaths.get(0);
                                mNewThreadHandler.post(recognizeIdCardBack);
                            }
                        });
                break;

            case R.id.iv_idcard_rx:
                EasyPhotos.createAlbum(this, true, GlideEngine.getInstance())
                        .setFileProviderAuthority("com.velnenix.gxq.fileprovider")
                        .setOriginalMenu(true, true, null)
                        .setPuzzleMenu(false)
                        .start(new SelectCallback() {

                            @Override
                            public void onResult(ArrayList<Photo> resultPhotos,
                                                 ArrayList<String> resultPaths, boolean isOriginalImg) {
                                showProgressDlg("正在识别...");
                                // Stores the path before posting, because recognizeIdCardFront
                                // reads mIdCardFrontPath on the worker thread.
                                mIdCardFrontPath = resultPaths.get(0);
                                mNewThreadHandler.post(recognizeIdCardFront);
                            }
                        });
                break;

            case R.id.check_info: {
                // Checks run in this order: phone and code (type 1 only), then the front flag,
                // then the back flag. Type 1 verifies the SMS code first, while other types go
                // straight to the combined check.
                if (mType == 1 && !checkInput(false)){
                    return;
                }
                if (!isRecognizeFrontSuc){
                    showToast("请上传身份证人像面照片");
                    return;
                }
                if (!isRecognizeBackSuc){
                    showToast("请上传身份证国徽面照片");
                    return;
                }

                if (mType == 1){
                    mNewThreadHandler.post(checkCode);
                }else{
                    showProgressDlg("正在核验...");
                    mNewThreadHandler.post(checkComplexInfo);
                }
            }
            break;
            case R.id.code_btn: {
                // Sending only needs a valid phone, so checkInput runs with isSend true and skips
                // the code checks.
                if (checkInput(true)){
                    showProgressDlg("正在发送...");
                    mNewThreadHandler.post(getSmsCode);
                }

            }
            break;
            default:
                break;
        }
    }

    /**
     * Always copies the phone into mPhone first, even when validation then fails. With isSend
     * false it also requires exactly six digits, e.g. "012345" passes while "12345" and "12345a"
     * fail.
     */
    private boolean checkInput(boolean isSend){
        mPhone = etPhoneNum.getText().toString();
        if (StringUtil.isEmptyString(mPhone)){
            showToast("手机号码不能为空");
            return false;
        }
        if (!RegexUtils.isMobileExact(mPhone)){
            showToast("手机号码格式不正确");
            return false;
        }
        if(isSend){
            return true;
        }
        String captcha = code.getText().toString();
        if (StringUtil.isEmptyString(captcha)){
            showToast("验证码不能为空");
            return false;
        }
        if (!RegexUtils.isMatch("^\\d{6}$",captcha)){
            showToast("验证码格式不正确");
            return false;
        }
        return true;
    }

}
