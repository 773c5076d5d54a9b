/*
 * Collects a handwritten signature, uploads it as Base64 together with the signing context, and
 * then opens the signing screen that matches the certificate type chosen earlier. The drawing area
 * is a GestureSignatureView inside a container rotated by 90 degrees, so the pad is used in
 * landscape while the activity keeps its orientation. Saving is refused until the view reports a
 * touch, and then it must be confirmed in a dialog. The upload runs on a worker thread and reports
 * through an EventHandler to processMsg, which routes on the signType extra. Back either finishes
 * or restarts MainActivity, depending on the flag the screen was launched with.
 */
package com.velnenix.gxq.sign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ToastUtils;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CommonDialog;
import com.velnenix.gxq.ca.util.Base64BitmapUtil;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.sign.util.GestureSignatureView;

import me.jessyan.autosize.internal.CancelAdapt;

/**
 * 手写签名页面
 */

public class SignCollectActivity extends BaseActivity implements CancelAdapt {

    /**
     * Extra name that also tells onBackPressed how the screen was started; a missing extra reads
     * as 0.
     */
    private static final String KEY_FLAG = "key_flag";//保存标志键码
    GestureSignatureView signatureView;//签名view
    Button signClear;//清空按钮
    Button signSave;//保存按钮
    private static final int MSG_SAVE_SIGN_IMAGE_OK = 0x00;//保存签名图片成功
    private static final int MSG_SAVE_SIGN_IMAGE_FAIL = 0x01;//保存签名图片失败
    /**
     * Nonzero only when the screen was started through startForResult with a nonzero flag.
     */
    private int mFlag;

