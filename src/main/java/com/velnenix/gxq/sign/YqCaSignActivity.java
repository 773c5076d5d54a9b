/*
 * Sends a signing request as soon as the screen opens and reports the result. onCreate builds a
 * handler on the current looper, shows a progress dialog and starts a worker thread. That thread
 * posts the intent's idNum, bizId and clientCode with signType "YQ" as JSON. It then sends either
 * a success or a failure message carrying the response text to the handler. On the UI thread,
 * processMsg hides the dialog and shows a toast; on success it also opens MainActivity and
 * finishes this screen. onDestroy drops pending messages and detaches the handler from the
 * activity.
 */
package com.velnenix.gxq.sign;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ToastUtils;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;

public class YqCaSignActivity extends BaseActivity {

    /**
     * Opened under "admin" in onCreate but not read anywhere else in this class.
     */
    SharedPreferences spf;
    private Handler mUIHandler = null;
    private static final int MSG_SIGN_OK = 30;
    private static final int MSG_SIGN_FAIL = 31;

    /**
     * Static, so it keeps no implicit reference to the activity. curAT is cleared in onDestroy, so
     * late messages no longer reach a destroyed screen.
     */
    private static class EventHandler extends Handler
    {
        private YqCaSignActivity curAT;
        EventHandler(YqCaSignActivity act, Looper lp)
        {
            super(lp);
            curAT = act;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Once curAT is null, messages go to the base Handler, whose default handling does
            // nothing.
            if (curAT != null)
            {
                curAT.processMsg(msg);
            }
            else
            {
                super.handleMessage(msg);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before codeCertSign, because the worker thread posts its result through
        // mUIHandler.
        initializeHandler();
        spf = getSharedPreferences("admin", Context.MODE_PRIVATE);
        showProgressDlg("正在签名,请稍后");
        codeCertSign();
    }

    @Override
    protected void onDestroy() {
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
            ((EventHandler) mUIHandler).curAT = null;
        }
        super.onDestroy();
    }

    private void initializeHandler()
    {
        // onCreate runs on the main thread, so this normally yields the main looper; the fallback
        // only matters on a thread without a looper.
        Looper looper = Looper.myLooper();

        if (looper != null)
        {
            mUIHandler = new EventHandler(this, looper);
        }
        else
        {
            looper = Looper.getMainLooper();

            if (looper != null)
            {
                mUIHandler = new EventHandler(this, looper);
            }
            else
            {
                mUIHandler = null;
            }
        }
    }

    private void processMsg(Message message){
        switch (message.what){
            case  MSG_SIGN_OK:
                hideProgressDlg();
                // On success, msg.obj is the response body, parsed as JSON; its "msg" field
                // becomes the toast text.
                JSONObject result = JSONObject.parseObject((String)message.obj);
                String finalMessage = result.getString("msg");
                ToastUtils.showShort(finalMessage);
                startActivity(new Intent(this , MainActivity.class));
                finish();
                break;
            case MSG_SIGN_FAIL:
                hideProgressDlg();
                ToastUtils.showShort((String)message.obj);
                // falls through
            default:
                hideProgressDlg();
                break;
        }
    }

    private void codeCertSign(){
        Thread thread = new Thread() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("idNum" , getIntent().getStringExtra("idNum"));
                jsonObject.put("bizId" , getIntent().getStringExtra("bizId"));
                jsonObject.put("clientCode" , getIntent().getStringExtra("clientCode"));
                jsonObject.put("signType" , "YQ");
                ResultParams resultParams = HttpRequest.sendPost("http://api.example:9538/gxq-core/api/sign/p1Sign", jsonObject.toString());
                Log.e(YqCaSignActivity.class.getName() , "resultParams:"+resultParams);
                Message msg = null;
                // more carries the response text in both outcomes; on failure it is shown directly
                // as the toast.
                String txt = resultParams.more;
                if(!resultParams.isOK){
                    msg= mUIHandler.obtainMessage(MSG_SIGN_FAIL, txt);
                }else{
                    msg= mUIHandler.obtainMessage(MSG_SIGN_OK, txt);
                }
                // The result is handed to the UI looper because the dialog, toasts and activity
                // start must run on that thread.
                mUIHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_casign;
    }
}
