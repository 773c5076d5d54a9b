/*
 * Registration entry that reads an identity card over NFC. onResume enables the reader once, and
 * each new NFC Intent starts a fast read. NFCardReader reports progress, failure and the read card
 * back through handler. The card number is checked against the hasRegister endpoint on a worker
 * thread. A number already registered prompts whether to replace the old card; any other answer
 * goes straight to FaceRegisterActivity with the card's name and number. A button also offers
 * manual entry in RegisterActivity.
 */
package com.velnenix.gxq.eid.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CommonDialog;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.interfac.ConstantList;

import org.json.JSONException;
import org.json.JSONObject;

import yishu.bluetooth.YSBluetoothCardReader.IdentityCard;
import yishu.nfc.YSnfcCardReader.NFCardReader;

public class NfcRegisterActivity extends BaseActivity
        implements ConstantList {

    /**
     * Codes sent by the checkInfo worker. They are kept apart from 11 and 12, which the activity
     * sends to itself, and from the reader's own codes handled in handler.
     */
    private static final int MSG_REQ_FAILED = 100;
    private static final int MSG_REGISTERED_OK = 110;
    private static final int MSG_REGISTERED_FAILED = 120;

    private static final String TAG = "NfcRegisterActivity";

    private NFCardReader nfcCardReaderAPI;
    /**
     * Set once system NFC messages are enabled, so later resumes skip that step. It stays false
     * after a failed attempt, so the next resume tries again.
     */
    private boolean nfcInit = false;
    private Intent thisIntent;
    /**
     * The last card read successfully, kept so FaceRegisterActivity can get its name and number
     * after the server check. It stays null until a read succeeds.
     */
    private IdentityCard card = null;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        public void handleMessage(Message msg){
            // Every message closes the progress dialog first. The reading and read-success codes
            // then open a new one with their own text.
            hideProgressDlg();
            switch (msg.what) {
                case 11:
                    if (!nfcInit) {
                        if (nfcCardReaderAPI.EnableSystemNFCMessage()) {
                            nfcInit = true;
                            showToast("NFC初始化成功");
                        } else {
                            showToast("NFC初始化失败");
                        }
                    }
                    break;
                case 12:
                    // thisIntent holds the Intent that onNewIntent stored just before it sent code
                    // 12.
                    if (nfcCardReaderAPI.isNFC(thisIntent)) {
                        nfcCardReaderAPI.NFCreadCardFast(thisIntent);
                    } else {
                        showToast("获取NFC失败");
                    }
                    break;
                case MSG_REQ_FAILED:
                    showDialog("请检查网络设置");
                    break;
                case MSG_REGISTERED_OK:
                    showDialogT("您已绑定过其它卡，是否将其替换？");
                    break;
                // Reached for every answer except errCode "00", including a reply that fails to
                // parse, so the user goes on to face registration with the card's details.
                case MSG_REGISTERED_FAILED:
                    Intent intent = new Intent(NfcRegisterActivity.this,
                            FaceRegisterActivity.class);
                    if (card != null) {
                        intent.putExtra("name", card.name);
                        intent.putExtra("idCard", card.cardNo);
                    }
                    startActivity(intent);
                    finish();
                    break;
                case 10000001: //读卡中
                    showProgressDlg("正在读卡...");
                    break;
                case 90000009: //读卡失败
                    showDialog("读卡失败，" + msg.obj);
                    break;
                case 30000003: // 读卡成功
                    showProgressDlg( "正在校验信息");
                    // The reader delivers the card as the message object, and its number starts
                    // the registration check.
                    card = (IdentityCard) msg.obj;
                    checkInfo(card.cardNo);
                    break;
            }
        }
    };


    /**
     * The body is built as {"idNum":"<number>"}. A failed request sends MSG_REQ_FAILED, errCode
     * "00" sends MSG_REGISTERED_OK, and anything else sends MSG_REGISTERED_FAILED.
     */
    void checkInfo(String idNum){
        new Thread(){
            public void run(){
                String url = "http://www.ca-service.example:9538/gxq-core/app/hasRegister";
                ResultParams params = HttpRequest.sendPost(url,
                        "{\"idNum\":\"" + idNum + "\"}");
                if (!params.isOK){
                    Log.e(TAG,params.more);
                    handler.sendEmptyMessage(MSG_REQ_FAILED);
                    return;
                }
                try {
                    JSONObject result = new JSONObject(params.more);
                    String code = result.optString("errCode");
                    if ("00".equals(code)){
                        handler.sendEmptyMessage(MSG_REGISTERED_OK);
                        return;
                    }
                } catch (JSONException e){
                    Log.e(TAG, e.toString());
                }
                handler.sendEmptyMessage(MSG_REGISTERED_FAILED);
            }
        }.start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identification);

        this.nfcCardReaderAPI = new NFCardReader(handler,this);
        // The decode server host can be overridden with the system property gxq.nfc.decode.host;
        // port 9018 is fixed.
        nfcCardReaderAPI.setTheServer(System.getProperty("gxq.nfc.decode.host", "203.0.113.43"), 9018);
        LinearLayout prat_level = findViewById(R.id.prat_level);
        prat_level.setOnClickListener(view -> this.finish());

        TextView textView = findViewById(R.id.title_text);
        textView.setText("账号注册");
        Button next_write = findViewById(R.id.writeIdInfo);
        next_write.setOnClickListener(v -> {
            Intent intent = new Intent(NfcRegisterActivity.this, RegisterActivity.class);
            startActivity(intent);
            finish();
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The Intent is stored, and the read is left to handler through code 12, so it follows the
        // same message path as the reader's events.
        this.thisIntent = intent;
        this.handler.sendEmptyMessage(12);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, but code 11 acts only while nfcInit is still false.
        this.handler.sendEmptyMessage(11);
    }

    public void showDialogT(String date) {
        //提示对话框
        CommonDialog commonDialog = new CommonDialog(NfcRegisterActivity.this);
        commonDialog.setContent(date).setOnClickListener((dialog, confirm) -> {
            dialog.dismiss();
            // Declining only closes the dialog and keeps this screen open for another read.
            // Confirming continues to face registration with the same extras that
            // MSG_REGISTERED_FAILED passes.
            if (confirm){
                Intent intent = new Intent(NfcRegisterActivity.this,
                        FaceRegisterActivity.class);
                if (card != null) {
                    intent.putExtra("name", card.name);
                    intent.putExtra("idCard", card.cardNo);
                }
                startActivity(intent);
                finish();
            }
        });
        commonDialog.show();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_identification;
    }
}
