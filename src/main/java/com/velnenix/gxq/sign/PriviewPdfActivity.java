/*
 * Shows a PDF, passed in as the pdfPath extra, inside a WebView running a bundled pdf.js page, and
 * starts a signing flow when the sign button is tapped. The user picks a certificate type, which
 * sets signType. The face capture screen then returns an image that is posted for face comparison,
 * and on success a certificate-binding request follows. Both requests run on worker threads and
 * report back as Message codes to an EventHandler bound to the UI looper, which calls processMsg.
 * After a successful bind the flow moves to SignCollectActivity with the bizId, clientCode,
 * waitSignRecId and signType extras, and this screen finishes.
 */
package com.velnenix.gxq.sign;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ToastUtils;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CollectFaceActivity;
import com.velnenix.gxq.eid.Fragement.MyFragment;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;

import java.io.File;

/**
 * pdf预览页面
 **/
public class PriviewPdfActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code used to start CollectFaceActivity; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int REQ_FACE_VERIFY = 0X65;
    /**
     * Values of Message.what sent from the worker threads and dispatched in processMsg; face and
     * bind results use separate pairs so each branch knows which step of the flow it closes.
     */
    private static final int MSG_FACE_VERIFY_OK = 0X00;
    private static final int MSG_FACE_VERIFY_FAIL = 0X01;
    private static final int MSG_BIND_CERT_OK = 0X0A;
    private static final int MSG_BIND_CERT_FAIL = 0X0B;

    WebView webView;//预览pdf的容器
    Button button;//签字按钮
    SharedPreferences spf; //获取存放用户信息的sharedPreferences对象
    /**
     * Set in the certificate dialog and carried unchanged into the bind request and into the
     * extras for SignCollectActivity.
     */
    private String signType;//签字类型,0:硬盾证书,1:软盾证书,2:云签证书
    /**
     * Created in onCreate and used without a null check by the worker threads in faceVerify and
     * bindCert, so it must exist before the first network call.
     */
    private Handler mUIHandler = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pdf_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBar("赣信签", true);  //标题和返回动作
        webView = (WebView) findViewById(R.id.webView);
        button = (Button) findViewById(R.id.sign_signed);
        //请求pdf预览文件
        webView.loadUrl("file:///android_asset/pdfjs/" + "pdfpreview.html?pdfurl=" + Uri.encode(getIntent().getStringExtra("pdfPath")));
        //配置webView
        WebSettings webSettings = webView.getSettings();
        // JavaScript runs the pdf.js viewer, and file access lets that page, itself loaded from a
        // file URL, read the PDF named in its pdfurl query parameter; Uri.encode escapes that path
        // so that, for example, "/a b.pdf" becomes "%2Fa%20b.pdf" and cannot break the query
        // string.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        // Pinch zoom stays available through the built-in controls, while the on-screen zoom
        // buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccessFromFileURLs(true);
        // 设置是否允许通过 file url 加载的 Javascript 可以访问其他的源，包括其他的文件和 http，https 等其他的源
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        button.setOnClickListener(this::onClick);
        // The "admin" preferences supply the name, idNum and openCa values read later in the flow;
        // a missing key falls back to an empty string.
        spf = getSharedPreferences("admin", Context.MODE_PRIVATE);//获取用户信息的sharedPreferences对象
        //初始化handler
        initializeHandler();
    }

    /**
     * Shows a plain item list; the listener receives the tapped item's index, which onClick maps
     * 0, 1 and 2 to the three certificate types in array order.
     */
    private void showSelectDialog(String[] arr, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setItems(arr, listener)
                .create()
                .show();
    }

    @Override
    public void onClick(View v) {
        /*签字步骤：1.选择签字类型,2.进行人脸比对，3.初始化签字服务,4.手写签字,5.(保存，查看，合成)pdf*/
            /*选择签字证书类型*/
        showSelectDialog(new String[]{"硬盾证书", "软盾证书", "云签证书"}, (dialog, which) -> {
            switch (which) {
                case 0:
                    //选择硬盾证书
                    String openCa = spf.getString("openCa", "");
                    // The hard certificate counts as issued only when the stored openCa value is
                    // exactly "00"; a missing key yields "" and is rejected with a toast.
                    if ("00".equals(openCa)) {
                        signType = "0";
                        gotoFaceCheck();
                    } else {
                        showToast("未申领硬盾证书,请至个人中心申领硬盾证书");
                    }
                    break;
                case 1:
                    //选择软盾证书
                    signType = "1";
                    String yqCaState = "";
                    //根据.dat文件查看用户是否申领了软盾证书
                    File[] files = getExternalFilesDir(null).listFiles();
                    Log.e(MyFragment.class.getName(), "len:" + files.length);
                    if (files.length > 0) {
                        for (File file : files) {
                            String fileName = file.getName();
                            Log.e(MyFragment.class.getName(), "fileName:" + fileName);
                            if (fileName.contains(".dat")) {
                                //用户申领了软盾证书
                                yqCaState = "00";
                                break;
                            }
                        }
                    }
                    if ("00".equals(yqCaState)) {
                        gotoFaceCheck();
                    } else {
                        showToast("未申领软盾证书,请至个人中心申领软盾证书");
                    }
                    break;
                case 2:
                    //云签证书
                    signType = "2";
                    // The cloud certificate needs no local check and goes straight to face
                    // capture.
                    gotoFaceCheck();
                    break;
                default:
                    break;
            }
        });
    }

    //处理人脸比对图片结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures and results for other request codes are ignored, which leaves the
        // screen idle.
        if (requestCode == REQ_FACE_VERIFY && resultCode == RESULT_OK) {
            String image = data.getStringExtra("faceImg");
            // Only whether an image arrived is logged; a null image is still put into the request.
            Log.e(PriviewPdfActivity.class.getName(), "image received:" + (image != null));//获取人脸比对的图片数据
            //上送人脸比对参数
            JSONObject faceParam = new JSONObject();
            faceParam.put("name", spf.getString("name", ""));
            faceParam.put("idNum", spf.getString("idNum", ""));
            faceParam.put("image", image);
            faceParam.put("clientCode", getIntent().getStringExtra("clientCode"));
            Log.e(PriviewPdfActivity.class.getName(), "bizId:" + getIntent().getStringExtra("bizId"));
            faceParam.put("bizId", getIntent().getStringExtra("bizId"));
            //显示等待进度框
            showProgressDlg("正在进行人脸比对,请稍候");
            //调用请求方法
            faceVerify(faceParam);
        }
    }

    /**
     * 跳转人脸验证界面
     **/
    private void gotoFaceCheck() {
        // Started for a result so that the captured face image comes back through onActivityResult
        // under REQ_FACE_VERIFY.
        Intent intent = new Intent(PriviewPdfActivity.this, CollectFaceActivity.class);
        startActivityForResult(intent, REQ_FACE_VERIFY);
    }

    @Override
    protected void onDestroy() {
        // Queued messages are dropped and the handler's activity reference is cleared, so a worker
        // thread that finishes after destruction cannot reach processMsg.
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
            if (mUIHandler instanceof EventHandler) {
                ((EventHandler) mUIHandler).curAT = null;
            }
        }
        super.onDestroy();
    }

    /**
     * 创建Handler对象
     **/
    private void initializeHandler() {
        Looper looper;
        // onCreate runs on the UI thread, where myLooper returns the main looper; the main-looper
        // branch covers a call from a thread that has no looper.
        if ((looper = Looper.myLooper()) != null) {
            mUIHandler = new EventHandler(PriviewPdfActivity.this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mUIHandler = new EventHandler(PriviewPdfActivity.this, looper);
        } else {
            mUIHandler = null;
        }
    }

    /**
     * 消息处理
     **/
    private void processMsg(Message msg) {
        switch (msg.what) {
            case MSG_FACE_VERIFY_OK:
                //人脸比对成功
                hideProgressDlg();
                //隐藏进度框
                showProgressDlg("正在为您初始化签署环境,请稍后");
                //配置绑定证书参数
                JSONObject bindParam = new JSONObject();
                bindParam.put("bizId", getIntent().getStringExtra("bizId"));
                bindParam.put("name", spf.getString("name", ""));//姓名
                bindParam.put("idNum", spf.getString("idNum", ""));//身份证号
                bindParam.put("clientCode", getIntent().getStringExtra("clientCode"));
                // Carries the type picked in onClick, so the server binds the matching kind of
                // certificate.
                bindParam.put("signType", signType);//签字类型
                //调用证书绑定方法
                bindCert(bindParam.toString());
                break;
            case MSG_FACE_VERIFY_FAIL:
                hideProgressDlg();
                //显示提示信息
                ToastUtils.showShort((String) msg.obj);
                break;
            case MSG_BIND_CERT_OK:
                hideProgressDlg();
                //绑定证书成功后的跳转页面
                Intent signCollectIntent = new Intent(PriviewPdfActivity.this, SignCollectActivity.class);
                signCollectIntent.putExtra("waitSignRecId", getIntent().getStringExtra("waitSignRecId"));
                signCollectIntent.putExtra("idNum", spf.getString("idNum", ""));
                signCollectIntent.putExtra("bizId", getIntent().getStringExtra("bizId"));
                signCollectIntent.putExtra("clientCode", getIntent().getStringExtra("clientCode"));
                signCollectIntent.putExtra("signType", signType);//签字类型
                startActivity(signCollectIntent);
                finish();
                break;
            case MSG_BIND_CERT_FAIL:
                //绑定证书失败，进行提示
                hideProgressDlg();
                ToastUtils.showShort((String) msg.obj);
            default:
                hideProgressDlg();
                break;
        }
    }

    /**
     * 人脸比对
     **/
    private void faceVerify(JSONObject param) {
        // The network call runs off the UI thread, and each of its three outcomes is sent back
        // through mUIHandler, so dialogs and toasts are only touched on the looper thread.
        new Thread() {
            @Override
            public void run() {
                String url = "http://gxq-server.example:9538/gxq-core/auth/verifyFace";
                ResultParams params = HttpRequest.sendPost(url, param.toString());
                // isOK reflects the transport result and more holds the response body or the error
                // text; success also needs the JSON code field to equal "0", otherwise the
                // server's msg becomes the failure text.
                if (params.isOK) {
                    JSONObject object = JSONObject.parseObject(params.more);
                    if ("0".equals(object.getString("code"))) {
                        mUIHandler.sendEmptyMessage(MSG_FACE_VERIFY_OK);
                    } else {
                        Message message = mUIHandler.obtainMessage(MSG_FACE_VERIFY_FAIL, object.getString("msg"));
                        mUIHandler.sendMessage(message);
                    }
                } else {
                    Message message = mUIHandler.obtainMessage(MSG_FACE_VERIFY_FAIL, params.more);
                    mUIHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * 绑定证书
     **/
    private void bindCert(String param) {
        // Same pattern as faceVerify: a worker thread posts the already serialised bind JSON and
        // maps the result to MSG_BIND_CERT_OK or MSG_BIND_CERT_FAIL.
        new Thread() {
            @Override
            public void run() {
                String url = "http://gxq-server.example:9538/gxq-core/cert/signerCertBind";
                ResultParams params = HttpRequest.sendPost(url, param);
                if (params.isOK) {
                    JSONObject object = JSONObject.parseObject(params.more);
                    if ("0".equals(object.getString("code"))) {
                        mUIHandler.sendEmptyMessage(MSG_BIND_CERT_OK);
                    } else {
                        Message message = mUIHandler.obtainMessage(MSG_BIND_CERT_FAIL, object.getString("msg"));
                        mUIHandler.sendMessage(message);
                    }
                } else {
                    Message message = mUIHandler.obtainMessage(MSG_BIND_CERT_FAIL, params.more);
                    mUIHandler.sendMessage(message);
                }
            }
        }.start();
    }


    /**
     * 消息处理器
     **/
    private static class EventHandler extends Handler {
        /**
         * Held directly and cleared in onDestroy; because the class is static it holds no implicit
         * reference to the outer activity.
         */
        private PriviewPdfActivity curAT;

        EventHandler(PriviewPdfActivity AT, Looper looper) {
            super(looper);
            curAT = AT;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the activity is finishing, or after onDestroy cleared
            // curAT, go to the base Handler, which does nothing with them.
            if (curAT != null && !curAT.isFinishing()) {
                curAT.processMsg(msg);
            } else {
                super.handleMessage(msg);
            }
        }
    }
}
