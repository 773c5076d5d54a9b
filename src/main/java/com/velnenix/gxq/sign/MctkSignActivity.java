/*
 * Runs a PDF signing flow with a mobile soft certificate. On creation it shows a PIN keyboard and
 * verifies the PIN against the certificate. A worker thread then downloads the record's PDF and
 * its list of signature positions, and applies one detached SM2/SM3 signature per position,
 * feeding each output file into the next pass. The final file is uploaded with the record and user
 * IDs, and the user is returned to the main screen. Worker threads never touch the UI; they post
 * numbered messages to a Handler that routes them to processMsg on the Looper thread.
 */
package com.velnenix.gxq.sign;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ToastUtils;
import com.dalroza.simeidlib.admin.SdkBuilder;
import com.dalroza.softsdk.control.CertInfo;
import com.dalroza.softsdk.control.SoftCertControlPro;
import com.itextpdf.signatures.PdfSignatureAppearance;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.ca.util.CertificateUtil;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.callelor.pdf.signatures.PCPDFSignatureUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MctkSignActivity extends BaseActivity {

    /**
     * Codes that worker threads post to the handler. The PIN, signing and upload steps each have
     * an OK and a FAIL code, and processMsg switches on them.
     */
    private static final int MSG_CHECK_PIN_OK = 0;
    private static final int MSG_CHECK_PIN_FAIL = 1;
    private static final int MSG_SIGN_OK = 20;
    private static final int MSG_SIGN_FAIL = 21;
    private static final int MSG_SEND_SIGN_RESULT_OK = 30;
    private static final int MSG_SEND_SIGN_RESULT_FAIL = 31;
    /**
     * Kept in a field so the PIN callback and the show call on the UI thread use the same builder.
     */
    SdkBuilder.SaveKeyboardbuilder saveKeyboardbuilder;
    /**
     * Opened in onCreate after checkCAPin has started. It is later read for the stored userId,
     * which falls back to an empty string when absent.
     */
    SharedPreferences spf;
    Handler mUIHandler = null;
    /**
     * Set by the PIN callback before verification, then reused for every p1Sign call in the
     * signing loop.
     */
    String userPin;
    /**
     * Path of the last file in the signing chain. The worker thread writes it and sendSignResult
     * reads it.
     */
    private String signPdfPath;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_casign;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before checkCAPin runs, because the PIN callback posts to
        // mUIHandler.
        initializeHandler();
        checkCAPin();
        spf = getSharedPreferences("admin", MODE_PRIVATE);

    }

    /**
     * Binds the handler to the current thread's Looper, which is the main Looper when called from
     * onCreate. The main Looper is the fallback, and the handler stays null only if neither
     * exists.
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

    /**
     * Each step's result arrives here on the handler's Looper, so toasts, dialogs and activity
     * changes happen off the worker threads. A failed PIN check or upload closes the activity. A
     * successful upload always opens MainActivity, and shows the success toast only when the
     * server's JSON code is "0".
     */
    private void processMsg(Message msg) {
        String jsonRet = null;
        switch (msg.what) {
            case MSG_CHECK_PIN_OK:
                // 进入电子签名,PIN校验成功
                showProgressDlg("正在进行电子签名");
                // The record ID comes from the launching Intent extra; sendSignResult reads the
                // same extra.
                mctkPdfSign(getIntent().getStringExtra("waitSignRecId"));
                break;
            case MSG_CHECK_PIN_FAIL:
                jsonRet = (String) msg.obj;
                ToastUtils.showShort(jsonRet);
                finish();
                break;
            case MSG_SIGN_OK:
                sendSignResult();
                break;
            case MSG_SIGN_FAIL:
                jsonRet = (String) msg.obj;
                ToastUtils.showShort(jsonRet);
            case MSG_SEND_SIGN_RESULT_FAIL:
                hideProgressDlg();
                ToastUtils.showShort((String) msg.obj);
                finish();
                break;
            case MSG_SEND_SIGN_RESULT_OK:
                hideProgressDlg();
                JSONObject jsonObject = JSONObject.parseObject((String) msg.obj);
                if ("0".equals(jsonObject.getString("code"))) {
                    ToastUtils.showShort("签署成功");
                } else {
                    ToastUtils.showShort("签名失败,请重新签名");
                }
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Starts a worker that signs once per element returned by getPdfFileSignInfo. Pass i reads the
     * downloaded stream when i is 0, and otherwise the file "(i-1).pdf" written by the previous
     * pass. It writes "i.pdf", or "recId.pdf" on the last pass. With three elements the chain is
     * download → 0.pdf → 1.pdf → recId.pdf, and signPdfPath ends as the path of recId.pdf. Any
     * exception stops the loop and posts MSG_SIGN_FAIL; otherwise MSG_SIGN_OK is posted once after
     * all passes.
     */
    @SuppressLint("NewApi")
    private void mctkPdfSign(final String recId) {
        Thread workThread;
        workThread = new Thread() {
            @Override
            public void run() {
                // Fetched before the element list; this stream feeds only the first pass.
                InputStream pdfInputStream = getFile(recId);
                SoftCertControlPro softCert = SoftCertControlPro.getInstance();
                File dir = getExternalCacheDir();
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                List<PdfSignElement> list = getPdfFileSignInfo(recId);
                // A null list (failed request or no "data" field) and an empty list both end here
                // with a failure message.
                if (list == null || list.isEmpty()) {
                    Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, "获取签名信息失败");
                    mUIHandler.sendMessage(msg);
                    return;
                }
                FileOutputStream fileOutputStream = null;
                for (int i = 0; i < list.size(); i++) {
                    try {

                        String pdfName;

                        // the last signed file is named after the record, intermediate ones after their index
                        if (i == list.size() - 1) {
                            pdfName = recId + ".pdf";
                        } else {
                            pdfName = i + ".pdf";
                        }

                        File cacheDir = getExternalCacheDir();
                        String pdfPath = cacheDir.getAbsolutePath() + File.separator + pdfName;
                        File pdfFile = new File(pdfPath);
                        // Rejects any name that resolves outside the cache directory, such as a
                        // recId containing "../". The IOException is reported through the catch
                        // block like any other signing error.
                        if (!pdfFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                            throw new IOException("invalid file name: " + pdfName);
                        }
                        if (i == list.size() - 1) {
                            signPdfPath = pdfPath;
                        }
                        if (!pdfFile.exists()) {
                            pdfFile.createNewFile();
                        }
                        fileOutputStream = new FileOutputStream(pdfFile);

                        Log.e(MctkSignActivity.class.getName(), "path:" + pdfPath);
                        // The certificate is read again on each pass. It serves both as the signer
                        // and as the one-element chain.
                        CertInfo certInfo = softCert.readCertInfo(getApplicationContext());
                        X509Certificate signerCert = CertificateUtil.getX509Certificate(certInfo.getBase64Cert());
                        Log.e(MctkSignActivity.class.getName(), "base64Cert:" + certInfo.getBase64Cert());

                        PCPDFSignatureUtil pdfSignUtil;
                        if (i == 0) {
                            pdfSignUtil = PCPDFSignatureUtil.getInstance(pdfInputStream, fileOutputStream);
                        } else {
                            pdfSignUtil = PCPDFSignatureUtil.getInstance(new FileInputStream(getExternalCacheDir().getAbsolutePath() + File.separator + (i - 1) + ".pdf"), fileOutputStream);
                        }

                        // Each signature gets a fixed 100 by 50 box at the element's position and
                        // page, and a unique field name "sig0", "sig1" and so on, so each pass
                        // adds a new field. posPage must parse as an integer, or the pass fails.
                        pdfSignUtil.setPageRect(list.get(i).getPosX(), list.get(i).getPosY(), 100, 50, Integer.parseInt(list.get(i).getPosPage()), "sig" + i);
                        pdfSignUtil.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                        pdfSignUtil.setCertificate(signerCert);
                        // The server sends the signature image as Base64 text.
                        pdfSignUtil.setSignatureGraphic(Base64.decode(list.get(i).getSignImage(), Base64.DEFAULT));
                        // 实现接口
                        com.itextpdf.signatures.IExternalSignature externalSignature = new com.itextpdf.signatures.IExternalSignature() {
                            @Override
                            public byte[] sign(byte[] data) {
                                Log.e(MctkSignActivity.class.getName(), "message:" + Base64.encodeToString(data, Base64.DEFAULT));
                                Map<String, String> ret = softCert.p1Sign(userPin, data, getApplicationContext());
                                if ("0".equals(ret.get("code"))) {
                                    Log.e(MctkSignActivity.class.getName(), "byteSize:" + ret.get("signResult").getBytes().length);
                                    Log.e(MctkSignActivity.class.getName(), "signResult:" + ret.get("signResult"));
                                    return Base64.decode(ret.get("signResult"), Base64.DEFAULT);
                                } else {
                                    throw new IllegalStateException(ret.get("code") + ":" + ret.get("message"));
                                }
                            }

                            @Override
                            public String getHashAlgorithm() {
                                return "SM3";
                            }

                            @Override
                            public String getEncryptionAlgorithm() {
                                return "SM2";
                            }
                        };
                        // Reserves 4096 * 100 = 409600 bytes for the CMS signature container. No
                        // CRL, OCSP or timestamp client is passed.
                        pdfSignUtil.signDetached(new BouncyCastleDigest(), externalSignature, new Certificate[]{signerCert}, null, null, null, 4096 * 100, PdfSigner.CryptoStandard.CMS);

                    } catch (Exception ex) {
                        String exStr = ex.toString();

                        // Any exception text containing "signed" is shown as the
                        // overlapping-signature-area message. Other errors are shown as their raw
                        // toString.
                        if (exStr.contains("signed")) {
                            exStr = "签名区域不能重合";
                        }

                        Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, exStr);
                        mUIHandler.sendMessage(msg);
                        Log.e(MctkSignActivity.class.getName(), "ex:" + ex);
                        return;
                    } finally {
                        // Runs after every pass. Closing the download stream after pass 0 does not
                        // affect later passes, because they read from cache files.
                        try {
                            if (pdfInputStream != null) {
                                pdfInputStream.close();
                            }
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (IOException ex) {
                            // Sent without an obj, so the message text that processMsg reads is
                            // null.
                            mUIHandler.sendEmptyMessage(MSG_SIGN_FAIL);
                        }
                    }

                }


                mUIHandler.sendEmptyMessage(MSG_SIGN_OK);
            }
        };
        workThread.start();
    }

    /**
     * On a new thread, uploads the file at signPdfPath with the record ID, the stored userId and
     * sign type "MCTK". It then posts the server's response text with the OK or FAIL code,
     * depending on result.isOK.
     */
    private void sendSignResult() {
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                Intent intent = getIntent();
                String recId = intent.getStringExtra("waitSignRecId");
                params.put("recId", recId);
                params.put("userId", spf.getString("userId", ""));
                params.put("signType", "MCTK");
                ResultParams result = HttpRequest.sendSignResult("http://sign-server.example:9538/gxq-core/api/sign/sendSignResult", params, new File(signPdfPath));
                Log.e(MctkSignActivity.class.getName(), "resultParams:" + result);
                Message msg;
                if (result.isOK) {
                    msg = mUIHandler.obtainMessage(MSG_SEND_SIGN_RESULT_OK, result.more);
                } else {
                    msg = mUIHandler.obtainMessage(MSG_SEND_SIGN_RESULT_FAIL, result.more);
                }
                mUIHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Builds the PIN keyboard off the UI thread but shows it through runOnUiThread. A null or
     * empty PIN is treated as user cancellation. Otherwise the PIN is stored and verified, and
     * only code "0" moves on to signing.
     */
    private void checkCAPin() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                saveKeyboardbuilder = new SdkBuilder.SaveKeyboardbuilder(MctkSignActivity.this)
                        .SetChangeMode(0)
                        .SetAction(0, null)
                        .SetEncode(false)
                        .setText("请输入CA的密码")
                        .SetEncodeMode(1)
                        .SetLocalSave(false)
                        .OnResult((pin) -> {
                            if (pin == null || "".equals(pin)) {
                                Message msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, "签名失败,用户取消操作");
                                mUIHandler.sendMessage(msg);
                            } else {
                                userPin = pin;
                                SoftCertControlPro softCert = SoftCertControlPro.getInstance();
                                Map<String, String> ret = softCert.verifyPin(getApplicationContext(), pin);
                                if ("0".equals(ret.get("code"))) {
                                    mUIHandler.sendEmptyMessage(MSG_CHECK_PIN_OK);
                                } else {
                                    Message msg = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, ret.get("message"));
                                    mUIHandler.sendMessage(msg);
                                }
                            }
                        });
                runOnUiThread(() -> saveKeyboardbuilder.Build().show(getSupportFragmentManager(), "keyBoard"));
            }
        };
        thread.start();
    }

    /**
     * Returns the response stream for the record's PDF, which mctkPdfSign consumes in its first
     * signing pass.
     */
    private InputStream getFile(String recId) {
        Map<String, String> params = new HashMap<>();
        Log.e(MctkSignActivity.class.getName(), "recId:" + recId);
        params.put("recId", recId);
        return HttpRequest.getInputStream("http://sign-server.example:9538/gxq-core/api/sign/downloadPdfFile", params);
    }

    /**
     * Posts the record and user IDs. When the request succeeds and the JSON has a "data" field,
     * that field is parsed as an array of elements; otherwise null is returned.
     */
    private List<PdfSignElement> getPdfFileSignInfo(String recId) {
        List<PdfSignElement> list = null;
        Map<String, String> params = new HashMap<>();
        Log.e(MctkSignActivity.class.getName(), "id:" + recId);
        params.put("recId", recId);
        Log.e(MctkSignActivity.class.getName(), "userId:" + spf.getString("userId", ""));
        params.put("userId", spf.getString("userId", ""));
        ResultParams result = HttpRequest.sendPost("http://sign-server.example:9538/gxq-core/api/sign/queryPdfSignElement", params);
        if (result.isOK) {
            String resultJson = result.more;
            Log.e(MctkSignActivity.class.getName(), "result:" + resultJson);
            JSONObject jsonObject = JSONObject.parseObject(resultJson);

            if (jsonObject.getString("data") != null) {
                list = JSONArray.parseArray(jsonObject.getString("data"), PdfSignElement.class);
            }
        }
        return list;
    }

    /**
     * Clears pending messages and detaches the activity from the handler. Late posts from worker
     * threads are then dropped instead of reaching a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
            ((EventHandler) mUIHandler).curAT = null;
        }
        super.onDestroy();
    }

    /**
     * Static, so it holds no implicit reference to the activity; the explicit curAT reference is
     * cleared in onDestroy.
     */
    private static class EventHandler extends Handler {
        private MctkSignActivity curAT;

        EventHandler(MctkSignActivity at, Looper loop) {
            super(loop);
            this.curAT = at;
        }

        @Override
        public void handleMessage(Message msg) {
            // Once curAT is null, messages go to the base Handler, whose handleMessage does
            // nothing.
            if (this.curAT != null) {
                curAT.processMsg(msg);
            } else {
                super.handleMessage(msg);
            }
        }
    }
}