    private Handler mUIHandler = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sign_collect;
    }

    /**
     * Starts without KEY_FLAG, so mFlag is 0 and the back key goes to MainActivity.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, SignCollectActivity.class));
    }

    /**
     * The flag serves as both the extra and the request code; a flag of 0 behaves like start for
     * the back key.
     */
    public static void startForResult(Activity activity, int flag) {
        Intent intent = new Intent(activity, SignCollectActivity.class);
        intent.putExtra(KEY_FLAG, flag);
        activity.startActivityForResult(intent, flag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBar("手写签名", true);//设置标题和返回动作
        getToolbar().setBackgroundColor(0xff0070bf);//设置标题栏的背景色
        getToolbar().setTitleTextColor(0xffffffff);//设置标题栏字体色
        signatureView = findViewById(R.id.sign_write);
        signClear = findViewById(R.id.sign_clear);
        signSave = findViewById(R.id.sign_save);
        //清空签名点击事件
        signClear.setOnClickListener(v -> signatureView.clear());
        //保存点击事件
        signSave.setOnClickListener(v -> {
            //判断用户是否滑动过签字区域
            if (!signatureView.getTouched()) {
                // getTouched reports whether the pad has been drawn on, so an untouched pad never
                // reaches the confirm dialog or the upload.
                showToast("请先进行签名");
                return;
            }
            showDialog("是否确认保存手写签名");//显示弹框
        });
        //使签名板以手机水平方向显示
        DisplayMetrics displayMetrics = new DisplayMetrics();
        //获取屏幕信息
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        //获取view实例
        LinearLayout mRoot = findViewById(R.id.needRotation);
        // The container takes the screen height as its width and the screen width as its height,
        // is rotated 90 degrees about its centre, and is shifted so its centre sits at the screen
        // centre. On a 1080 by 1920 screen it becomes 1920 by 1080, with Y = (1920 - 1080) / 2 =
        // 420 and X = -420, so after rotation it covers the whole screen. Integer division drops
        // half a pixel when the difference is odd.
        mRoot.setLayoutParams(new LinearLayout.LayoutParams(displayMetrics.heightPixels, displayMetrics.widthPixels));
        mRoot.setRotation(90);
        mRoot.setY((displayMetrics.heightPixels - displayMetrics.widthPixels) / 2);
        mRoot.setX((displayMetrics.widthPixels - displayMetrics.heightPixels) / 2);
        // PriviewPdfActivity starts this screen without KEY_FLAG, so on that path mFlag is 0.
        mFlag = getIntent().getIntExtra(KEY_FLAG, 0);
        //创建handler处理器
        initializeHandler();
    }

    @Override
    public void onBackPressed() {
        // With a flag, the screen just closes back to its caller; without one, it starts
        // MainActivity as the only task, which discards this screen and the rest of the back
        // stack.
        if (mFlag != 0) {
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }


    @Override
    protected void onDestroy() {
        if (mUIHandler != null) {
            // Drops pending messages and unlinks the activity, so a late upload result goes to the
            // base handler instead.
            mUIHandler.removeCallbacksAndMessages(null);
            ((EventHandler) mUIHandler).curAT = null;
        }
        super.onDestroy();
    }

    @Override
    public void showDialog(String msg) {
        //显示是否确认保存签字
        CommonDialog dialog = new CommonDialog(this);
        dialog.setContent(msg)
                .isConfirmed(true)
                .setOnClickListener((dia, isConfirm) -> {
                    // The pad is rendered to a bitmap and encoded as Base64 on the UI thread; only
                    // the upload itself moves to a worker thread.
                    dia.dismiss();
                    //显示等待框
                    showProgressDlg("正在保存签名");
                    //提取手写签名图片-->转为Base64字符串
                    String signImageBase64 = Base64BitmapUtil.bitmapToBase64(signatureView.save());
                    //封装转发数据
                    JSONObject param = new JSONObject();
                    param.put("signImage", signImageBase64);
                    param.put("bizId", getIntent().getStringExtra("bizId"));
                    param.put("clientCode", getIntent().getStringExtra("clientCode"));
                    SharedPreferences spf = getSharedPreferences("admin", MODE_PRIVATE);
                    // idNum comes from the same "admin" preferences used by the preview screen; a
                    // missing value is sent as "".
                    param.put("idNum", spf.getString("idNum", ""));
                    //调用请求方法
                    saveSignImage(param.toJSONString());
                });
        dialog.show();
    }

    /**
     * 创建Handler处理器
     **/
    private void initializeHandler() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mUIHandler = new SignCollectActivity.EventHandler(SignCollectActivity.this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mUIHandler = new SignCollectActivity.EventHandler(SignCollectActivity.this, looper);
        } else {
            mUIHandler = null;
        }
    }

    /**
     * 消息处理
     **/
    private void processMsg(Message msg) {
        // Every result closes the progress dialog first, so both branches and any unknown code
        // leave no dialog showing.
        hideProgressDlg();
        switch (msg.what) {
            case MSG_SAVE_SIGN_IMAGE_OK:
                //保存签名信息成功
                String signType = getIntent().getStringExtra("signType");//获取之前人脸验证传来的签字类型
                // signType is the extra set by PriviewPdfActivity: "0" opens the hard certificate
                // screen, "1" opens the soft certificate screen, and any other value, including
                // "2" or a missing extra, opens the cloud signing screen, which alone receives
                // idNum and signType instead of userId.
                Intent intent;
                //签字类型跳转签名页面
                if ("0".equals(signType)) {
                    //硬盾证书签字页面
                    intent = new Intent(SignCollectActivity.this, SimCaSignActivity.class);
                    intent.putExtra("waitSignRecId", getIntent().getStringExtra("waitSignRecId"));
                    intent.putExtra("userId", getSharedPreferences("admin", MODE_PRIVATE).getString("userId", ""));
                    intent.putExtra("bizId", getIntent().getStringExtra("bizId"));
                    intent.putExtra("clientCode", getIntent().getStringExtra("clientCode"));
                } else if ("1".equals(signType)) {
                    //软盾证书签字页面
                    intent = new Intent(SignCollectActivity.this, MctkSignActivity.class);
                    intent.putExtra("waitSignRecId", getIntent().getStringExtra("waitSignRecId"));
                    intent.putExtra("userId", getSharedPreferences("admin", MODE_PRIVATE).getString("userId", ""));
                    intent.putExtra("bizId", getIntent().getStringExtra("bizId"));
                    intent.putExtra("clientCode", getIntent().getStringExtra("clientCode"));
                } else {
                    //跳转至云签签批页
                    intent = new Intent(SignCollectActivity.this, YqCaSignActivity.class);
                    intent.putExtra("waitSignRecId", getIntent().getStringExtra("waitSignRecId"));
                    intent.putExtra("idNum", getSharedPreferences("admin", MODE_PRIVATE).getString("idNum", ""));
                    intent.putExtra("signType", signType);
                    intent.putExtra("bizId", getIntent().getStringExtra("bizId"));
                    intent.putExtra("clientCode", getIntent().getStringExtra("clientCode"));
                }
                startActivity(intent);
                // Finishing here keeps the signature pad out of the back stack once the signature
                // is stored.
                finish();
                break;
            case MSG_SAVE_SIGN_IMAGE_FAIL:
                //保存签名失败，进行提示
                ToastUtils.showShort((String) msg.obj);
                break;
            default:
                break;
        }
    }

    /**
     * Posts the JSON on a worker thread; success needs both a transport success and a response
     * code of "0", and each outcome is sent to mUIHandler as a message.
     */
    private void saveSignImage(String param) {
        new Thread() {
            @Override
            public void run() {
                String url = "http://gxq-server.example:9538/gxq-core/sign/saveSignImage";
                ResultParams params = HttpRequest.sendPost(url, param);
                if (params.isOK) {
                    JSONObject object = JSONObject.parseObject(params.more);
                    if ("0".equals(object.getString("code"))) {
                        mUIHandler.sendEmptyMessage(MSG_SAVE_SIGN_IMAGE_OK);
                    } else {
                        Message message = mUIHandler.obtainMessage(MSG_SAVE_SIGN_IMAGE_FAIL, object.getString("msg"));
                        mUIHandler.sendMessage(message);
                    }
                } else {
                    Message message = mUIHandler.obtainMessage(MSG_SAVE_SIGN_IMAGE_FAIL, params.more);
                    mUIHandler.sendMessage(message);
                }
            }
        }.start();
    }


    /**
     * 消息处理器
     **/
    private static class EventHandler extends Handler {
        private SignCollectActivity curAT;

        EventHandler(SignCollectActivity AT, Looper looper) {
            super(looper);
            curAT = AT;
        }

        @Override
        public void handleMessage(Message msg) {
            // Unlike the preview screen's handler, this one does not check isFinishing, so a
            // result that arrives between finish and onDestroy is still processed.
            if (curAT != null) {
                curAT.processMsg(msg);
            } else {
                super.handleMessage(msg);
            }
        }
    }
}
