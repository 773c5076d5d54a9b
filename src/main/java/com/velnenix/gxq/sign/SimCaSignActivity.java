/*
 * Runs a PDF signing session with a SIM-card certificate key. The user types a PIN on a secure
 * keyboard, and a worker thread connects to the card device and verifies it. The document and its
 * signing positions are then downloaded, each position is stamped and signed in turn, and the
 * signed file is uploaded. Each stage runs on its own thread and posts a message to mUIHandler,
 * where processMsg starts the next stage. Two fields carry data between stages: userPin, set by
 * the keyboard callback, and signPdfPath, set during signing and read by the upload.
 */
package com.velnenix.gxq.sign;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import cn.com.valrevia.SKFService.util.MobileUtil;
import cn.com.valrevia.kpikey.manager.SimCaManager;
import cn.hutool.core.util.HexUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ToastUtils;
import com.dalroza.simeidlib.admin.SdkBuilder;
import com.dalroza.simeidlib.eID.ResponseResult;
import com.itextpdf.signatures.PdfSignatureAppearance;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.ca.service.CASimCardProvider;
import com.velnenix.gxq.ca.util.CertificateUtil;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.service.SIMManagerProvider;
import com.callelor.gmsm.GMSM3Util;
import com.callelor.pdf.signatures.PCPDFSignatureUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

public class SimCaSignActivity extends BaseActivity {

    /**
     * Delivers worker-thread results to processMsg on the looper chosen in initializeHandler. It
     * stays null only if neither the current nor the main looper exists.
     */
    Handler mUIHandler = null;
    private SimCaManager manager;
    /**
     * Message codes come in pairs per stage, with success even and failure odd: PIN check 0/1, PIN
     * entry 10/11, signing 20/21 and upload 30/31.
     */
    private static final int MSG_CHECK_PIN_OK = 0;
    private static final int MSG_CHECK_PIN_FAIL = 1;
    private static final int MSG_INPUT_PIN_OK = 10;
    private static final int MSG_INPUT_PIN_FAIL = 11;
    private static final int MSG_SIGN_OK = 20;
    private static final int MSG_SIGN_FAIL = 21;
    private static final int MSG_SEND_SIGN_RESULT_OK = 30;
    private static final int MSG_SEND_SIGN_RESULT_FAIL = 31;

