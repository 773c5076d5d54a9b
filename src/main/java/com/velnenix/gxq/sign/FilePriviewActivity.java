/*
 * Shows a document that is waiting to be signed, then takes the user through the steps to sign it:
 * pick a certificate type, enter a name and ID number in a popup, capture a face, verify the face
 * on the server, and bind the certificate. After that it hands over to SignCollectActivity. Each
 * network call runs on its own thread and posts its outcome to mUIHandler, so processMsg handles
 * every reply on the UI thread. The chosen signType, the popup's name and idCard fields, and
 * waitSignRecId from the first query are all shared state. They are set in that order before the
 * later requests read them.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ToastUtils;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CollectFaceActivity;
import com.velnenix.gxq.eid.Fragement.MyFragment;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FilePriviewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * name and idCard are bound only inside showPopupWindow and point at the fields of the most
     * recent popup. onActivityResult and processMsg read their text.
     */
    TextView name, idCard;
    Button button;
    /**
     * Each request has an OK/FAIL pair of codes, grouped by tens. Worker threads send them and
     * processMsg switches on them.
     */
    private static final int MSG_FACE_VERIFY_OK = 0;
    private static final int MSG_FACE_VERIFY_FAIL = 1;
    private static final int MSG_BIND_CERT_OK = 10;
    private static final int MSG_BIND_CERT_FAIL = 11;
    private static final int MSG_QUERY_WAIT_SIGN_OK = 20;
    private static final int MSG_QUERY_WAIT_SIGN_FAIL = 21;


    private Handler mUIHandler = null;
    /**
     * Request code for the face capture activity, matched in onActivityResult.
     */
    private static final int REQ_FACE_VERIFY = 101;
    private PopupWindow mPopWindow;
    WebView webView;
    SharedPreferences spf;

    /**
     * Record id taken from data.id in the query reply and passed on to SignCollectActivity.
     */
    private String waitSignRecId;
    private String signType;//签章类型.0:硬证 1:软证 2:云证


    @Override
    protected int getLayoutId() {
        return R.layout.activity_pdf_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBar("赣信签",true);
        webView = (WebView) findViewById(R.id.webView);
        button = (Button) findViewById(R.id.sign_signed);
        button.setOnClickListener(this);
        // The "admin" preferences supply the openCa flag that gates the hardware certificate
        // choice.
        spf = getSharedPreferences("admin", Context.MODE_PRIVATE);
        initializeHandler();
        // clientCode and bizId form the first query. They are read from the intent again later for
        // the bind request and for the next activity.
        String clientCode = getIntent().getStringExtra("clientCode");
        Log.e(FilePriviewActivity.class.getName(), "clientCode:" + clientCode);
        String bizId = getIntent().getStringExtra("bizId");
        Log.e(FilePriviewActivity.class.getName(), "bizId:" + bizId);
        Map<String, String> map = new HashMap<>();
        map.put("clientCode", clientCode);
        map.put("bizId", bizId);
        // The reply comes back asynchronously as MSG_QUERY_WAIT_SIGN_OK or
        // MSG_QUERY_WAIT_SIGN_FAIL.
        queryWaitSignPath(map);
    }

    /**
     * 显示对话框
     */
    private void showSelectDialog(String[] s, DialogInterface.OnClickListener onclick) {
        // The onclick listener receives the index of the tapped item.
        new AlertDialog.Builder(this).setItems(s, onclick).create().show();
    }


    @Override
    public void onClick(View v) {
        // The item index matches the signType digit: 0 is hardware, 1 is software, 2 is cloud.
        // Every path that succeeds opens the popup.
        showSelectDialog(new String[]{"硬盾证书", "软盾证书", "云签证书"}, (dialog, which) -> {
            switch (which) {
                case 0:
                    // A missing openCa key reads as "", so only a stored "00" lets the hardware
                    // path continue.
                    if ("00".equals(spf.getString("openCa", ""))) {
                        signType = "0";
                        showPopupWindow();
                    } else {
                        showToast("未申领硬盾证书,请至个人中心申领硬盾证书");
                    }
                    break;
                case 1:
                    // signType is set before the file check, so it stays "1" even when no
                    // certificate file is found.
                    signType = "1";
                    //判断软盾证书是否存在
                    File files[] = getExternalFilesDir(null).listFiles();
                    String retCode = "";
                    Log.e(MyFragment.class.getName(), "len:" + files.length);
                    if (files.length > 0) {
                        for (File file : files) {
                            Log.e(MyFragment.class.getName(), "fileName:" + file.getName());
                            if (file.getName().contains("cert.dat")) {
                                retCode = "00";
                                break;
                            }
                        }
                    }
                    if ("00".equals(retCode)) {
                        showPopupWindow();
                    } else {
                        showToast("未申领软盾证书,请至个人中心申领软盾证书");
                    }
                    break;
                case 2:
                    // The cloud certificate needs no local check.
                    signType = "2";
                    showPopupWindow();
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a capture that finished with RESULT_OK continues. The name and ID number come from
        // the popup's text fields.
        if (requestCode == REQ_FACE_VERIFY && resultCode == RESULT_OK) {
            String image = data.getStringExtra("faceImg");
            Log.e(FilePriviewActivity.class.getName(), "image received:" + (image != null));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", name.getText().toString());
            jsonObject.put("idNum", idCard.getText().toString());
            jsonObject.put("image", image);
            // This progress dialog stays up until processMsg hides it when the verification reply
            // arrives.
            showProgressDlg("正在进行人脸比对,请稍候");
            faceVerify(jsonObject);
        }
    }

    private void gotoFaceCheck() {
        startActivityForResult(new Intent(this, CollectFaceActivity.class), REQ_FACE_VERIFY);
    }

    /**
     * Prefers the calling thread's looper and falls back to the main looper. Because onCreate
     * calls this on the main thread, the first branch normally applies.
     */
    private void initializeHandler() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mUIHandler = new FilePriviewActivity.EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mUIHandler = new FilePriviewActivity.EventHandler(this, looper);
        } else {
            mUIHandler = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending replies and clears the handler's activity reference. A thread that
        // finishes later then falls through to Handler's default handleMessage instead of touching
        // this activity.
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
            ((EventHandler) mUIHandler).curAT = null;
        }
        super.onDestroy();
    }

    /**
     * The handler is a static nested class holding the activity in a plain field, so onDestroy can
     * clear the reference.
     */
    private static class EventHandler extends Handler {
        private FilePriviewActivity curAT;

        EventHandler(FilePriviewActivity activity, Looper looper) {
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

    private void processMsg(Message msg) {
        switch (msg.what) {
            // Face verification succeeded, so the next step is binding the certificate. Hiding and
            // then showing the progress dialog swaps its text.
            case MSG_FACE_VERIFY_OK:
                hideProgressDlg();
                showProgressDlg("正在为您初始化签署环境,请稍后");
                //人脸比对通过后，将证书绑定到账号中
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bizId", getIntent().getStringExtra("bizId"));
                jsonObject.put("name", name.getText().toString());
                jsonObject.put("idNum", idCard.getText().toString());
                jsonObject.put("clientCode", getIntent().getStringExtra("clientCode"));
                jsonObject.put("signType", signType);
                bindCert(jsonObject.toString());
                break;
            case MSG_FACE_VERIFY_FAIL:
                hideProgressDlg();
                ToastUtils.showShort((String) msg.obj);
                break;
            // Binding succeeded. The record id, ID number, intent values and signType go to
            // SignCollectActivity, and this screen finishes.
            case MSG_BIND_CERT_OK:
                hideProgressDlg();
                Intent intent = new Intent(FilePriviewActivity.this, SignCollectActivity.class);
                intent.putExtra("waitSignRecId", waitSignRecId);
                intent.putExtra("idNum", idCard.getText().toString());
                intent.putExtra("bizId", getIntent().getStringExtra("bizId"));
                intent.putExtra("clientCode", getIntent().getStringExtra("clientCode"));
                intent.putExtra("signType", signType);
                startActivity(intent);
                finish();
                break;
            case MSG_BIND_CERT_FAIL:
                hideProgressDlg();
                ToastUtils.showShort((String) msg.obj);
                break;
            case MSG_QUERY_WAIT_SIGN_OK:
                String result = (String) msg.obj;
                Log.e(FilePriviewActivity.class.getName(), "result:" + result);
                JSONObject object = JSONObject.parseObject(JSONObject.parseObject(result).getString("data"));
                if (object == null) {
                    ToastUtils.showShort(JSONObject.parseObject(result).getString("msg"));
                    break;
                }
                waitSignRecId = object.getString("id");
                String pdfPath = object.getString("pdfPath");
                // A null pdfPath gives a null scheme. Only http or https paths are loaded,
                // URL-encoded as the pdfurl parameter of the bundled pdf.js page. Any other scheme
                // leaves the WebView empty.
                String pdfScheme = pdfPath == null ? null : Uri.parse(pdfPath).getScheme();
                if ("http".equalsIgnoreCase(pdfScheme) || "https".equalsIgnoreCase(pdfScheme)) {
                    webView.loadUrl("file:///android_asset/pdfjs/pdfpreview.html?pdfurl=" + Uri.encode(pdfPath));
                }
                // These settings are applied in the same handler pass as loadUrl. They turn on
                // JavaScript, which the pdf.js viewer runs on, along with file access and zoom
                // without on-screen controls.
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(true);
                settings.setSupportZoom(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setAllowFileAccessFromFileURLs(true);
                settings.setAllowUniversalAccessFromFileURLs(true);
                break;
            case MSG_QUERY_WAIT_SIGN_FAIL:
                ToastUtils.showShort((String) msg.obj);
                break;
            // Any unrecognised code just hides the progress dialog.
            default:
                hideProgressDlg();
                break;
        }
    }

    /**
     * 人脸认证
     *
     * @param infoJson 请求数据
     */
    private void faceVerify(JSONObject infoJson) {
        // Posts the JSON on a new thread. Success needs both a transport-level OK and a body code
        // of "0". Otherwise the failure message carries either the server's msg or the transport's
        // result.more text.
        new Thread() {
            @Override
            public void run() {
                ResultParams result = HttpRequest.sendPost("http://sign.example:9538/gxq-core/auth/verifyFace", infoJson.toString());
                if (result.isOK) {
                    JSONObject object = JSONObject.parseObject(result.more);
                    // Writing the check as "0".equals treats a missing code as a failure.
                    if ("0".equals(object.getString("code"))) {
                        mUIHandler.sendEmptyMessage(MSG_FACE_VERIFY_OK);
                    } else {
                        Message msg = mUIHandler.obtainMessage(MSG_FACE_VERIFY_FAIL, object.getString("msg"));
                        mUIHandler.sendMessage(msg);
                    }
                } else {
                    Message msg = mUIHandler.obtainMessage(MSG_FACE_VERIFY_FAIL, result.more);
                    mUIHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * 人脸验证成功后绑定证书
     *
     * @param infoJson 绑定信息
     */
    private void bindCert(String infoJson) {
        // Follows the same pattern as faceVerify: success needs a transport OK and code "0", and
        // any other case sends MSG_BIND_CERT_FAIL with an error text.
        new Thread() {
            @Override
            public void run() {
                ResultParams result = HttpRequest.sendPost("http://sign.example:9538/gxq-core/cert/signerCertBind", infoJson);
                if (result.isOK) {
                    JSONObject object = JSONObject.parseObject(result.more);
                    if ("0".equals(object.getString("code"))) {
                        mUIHandler.sendEmptyMessage(MSG_BIND_CERT_OK);
                    } else {
                        Message msg = mUIHandler.obtainMessage(MSG_BIND_CERT_FAIL, object.getString("msg"));
                        mUIHandler.sendMessage(msg);
                    }
                } else {
                    Message msg = mUIHandler.obtainMessage(MSG_BIND_CERT_FAIL, result.more);
                    mUIHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Unlike the other requests, this one does not inspect the code here. The whole body goes to
     * processMsg, which checks its data field.
     */
    private void queryWaitSignPath(Map<String, String> data) {
        new Thread() {
            @Override
            public void run() {
                ResultParams result = HttpRequest.sendPost("http://sign.example:9538/gxq-core/api/sign/queryWaitSignInfo", data);
                Message msg;
                if (result.isOK) {
                    msg = mUIHandler.obtainMessage(MSG_QUERY_WAIT_SIGN_OK, result.more);
                } else {
                    msg = mUIHandler.obtainMessage(MSG_QUERY_WAIT_SIGN_FAIL, result.more);
                }
                mUIHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Builds a new focusable popup on each call and rebinds name and idCard to its fields. The
     * next_step button dismisses the popup before launching face capture, so capture starts only
     * after the details are entered.
     */
    private void showPopupWindow() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_window, null);
        mPopWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setContentView(popupView);
        name = (TextView) popupView.findViewById(R.id.name);
        idCard = (TextView) popupView.findViewById(R.id.idCard);
        popupView.findViewById(R.id.next_step).setOnClickListener(view -> {
            mPopWindow.dismiss();
            gotoFaceCheck();
        });
        //设置弹窗位置
        View rootView = getWindow().getDecorView();
        // Centred over the window's decor view.
        mPopWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }
}
