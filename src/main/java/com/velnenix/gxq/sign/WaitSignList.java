/*
 * Lists the current user's documents that are waiting for a signature. onCreate reads the stored
 * userId and starts a worker thread that requests the pending list. The response is posted to
 * mUIHandler, and processMsg parses it into waitSignPdfList and fills the list view. Tapping an
 * entry opens the PDF preview with that entry's path, record id, business id and client code.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaitSignList extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final int MSG_GET_WAIT_SIGN_LIST_OK = 0;
    private static final int MSG_GET_WAIT_SIGN_LIST_FAIL = 1;
    ListView listView;
    /**
     * Null until a successful response arrives. onItemClick indexes into it, and the list has no
     * adapter, and so no rows to tap, before then.
     */
    List<WaitSignPdf> waitSignPdfList;
    SharedPreferences sp;
    private Handler mUIHandler = null;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_wait_sign_list;
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setToolBar("待签列表", true);
        listView = (ListView) findViewById(R.id.iv_wait_sign_list);
        initializeHandler();
        // The signing activity reads its userId from this same preferences file. An empty string
        // is sent when no user id is stored.
        sp = getSharedPreferences("admin", Context.MODE_PRIVATE);
        String userId = sp.getString("userId", "");
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("userId", userId);
        Log.e(WaitSignList.class.getName(), "userId:" + userId);
        getWaitSignList(paramMap);
        listView.setOnItemClickListener(this);
    }

    private static class EventHandler extends Handler {
        /**
         * Held weakly so that a pending response does not keep a closed activity in memory.
         * Messages for an activity that is finishing are dropped without any feedback.
         */
        private final WeakReference<WaitSignList> curAT;

        EventHandler(WaitSignList ctx, Looper myLooper) {
            super(myLooper);
            curAT = new WeakReference<>(ctx);
        }

        @Override
        public void handleMessage(Message msg) {
            WaitSignList activity = curAT.get();
            if (null != activity) {
                if (!activity.isFinishing()) {
                    activity.processMsg(msg);
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }

    private void initializeHandler() {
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WaitSignPdf item = (WaitSignPdf) waitSignPdfList.get(position);
        Intent intent = new Intent(this, PriviewPdfActivity.class);
        intent.putExtra("pdfPath", item.getPdfPath());
        // Uses the same extra name that SimCaSignActivity reads as the id of the record to sign.
        intent.putExtra("waitSignRecId", item.getId());
        intent.putExtra("bizId", item.getBizId());
        intent.putExtra("clientCode", item.getClientCode());
        startActivity(intent);
    }

    private void processMsg(Message msg) {
        switch (msg.what) {
            case MSG_GET_WAIT_SIGN_LIST_OK:
                // The HTTP request succeeded, but the service can still refuse. Only code "0"
                // builds the list from data; any other code shows the service's msg text.
                JSONObject jsonObject = JSONObject.parseObject((String) msg.obj);
                String code = jsonObject.getString("code");
                Log.e(WaitSignList.class.getName(), "jsonObject:" + jsonObject.toString());
                if ("0".equals(code)) {
                    waitSignPdfList = JSONArray.parseArray(jsonObject.getString("data"), WaitSignPdf.class);
                    Log.e(WaitSignList.class.getName(), "waitSignPdfList:" + waitSignPdfList.size());
                    WaitSignListAdpter adpter = new WaitSignListAdpter(getApplicationContext(), waitSignPdfList);
                    listView.setAdapter(adpter);
                } else {
                    showToast(jsonObject.getString("msg"));
                }
                break;
            case MSG_GET_WAIT_SIGN_LIST_FAIL:
                showToast((String) msg.obj);
                break;
            default:
                break;
        }
    }

    /**
     * Performs the blocking POST off the UI thread. The response body goes to the handler on both
     * outcomes, tagged as OK or FAIL.
     */
    private void getWaitSignList(final Map<String, String> paramMap) {
        new Thread() {
            @Override
            public void run() {
                ResultParams resultParams = HttpRequest.sendPost("http://sign.example:9538/gxq-core/api/sign/queryWaitSignList", paramMap);
                Message msg = resultParams.isOK ? mUIHandler.obtainMessage(MSG_GET_WAIT_SIGN_LIST_OK, resultParams.more)
                        : mUIHandler.obtainMessage(MSG_GET_WAIT_SIGN_LIST_FAIL, resultParams.more);
                mUIHandler.sendMessage(msg);
            }
        }.start();
    }

}