    /**
     * Performs the card operations used here: reading the certificate, exporting the public key,
     * signing and PIN verification. Each returns a result whose code "00" is treated as success.
     */
    CASimCardProvider caSimCardProvider;
    private SIMManagerProvider provider;
    SdkBuilder.SaveKeyboardbuilder saveKeyboardbuilder;
    SharedPreferences spf;
    /**
     * Written by the keyboard callback and read by verifyPin, which starts only after
     * MSG_INPUT_PIN_OK has been handled.
     */
    String userPin;
    /**
     * Written by the signing thread on its last pass, before MSG_SIGN_OK is sent, and read by
     * sendSignResult. It is therefore unset until signing has reached its last element.
     */
    private String signPdfPath;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_casign;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeHandler();
        // The same preferences file supplies the userId and the device name and PIN that are used
        // later for connecting.
        spf = getSharedPreferences("admin", Context.MODE_PRIVATE);
        //证书对象
        caSimCardProvider = new CASimCardProvider();
        provider = SIMManagerProvider.getInstance(getApplication());
        manager = provider.getSimCAManager();
        // Starts the chain; every later step is triggered by a message from a worker thread.
        checkCAPin();
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages and unlinks the activity, so a worker thread that finishes after
        // destruction reaches Handler's default handling instead of processMsg. The cast holds
        // because initializeHandler only ever assigns an EventHandler.
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
            ((EventHandler) mUIHandler).curAT = null;
        }
        super.onDestroy();
    }

    /**
     * Holds a strong reference that onDestroy clears, so messages are forwarded only until the
     * activity is destroyed.
     */
    private static class EventHandler extends Handler {
        private SimCaSignActivity curAT;

        EventHandler(SimCaSignActivity ctx, Looper myLooper) {
            super(myLooper);
            curAT = ctx;
        }

        @Override
        public void handleMessage(Message msg) {
            if (null != curAT) {
                curAT.processMsg(msg);
            } else {
                super.handleMessage(msg);
            }
        }
    }

    private void initializeHandler() {
        // Called from onCreate, so this normally picks up the main thread's looper; the main
        // looper is the fallback.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            mUIHandler = new EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                mUIHandler = new EventHandler(this, looper);

            } else {
                mUIHandler = null;
            }
        }

    }

    private void processMsg(Message msg) {
        switch (msg.what) {
            // The PIN was verified, so this changes the progress text and begins signing the
            // record whose id came with the launching intent.
            case MSG_CHECK_PIN_OK:
                hideProgressDlg();
                showProgressDlg("正在进行电子签名");
                mctkPdfSign(this.getIntent().getStringExtra("waitSignRecId"));
                break;
            case MSG_CHECK_PIN_FAIL:
                // The card connection is released on each path that ends the session or moves past
                // signing, but only on devices where MobileUtil reports OMA support.
                if (MobileUtil.isSupportOMA(SimCaSignActivity.this)) {
                    manager.simDisConnect();
                }
                ToastUtils.showShort((String) msg.obj);
                finish();
                break;
            case MSG_INPUT_PIN_OK:
                // The PIN was entered; verification runs on a worker thread while this dialog
                // stays up until a later stage hides it.
                showProgressDlg("正在校验PIN");
                verifyPin();
                break;
            case MSG_INPUT_PIN_FAIL:
                ToastUtils.showShort((String) msg.obj);
                finish();
                break;
            // Signing is done and the connection is released before the upload, which only needs
            // the file at signPdfPath.
            case MSG_SIGN_OK:
                if (MobileUtil.isSupportOMA(SimCaSignActivity.this)) {
                    manager.simDisConnect();
                }
                sendSignResult();
                break;
            case MSG_SIGN_FAIL:
                if (MobileUtil.isSupportOMA(SimCaSignActivity.this)) {
                    manager.simDisConnect();
                }
                ToastUtils.showShort((String) msg.obj);
                hideProgressDlg();
                finish();
                break;
            case MSG_SEND_SIGN_RESULT_FAIL:
                if (MobileUtil.isSupportOMA(SimCaSignActivity.this)) {
                    manager.simDisConnect();
                }
                hideProgressDlg();
                ToastUtils.showShort((String) msg.obj);
                finish();
                break;
            case MSG_SEND_SIGN_RESULT_OK:
                if (MobileUtil.isSupportOMA(SimCaSignActivity.this)) {
                    manager.simDisConnect();
                }
                hideProgressDlg();
                // The response body is parsed even after a successful request, and only code "0"
                // counts as signed. Any other code shows the retry toast, yet both paths return to
                // MainActivity.
                JSONObject parseObject = JSONObject.parseObject((String) msg.obj);
                if ("0".equals(parseObject.getString("code"))) {
                    ToastUtils.showShort("签署成功");
                } else {
                    ToastUtils.showShort("签名失败,请重新签名");
                }
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            default:
                //释放连接
                if (MobileUtil.isSupportOMA(SimCaSignActivity.this)) {
                    manager.simDisConnect();
                }
                break;
        }
    }

    @SuppressLint("NewApi")
    private void mctkPdfSign(final String recId) {//签署pdf文件
        // Runs off the UI thread because it performs network downloads, card operations and file
        // I/O.
        new Thread() {
            @Override
            public void run() {
                InputStream signInputStream = null;//读取文件流
                FileOutputStream os = null;//写出文件流
                //签名文件
                signInputStream = getFile(recId);
                // Signed files go into the app's external cache directory, which is created here
                // if it is absent.
                File file = getExternalCacheDir();
                if (!file.exists()) {
                    file.mkdirs();
                }
                //读取Java服务端设置的签名信息字符窜
                List<PdfSignElement> pdfFileSignInfo = getPdfFileSignInfo(recId);
                // Null covers both a failed request and a response without data. Either case ends
                // the session with MSG_SIGN_FAIL before any card operation.
                if (pdfFileSignInfo == null || pdfFileSignInfo.isEmpty()) {
                    Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, "获取签名信息失败");
                    mUIHandler.sendMessage(msg);
                    return;
                }
                // Each element is signed in a separate pass over the previous pass's output, and
                // each pass adds one signature. With three elements the passes write 0.pdf, 1.pdf
                // and recId.pdf, and pass 2 reads 1.pdf.
                for (int i = 0; i < pdfFileSignInfo.size(); i++) {
                    try {
                        //签名后生成的PDF路径
                        String name = i == pdfFileSignInfo.size() - 1 ? recId + ".pdf" : i + ".pdf";
                        String result = getExternalCacheDir().getAbsolutePath() + File.separator + name;
                        //最终签名文件
                        if (i == pdfFileSignInfo.size() - 1) {
                            // Only the last pass's output is the complete document that
                            // sendSignResult uploads.
                            signPdfPath = result;
                        }
                        File file1 = new File(result);
                        //保存签名完成之后的pdf文件到指定目录
                        os = new FileOutputStream(result);
                        Log.e(SimCaSignActivity.class.getName(), "path:"+result);
                        // The certificate is read from the card again on every pass, and a code
                        // other than "00" aborts the whole loop.
                        ResponseResult responseResult = caSimCardProvider.readBase64Cert(manager);
                        if ("00".equals(responseResult.getCode())) {//读取证书成功,执行本地签名
                            // The stream opened on the result path above is closed and replaced by
                            // a new one on the same file before the signer writes to it.
                            os.close();
                            os = new FileOutputStream(file1);
                            X509Certificate x509Cert = CertificateUtil.getX509Certificate(responseResult.getData());
                            //签名工具
                            PCPDFSignatureUtil util = null;
                            if (i == 0) {
                                // The first pass signs the downloaded document; later passes read
                                // the file written by the pass before them.
                                util = PCPDFSignatureUtil.getInstance(signInputStream, os);
                            } else {
                                String input = getExternalCacheDir().getAbsolutePath() + File.separator + (i - 1) + ".pdf";
                                util = PCPDFSignatureUtil.getInstance(new FileInputStream(input), os);
                            }
                            // Position and page come from the server element, while 100 and 50 are
                            // the same for every element. The field name "sig" plus the index
                            // (sig0, sig1, ...) keeps each pass's field distinct.
                            util.setPageRect(pdfFileSignInfo.get(i).getPosX(),
                                    pdfFileSignInfo.get(i).getPosY(),
                                    100, 50,
                                    Integer.parseInt(pdfFileSignInfo.get(i).getPosPage()), "sig" + i);
                            util.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                            util.setCertificate(x509Cert);
                            // The handwritten signature image arrives Base64-encoded from the
                            // server and is used as the graphic of the signature's appearance.
                            util.setSignatureGraphic(Base64.decode(pdfFileSignInfo.get(i).getSignImage(), Base64.DEFAULT));//手写签名图片
                            // The signing library calls back into this object with the bytes to
                            // sign, while the card holds the private key.
                            com.itextpdf.signatures.IExternalSignature externalSignature = new com.itextpdf.signatures.IExternalSignature() {
                                @Override
                                public byte[] sign(byte[] message) {
                                    Log.e(SimCaSignActivity.class.getName(), "message:"+new String(message));
                                    // The card's public key is exported first because the message
                                    // is hashed by GMSM3Util.MdigestHash together with that key,
                                    // and the card then signs the resulting hash.
                                    ResponseResult palResult = caSimCardProvider.exportSignPubKey(manager);
                                    if ("00".equals(palResult.getCode())) {
                                        String pubKeyStr = "04" + palResult.getData().substring(8);
                                        Log.e("CA_CERT", "pubKey:" + pubKeyStr);
                                        byte[] pubkey = HexUtil.decodeHex(pubKeyStr);
                                        message = GMSM3Util.MdigestHash(pubkey, message);
                                        ResponseResult signResult = caSimCardProvider.signData(manager, message);
                                        if ("00".equals(signResult.getCode())) {
                                            try {
                                                // The card returns a Base64 raw signature, which is
                                                // converted here into the DER form that a CMS
                                                // signature carries.
                                                return encodeSM2SignToDER(Base64.decode(signResult.getData(), Base64.DEFAULT));
                                            } catch (IOException e) {
                                                //签名失败
                                                Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, "message:" + e);
                                                mUIHandler.sendMessage(msg);
                                            }
                                        } else {
                                            // Card failures are thrown so that the outer catch
                                            // reports them as MSG_SIGN_FAIL, with the card's code
                                            // and data as the text.
                                            throw new IllegalStateException(signResult.getCode() + ":" + signResult.getData());
                                        }
                                    } else {
                                        throw new IllegalStateException(palResult.getCode() + ":" + palResult.getData());
                                    }
                                    // Reached only after the IOException branch above has already
                                    // posted its failure message.
                                    return null;
                                }

                                @Override
                                public String getEncryptionAlgorithm() {
                                    // These names report SM2 and SM3 to the signing library as
                                    // this signature's algorithms.
                                    return "SM2";
                                }

                                @Override
                                public String getHashAlgorithm() {
                                    return "SM3";
                                }
                            };
                            // The certificate chain holds only the card's certificate, 409600 is
                            // passed through unchanged, and the signature format is CMS.
                            util.signDetached(new BouncyCastleDigest(), externalSignature, new Certificate[]{x509Cert}, null, null, null,
                                    409600, PdfSigner.CryptoStandard.CMS);
                        } else {
                            Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, responseResult.getCode() + ":" + responseResult.getData());
                            mUIHandler.sendMessage(msg);
                            return;
                        }
                    } catch (Exception e) {
                        // Any exception text containing "signed" is shown as the message that
                        // signature areas must not overlap; all other exceptions are shown as
                        // their raw text.
                        String ex = e.toString();
                        if (ex.contains("signed")) {
                            ex = "签名区域不能重合";
                        }
                        Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, ex);
                        mUIHandler.sendMessage(msg);
                        Log.e(SimCaSignActivity.class.getName(), "ex:"+e);
                        return;
                    } finally {
                        // Runs after every pass, so the downloaded stream is closed after the
                        // first one; later passes open their input from cached files instead.
                        try {
                            if (signInputStream != null) {
                                signInputStream.close();
                            }
                            if (os != null) {
                                os.close();
                            }
                        } catch (IOException e) {
                            Message msg = mUIHandler.obtainMessage(MSG_SIGN_FAIL, "ex:" + e);
                            mUIHandler.sendMessage(msg);
                        }
                    }
                }
                // Sent only when every pass completes, since each failure path returns early.
                mUIHandler.sendEmptyMessage(MSG_SIGN_OK);

            }
        }.start();
    }

    /**
     * Uploads the final signed file with the record id, the stored user id and a fixed signType.
     * The HTTP outcome picks MSG_SEND_SIGN_RESULT_OK or _FAIL, and both carry the response body.
     */
    private void sendSignResult() {
        new Thread() {
            @Override
            public void run() {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("recId", SimCaSignActivity.this.getIntent().getStringExtra("waitSignRecId"));
                paramMap.put("userId", spf.getString("userId", ""));
                paramMap.put("signType", "VELNENIX");
                //签署成功,上传签名后文件
                ResultParams resultParams = HttpRequest.sendSignResult("http://sign.example:9538/gxq-core/api/sign/sendSignResult", paramMap, new File(signPdfPath));
                Log.e(SimCaSignActivity.class.getName(), "resultParams:"+resultParams);
                //发给主线程的消息
                Message msg = resultParams.isOK ? mUIHandler.obtainMessage(MSG_SEND_SIGN_RESULT_OK, resultParams.more)
                        : mUIHandler.obtainMessage(MSG_SEND_SIGN_RESULT_FAIL, resultParams.more);
                mUIHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Builds the keyboard on a worker thread but shows it through runOnUiThread, since the dialog
     * has to be shown from the UI thread.
     */
    private void checkCAPin() {
        new Thread() {
            @Override
            public void run() {
                saveKeyboardbuilder = new SdkBuilder.SaveKeyboardbuilder(SimCaSignActivity.this)
                        .SetChangeMode(0)
                        .SetAction(0, null)
                        .SetEncode(false)
                        .setText("请输入CA的密码")
                        .SetEncodeMode(1)
                        .SetLocalSave(false)
                        .OnResult(response -> {
                            // Null or empty input is treated as a cancelled entry and ends the
                            // activity. Any other input is stored in userPin and triggers
                            // verification.
                            if (response == null || "".equals(response)) {
                                Message msg = mUIHandler.obtainMessage(MSG_INPUT_PIN_FAIL, "用户取消输入密码");
                                mUIHandler.sendMessage(msg);
                            } else {//校验pin
                                userPin = response;
                                mUIHandler.sendEmptyMessage(MSG_INPUT_PIN_OK);
                            }
                        });
                runOnUiThread(() -> saveKeyboardbuilder.Build().show(getSupportFragmentManager(), "keyBoard"));//显示键盘
            }
        }.start();
    }

    /**
     * Returns the document body for recId as a stream, which the signing loop reads only in its
     * first pass.
     */
    private InputStream getFile(String recId) {
        Map<String, String> paramMap = new HashMap<>();
        Log.e(SimCaSignActivity.class.getName(),"recId:" + (recId));
        paramMap.put("recId", recId);
        return HttpRequest.getInputStream("http://sign.example:9538/gxq-core/api/sign/downloadPdfFile", paramMap);
    }

    /**
     * Fetches the signing positions for this record and user. Returns null if the request fails or
     * the response has no data field; otherwise returns one PdfSignElement per entry in data.
     */
    private List<PdfSignElement> getPdfFileSignInfo(String id) {//获取文件签名顺序,数量
        Map<String, String> paramMap = new HashMap<>();
        Log.e(SimCaSignActivity.class.getName(), "id:"+id);
        paramMap.put("recId", id);
        Log.e(SimCaSignActivity.class.getName(), "userId:"+spf.getString("userId", ""));
        paramMap.put("userId", spf.getString("userId", ""));
        ResultParams resultParams = HttpRequest.sendPost("http://sign.example:9538/gxq-core/api/sign/queryPdfSignElement", paramMap);
        if (resultParams.isOK) {
            String result = resultParams.more;
            Log.e(SimCaSignActivity.class.getName(), "result:"+result);
            JSONObject jsonObject = JSONObject.parseObject(result);
            if (null != jsonObject.getString("data")) {
                return JSONArray.parseArray(jsonObject.getString("data"), PdfSignElement.class);
            }
        }
        return null;
    }

    /**
     * Connects to the card device with the name and PIN stored in preferences, then checks
     * userPin. A nonzero connection code or a non-"00" check result is posted as
     * MSG_CHECK_PIN_FAIL, which disconnects and finishes the activity.
     */
    private void verifyPin() {
        new Thread() {
            @Override
            public void run() {
                //连接设备
                Integer ret = manager.simConnectDevice(spf.getString("bleName", ""), spf.getString("blePin", ""));
                if (ret != 0) {
                    Message msg2 = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, "连接机卡通失败:" + ret);
                    mUIHandler.sendMessage(msg2);
                    return;
                }
                ResponseResult responseResult = caSimCardProvider.verifyPin(manager, userPin);
                if ("00".equals(responseResult.getCode())) {
                    mUIHandler.sendEmptyMessage(MSG_CHECK_PIN_OK);
                } else {
                    Message msg2 = mUIHandler.obtainMessage(MSG_CHECK_PIN_FAIL, "签名失败" + responseResult.getData());
                    mUIHandler.sendMessage(msg2);
                    return;
                }
            }
        }.start();

    }

    /**
     * Treats the raw signature as r followed by s, 32 bytes each, and wraps them as a DER SEQUENCE
     * of two INTEGERs; any bytes past 64 are ignored. Both values are read as unsigned, so a value
     * whose first byte is 0x80 or higher gets a zero pad byte. For example, two values with
     * nonzero first bytes below 0x80 encode as 2 + 34 + 34 = 70 bytes, and each padded value adds
     * one byte.
     */
    private byte[] encodeSM2SignToDER(byte[] signature) throws IOException {
        BigInteger r = new BigInteger(1, extractBytes(signature, 0, 32));
        BigInteger s = new BigInteger(1, extractBytes(signature, 32, 32));
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(new ASN1Integer(r));
        vector.add(new ASN1Integer(s));
        return new DERSequence(vector).getEncoded("DER");
    }

    /**
     * Copies len bytes starting at pos, and throws IndexOutOfBoundsException when the source is
     * shorter than pos plus len.
     */
    private byte[] extractBytes(byte[] signature, int pos, int len) {
        byte[] bytes2 = new byte[len];
        System.arraycopy(signature, pos, bytes2, 0, bytes2.length);
        return bytes2;
    }

}
