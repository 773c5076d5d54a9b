/*
 * Collects a legal representative's ID card photos (both faces) and business license photo, sends
 * each to a remote recognition service, then submits the recognized fields for verification before
 * opening the certificate application screen. All network work runs on one background
 * HandlerThread. onCreate first posts getApplyCode, and the token it stores, mApplyCode, is sent
 * with every later request. Each photo pick posts one recognition Runnable, which writes its
 * parsed fields into activity fields and then messages mUIHandler to update the thumbnail and
 * success flag or show an error. The check button posts legalIdentityVerify only after all three
 * flags are set. A verified reply forwards the collected fields to CAApplyInfoActivity, and
 * RESULT_OK from that screen closes this page.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.GsonUtils;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.ca.bean.BusinessLicensesBean;
import com.velnenix.gxq.ca.bean.IdCardBackBean;
import com.velnenix.gxq.ca.bean.IdCardFrontBean;
import com.velnenix.gxq.ca.util.GlideEngine;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 法人OCR采集页面
 */
public class LegalOCRCollectActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LegalOCRCollectActivity.class.getSimpleName();

    /**
     * Keys for the Bundle handed to CAApplyInfoActivity; KEY_TYPE is instead the launch intent
     * extra read in onCreate.
     */
    private static final String KEY_APPLY_CODE = "key_apply_code";
    private static final String KEY_BIZ_CODE = "key_biz_code";
    private static final String KEY_ID_NUM = "key_id_num";
    private static final String KEY_NAME = "key_name";
    private static final String KEY_ORG_CODE = "key_org_code";
    private static final String KEY_ORG_NAME = "key_org_name";
    private static final String KEY_TYPE = "key_type";

    /**
     * Result codes that background Runnables send to mUIHandler; the handler's switch has a case
     * for every one of them.
     */
    private static final int MSG_GET_APPLY_CODE_OK = 2001;
    private static final int MSG_GET_APPLY_CODE_FAIL = 2002;
    private static final int MSG_RECOGNIZE_FRONT_OK = 2003;
    private static final int MSG_RECOGNIZE_BACK_OK = 2005;
    private static final int MSG_CHECK_LEGAL_INFO_OK = 2007;
    private static final int MSG_RECOGNIZE_LICENSE_OK = 2011;
    private static final int MSG_APPLY_CODE_INVALID = 2098;
    private static final int MSG_FAIL_SHOW_TOAST = 2099;
    private static final int MSG_HTTP_FAILED = 2100;

    /**
     * Request code for CAApplyInfoActivity, matched in onActivityResult so that a RESULT_OK reply
     * closes this page.
     */
    private static final int REQ_APPLY_CA = 102;

    private ImageView ivIdCardGH;//国徽面
    private ImageView ivIdCardRX;//人像面
    private ImageView ivBusinessLicense;//营业执照

    /**
     * Local paths of the picked images. Each album callback sets its path before posting the
     * matching recognition Runnable, and the UI handler decodes the same file again to show the
     * thumbnail.
     */
    private String mIdCardFrontPath;//身份证正面 路径
    private String mIdCardBackPath;//身份证反面 路径
    private String mBusinessLicensePath;//营业执照 路径

    /**
     * Filled by the recognition Runnables on the background thread and read by legalIdentityVerify
     * and the UI handler; each value is written before the message that announces it is sent.
     */
    private String mName;//姓名
    private String mIdNum;//证件号码
    private String mValidStartTime;//证件有效期 开始时间
    private String mValidEndTime;//证件有效期 结束时间

    /**
     * Gates for the check button. Each becomes true only on its recognition message, and the front
     * flag also requires the recognized name and number to match the logged-in user.
     */
    private boolean isRecognizeFrontSuc;//正面是否识别成功
    private boolean isRecognizeBackSuc;//反面是否识别成功
    private boolean isRecognizeLicenseSuc;//营业执照是否识别成功

    /**
     * Read from the launch intent, defaulting to 0, and also sent as bizCode in decimal string
     * form; for example, type 3 gives bizCode "3".
     */
    private int mType;

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    /**
     * Logged-in name and ID number from the "admin" preferences, or empty strings when they are
     * absent, compared against the front-side recognition result.
     */
    private String mLoginName;
    private String mLoginIdNum;

    private String mOrgName;//机构名称
    private String mOrgCode;//机构代码
    private String mBizCode;
    /**
     * Stays null until getApplyCode succeeds; it is sent as applyCode with every recognition and
     * verification request.
     */
    private String mApplyCode;//存证标识

    /**
     * Runs on the single background thread, so posted Runnables execute one at a time in posting
     * order.
     */
    private Handler mNewThreadHandler;

    /**
     * Every background request shows a progress dialog before posting, so this handler hides the
     * dialog first for every message, whatever its outcome.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgressDlg();
            switch (msg.what) {
                case MSG_GET_APPLY_CODE_OK://获取存证标识成功
                    showToast("获取存证标识成功");
                    break;
                case MSG_GET_APPLY_CODE_FAIL://获取存证标识失败
                // A failed token fetch and a code-2 reply from any request share this path: the
                // server message is shown and the page closes.
                case MSG_APPLY_CODE_INVALID://存证无效
                    showToast(String.valueOf(msg.obj));
                    finish();
                    break;
                case MSG_RECOGNIZE_FRONT_OK://正面识别成功
                    // The front counts as recognized only when both the returned name and the
                    // returned number equal the stored login values. Otherwise the flag is reset,
                    // so an earlier success does not survive a later mismatching photo.
                    if (mLoginName.equals(mName) && mLoginIdNum.equals(mIdNum)) {
                        isRecognizeFrontSuc = true;
                        // The thumbnail is decoded from the full picked file, not the scaled copy
                        // that was uploaded.
                        ivIdCardRX.setImageBitmap(BitmapFactory.decodeFile(mIdCardFrontPath));
                        ivIdCardRX.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        isRecognizeFrontSuc = false;
                        showToast("请上传本人身份证照");
                    }
                    break;
                case MSG_RECOGNIZE_BACK_OK://反面识别成功
                    isRecognizeBackSuc = true;
                    ivIdCardGH.setImageBitmap(BitmapFactory.decodeFile(mIdCardBackPath));
                    ivIdCardGH.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                case MSG_FAIL_SHOW_TOAST:
                    showToast(String.valueOf(msg.obj));
                    break;
                case MSG_HTTP_FAILED:
                    showToast("请求失败");
                    break;
                case MSG_RECOGNIZE_LICENSE_OK://营业执照识别成功
                    isRecognizeLicenseSuc = true;
                    ivBusinessLicense.setImageBitmap(BitmapFactory.decodeFile(mBusinessLicensePath));
                    ivBusinessLicense.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                case MSG_CHECK_LEGAL_INFO_OK:
                    // Passes every collected field, plus the token and bizCode, to the application
                    // screen, which is started for a result so that its success can close this
                    // page.
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_NAME, mName);
                    bundle.putString(KEY_ID_NUM, mIdNum);
                    bundle.putString(KEY_ORG_NAME, mOrgName);
                    bundle.putString(KEY_ORG_CODE, mOrgCode);
                    bundle.putString(KEY_APPLY_CODE, mApplyCode);
                    bundle.putString(KEY_BIZ_CODE, mBizCode);
                    CAApplyInfoActivity.start(LegalOCRCollectActivity.this, mType, bundle, REQ_APPLY_CA);
                    break;
            }
        }
    };

    /**
     * GETs the token. A transport failure reports a fixed message. Otherwise the reply is parsed
     * as JSON: code 0 stores data as mApplyCode, and any other code passes the server msg to the
     * failure case, which finishes the activity. Because onCreate posts this first, every
     * recognition queued afterwards runs after it has completed.
     */
    private final Runnable getApplyCode = () -> {
        ResultParams resultParams = HttpRequest.sendGet("http://www.ca-service.example:9538/gxq-core/app/getApplyCode");
        Log.e(TAG, resultParams.more);
        if (!resultParams.isOK) {
            Message msg = mUIHandler.obtainMessage(MSG_GET_APPLY_CODE_FAIL, "获取存证标识失败");
            mUIHandler.sendMessage(msg);
            return;
        }

        JSONObject jsonObject = JSON.parseObject(resultParams.more);
        Message msg;
        if (jsonObject.getIntValue("code") == 0) {//获取存证标识成功
            mApplyCode = jsonObject.getString("data");
            msg = mUIHandler.obtainMessage(MSG_GET_APPLY_CODE_OK);
        } else {//获取存证标识失败
            msg = mUIHandler.obtainMessage(MSG_GET_APPLY_CODE_FAIL, jsonObject.getString("msg"));
        }
        mUIHandler.sendMessage(msg);
    };

    /**
     * 识别身份证人像面
     */
    private final Runnable recognizeIdCardFront = () -> {
        // Sends applyCode and bizCode with the scaled front image through sendSignResult. A
        // transport failure shows the generic request-failed toast.
        Map<String, String> params = new HashMap<>();
        params.put("applyCode", mApplyCode);//存证标识
        params.put("bizCode", mBizCode);
        Bitmap bitmap = BitmapFactory.decodeFile(mIdCardFrontPath);
        // ID card images are scaled with 512 before upload; the license Runnable uses 1024
        // instead.
        Bitmap bitmap1 = ImageUtil.getInstance().imageZoom(bitmap, 512);
        ResultParams resultParams = HttpRequest.sendSignResult("http://www.ca-service.example:9538/gxq-core/app/recognizeIdCardFront", params, ImageUtil.getInstance().getFile(LegalOCRCollectActivity.this, bitmap1));
        Log.e(TAG, resultParams.more);
        if (!resultParams.isOK) {
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        IdCardFrontBean idCardFrontBean = GsonUtils.fromJson(resultParams.more, IdCardFrontBean.class);
        Message msg;
        //接口调用失败
        if (idCardFrontBean.getCode() != 0 || idCardFrontBean.getData() == null) {
            if (idCardFrontBean.getCode() == 2) {
                msg = mUIHandler.obtainMessage(MSG_APPLY_CODE_INVALID, idCardFrontBean.getMsg());
            } else {
                msg = mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, idCardFrontBean.getMsg());
            }
            mUIHandler.sendMessage(msg);
            return;
        }

        //接口调用成功 获取证件信息
        mName = idCardFrontBean.getData().getNameText();
        mIdNum = idCardFrontBean.getData().getNumberText();
        msg = mUIHandler.obtainMessage(MSG_RECOGNIZE_FRONT_OK);
        mUIHandler.sendMessage(msg);
    };

    /**
     * 识别身份证国徽面
     */
    private final Runnable recognizeIdCardBack = () -> {
        // Same request and reply handling as the front Runnable, applied to the back image.
        Map<String, String> params = new HashMap<>();
        params.put("applyCode", mApplyCode);//存证标识
        params.put("bizCode", mBizCode);
        Bitmap bitmap = BitmapFactory.decodeFile(mIdCardBackPath);
        Bitmap bitmap1 = ImageUtil.getInstance().imageZoom(bitmap, 512);
        ResultParams resultParams = HttpRequest.sendSignResult("http://www.ca-service.example:9538/gxq-core/app/recognizeIdCardBack", params, ImageUtil.getInstance().getFile(LegalOCRCollectActivity.this, bitmap1));
        Log.e(TAG, resultParams.more);
        if (!resultParams.isOK) {
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        IdCardBackBean idCardBackBean = GsonUtils.fromJson(resultParams.more, IdCardBackBean.class);
        Message msg;
        //接口调用失败
        if (idCardBackBean.getCode() != 0 || idCardBackBean.getData() == null) {
            if (idCardBackBean.getCode() == 2) {
                msg = mUIHandler.obtainMessage(MSG_APPLY_CODE_INVALID, idCardBackBean.getMsg());
            } else {
                msg = mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, idCardBackBean.getMsg());
            }
            mUIHandler.sendMessage(msg);
            return;
        }

        //接口调用成功 获取证件信息
        mValidStartTime = idCardBackBean.getData().getStartTime();
        mValidEndTime = idCardBackBean.getData().getEndTime();
        msg = mUIHandler.obtainMessage(MSG_RECOGNIZE_BACK_OK);
        mUIHandler.sendMessage(msg);
    };

    /**
     * 识别营业执照
     */
    private final Runnable recognizeBusinessLicense = () -> {
        // Same request and reply handling as the ID card Runnables, but the image is scaled with a
        // 1024 limit.
        Map<String, String> params = new HashMap<>();
        params.put("applyCode", mApplyCode);//存证标识
        params.put("bizCode", mBizCode);
        Bitmap bitmap = BitmapFactory.decodeFile(mBusinessLicensePath);
        Bitmap bitmap1 = ImageUtil.getInstance().imageZoom(bitmap, 1024);
        ResultParams resultParams = HttpRequest.sendSignResult("http://www.ca-service.example:9538/gxq-core/app/recognizeBusinessLicense", params, ImageUtil.getInstance().getFile(LegalOCRCollectActivity.this, bitmap1));
        Log.e(TAG, resultParams.more);
        if (!resultParams.isOK) {
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        BusinessLicensesBean businessLicensesBean = GsonUtils.fromJson(resultParams.more, BusinessLicensesBean.class);
        Message msg;
        //接口调用失败
        if (businessLicensesBean.getCode() != 0 || businessLicensesBean.getData() == null) {
            if (businessLicensesBean.getCode() == 2) {
                msg = mUIHandler.obtainMessage(MSG_APPLY_CODE_INVALID, businessLicensesBean.getMsg());
            } else {
                msg = mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, businessLicensesBean.getMsg());
            }
            mUIHandler.sendMessage(msg);
            return;
        }

        //接口调用成功 获取证件信息
        mOrgName = businessLicensesBean.getData().getOrgName();
        mOrgCode = businessLicensesBean.getData().getOrgCode();
        msg = mUIHandler.obtainMessage(MSG_RECOGNIZE_LICENSE_OK);
        mUIHandler.sendMessage(msg);
    };

    /**
     * 法人证件认证
     */
    private final Runnable legalIdentityVerify = () -> {
        // Builds a JSON body from every recognized field. The check button posts this only after
        // all three recognitions have set their flags.
        JSONObject obj = new JSONObject();
        obj.put("applyCode", mApplyCode);//存证标识
        obj.put("bizCode", mBizCode);
        obj.put("nameText", mName);//姓名
        obj.put("numberText", mIdNum);//证件号码
        obj.put("startTime", mValidStartTime);//证件有效期 开始时间
        obj.put("endTime", mValidEndTime);//证件有效期 结束时间
        obj.put("orgCode", mOrgCode);//组织机构代码
        obj.put("orgName", mOrgName);//组织机构名称
        ResultParams resultParams = HttpRequest.sendPost("http://www.ca-service.example:9538/gxq-core/app/legalIdentityVerify", obj.toString());
        Log.e(TAG, resultParams.more);
        if (!resultParams.isOK) {
            mUIHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }

        Message msg;
        JSONObject jsonObject = JSON.parseObject(resultParams.more);
        // Code 0 proceeds to the application screen, code 2 closes the page, and any other code
        // shows the server msg.
        if (jsonObject.getIntValue("code") == 0) {//法人验证成功
            msg = mUIHandler.obtainMessage(MSG_CHECK_LEGAL_INFO_OK);
        } else if (jsonObject.getIntValue("code") == 2) {
            msg = mUIHandler.obtainMessage(MSG_APPLY_CODE_INVALID, jsonObject.getString("msg"));
        } else {
            msg = mUIHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, jsonObject.getString("msg"));
        }
        mUIHandler.sendMessage(msg);
    };

    /**
     * Launches this page with a business type, which onCreate reads back and also turns into
     * bizCode.
     */
    public static void start(Context context, int type) {
        Intent intent = new Intent(context, LegalOCRCollectActivity.class);
        intent.putExtra(KEY_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login values must be read before any recognition result arrives, because the
        // front-OK case compares against them.
        sp = getSharedPreferences("admin", MODE_PRIVATE);
        editor = sp.edit();
        mType = getIntent().getIntExtra(KEY_TYPE, 0);
        mBizCode = String.valueOf(mType);
        mLoginName = sp.getString("name", "");
        mLoginIdNum = sp.getString("idNum", "");

        // initThread must run before the post below, because it creates mNewThreadHandler.
        initView();
        initThread();
        initData();

        // This dialog is dismissed by whichever message getApplyCode sends.
        showProgressDlg("加载中...");
        mNewThreadHandler.post(getApplyCode);//获取存证标识
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued Runnables that have not started yet and quits the looper so that the
        // background thread ends with the activity.
        if (mNewThreadHandler != null) {
            mNewThreadHandler.removeCallbacks(getApplyCode);
            mNewThreadHandler.removeCallbacks(recognizeIdCardFront);
            mNewThreadHandler.removeCallbacks(recognizeIdCardBack);
            mNewThreadHandler.removeCallbacks(recognizeBusinessLicense);
            mNewThreadHandler.removeCallbacks(legalIdentityVerify);
            mNewThreadHandler.getLooper().quit();
        }
    }

    private void initView() {
        LinearLayout pratLevel = findViewById(R.id.prat_level);
        pratLevel.setOnClickListener(this);
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("上传证照");

        ivIdCardGH = findViewById(R.id.iv_idcard_gh);
        ivIdCardRX = findViewById(R.id.iv_idcard_rx);
        ivBusinessLicense = findViewById(R.id.iv_business_license);

        ivIdCardGH.setOnClickListener(this);
        ivIdCardRX.setOnClickListener(this);
        ivBusinessLicense.setOnClickListener(this);

        Button facesCheck = findViewById(R.id.check_info);
        facesCheck.setOnClickListener(this);
    }

    private void initThread() {
        // A single thread serves every request, which keeps the token fetch ahead of any
        // recognition posted later.
        HandlerThread mNewThread = new HandlerThread("HandlerNewThread");
        mNewThread.start();
        mNewThreadHandler = new Handler(mNewThread.getLooper());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //申请CA操作结束 关闭当前页面
        if (requestCode == REQ_APPLY_CA && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_idcard_rx://身份证 人像面
                // Opens the album picker. Its callback takes the first returned path, shows the
                // progress dialog and posts the front recognition. The other two image cases below
                // differ only in the path field and the Runnable they use.
                EasyPhotos.createAlbum(this, true, GlideEngine.getInstance())
                        .setFileProviderAuthority("com.velnenix.gxq.fileprovider")
                        .setOriginalMenu(true, true, null).setPuzzleMenu(false)
                        .start(new SelectCallback() {
                            @Override
                            public void onResult(ArrayList<Photo> resultPhotos, ArrayList<String> resultPaths, boolean isOriginal) {
                                showProgressDlg("正在识别...");
                                mIdCardFrontPath = resultPaths.get(0);
                                mNewThreadHandler.post(recognizeIdCardFront);
                            }
                        });
                break;
            case R.id.iv_idcard_gh://身份证 国徽面
                EasyPhotos.createAlbum(this, true, GlideEngine.getInstance())
                        .setFileProviderAuthority("com.velnenix.gxq.fileprovider")
                        .setOriginalMenu(true, true, null).setPuzzleMenu(false)
                        .start(new SelectCallback() {
                            @Override
                            public void onResult(ArrayList<Photo> resultPhotos, ArrayList<String> resultPaths, boolean isOriginal) {
                                showProgressDlg("正在识别...");
                                mIdCardBackPath = resultPaths.get(0);
                                mNewThreadHandler.post(recognizeIdCardBack);
                            }
                        });
                break;
            case R.id.iv_business_license://营业执照
                EasyPhotos.createAlbum(this, true, GlideEngine.getInstance())
                        .setFileProviderAuthority("com.velnenix.gxq.fileprovider")
                        .setOriginalMenu(true, true, null).setPuzzleMenu(false)
                        .start(new SelectCallback() {
                            @Override
                            public void onResult(ArrayList<Photo> resultPhotos, ArrayList<String> resultPaths, boolean isOriginal) {
                                showProgressDlg("正在识别...");
                                mBusinessLicensePath = resultPaths.get(0);
                                mNewThreadHandler.post(recognizeBusinessLicense);
                            }
                        });
                break;
            case R.id.check_info:
                // Prompts for the first missing item in order: front, back, then license.
                if (!isRecognizeFrontSuc) {
                    showToast("请上传身份证人像面照片");
                    return;
                }

                if (!isRecognizeBackSuc) {
                    showToast("请上传身份证国徽面照片");
                    return;
                }

                if (!isRecognizeLicenseSuc) {
                    showToast("请上传营业执照照片");
                    return;
                }

                // The dialog stays visible until legalIdentityVerify reports back through
                // mUIHandler.
                showProgressDlg("正在核验...");
                mNewThreadHandler.post(legalIdentityVerify);
                break;
            case R.id.prat_level:
                finish();
                break;
        }
    }

    private void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_legal_ocr_collect;
    }
}
