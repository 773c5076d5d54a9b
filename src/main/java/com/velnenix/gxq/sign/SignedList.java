/*
 * Loads the signed-document list for the stored userId, shows it in a ListView and opens a PDF
 * preview when a row is tapped. onCreate creates the handler first and then posts the query on a
 * worker thread. The raw response body comes back to the UI thread, where processMsg checks the
 * code, parses the data array into PdfSignedInfo objects and attaches a SignedListAdpter. The same
 * list object backs both the adapter and onItemClick.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignedList extends BaseActivity implements AdapterView.OnItemClickListener {
    /*获取签字列表成功*/
    private static final int MSG_GET_SIGNED_LIST_OK = 0X00;
    /*获取签字列表失败*/
    private static final int MSG_GET_SIGNED_LIST_FAIL = 0X01;
    /**
     * Must be set before getSignedList starts, because its worker thread uses it without a null
     * check; onCreate therefore calls initializeHandler first.
     */
    private Handler mUIHandler = null;
    ListView listView;
    /**
     * Null until a successful response arrives; rows exist only once the adapter built from this
     * list is attached, so a click position always indexes into it.
     */
    List<PdfSignedInfo> pdfSignedInfoList;
    SharedPreferences sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBar("已签列表",true);  //标题和返回动作
        listView = findViewById(R.id.iv_signed_list);
        //创建Handler处理器
        initializeHandler();
        //调用查询已签列表
        sp = getSharedPreferences("admin", Context.MODE_PRIVATE);
        String userId = sp.getString("userId", "");
        Map<String, String> param = new HashMap<>();
        // userId goes through the sendPost overload that takes a parameter map, unlike the JSON
        // strings used by the signing screens; an empty string is sent when none is stored.
        param.put("userId",userId);
        Log.e(SignedList.class.getName(),"userId:"+userId);
        getSignedList(param);
        listView.setOnItemClickListener(this);
    }

    /**
     * 创建Handler处理对象
     **/
    private void initializeHandler() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mUIHandler = new EventHandler(SignedList.this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mUIHandler = new EventHandler(SignedList.this, looper);
        } else {
            mUIHandler = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //查看pdf
        PdfSignedInfo pdfSignedInfo = pdfSignedInfoList.get(position);
        // Only the stored pdfPath of the tapped record is passed on.
        Intent signedPriviewPdfIntent = new Intent(SignedList.this,SignedPriviewPdfActivity.class);
        signedPriviewPdfIntent.putExtra("pdfPath",pdfSignedInfo.getPdfPath());
        startActivity(signedPriviewPdfIntent);
    }

    /**
     * 消息处理
     **/
    private void processMsg(Message msg) {
        switch (msg.what) {
            case MSG_GET_SIGNED_LIST_OK:
                //获取已签列表数据成功
                String signedInfoListJson = (String) msg.obj;
                JSONObject jsonObject = JSONObject.parseObject(signedInfoListJson);
                String code = jsonObject.getString("code");
                Log.e(SignedList.class.getName(),"jsonObject:"+jsonObject.toString());
                if ("0".equals(code)) {
                    //解析已签列表
                    pdfSignedInfoList = JSONArray.parseArray(jsonObject.getString("data"), PdfSignedInfo.class);
                    Log.e(SignedList.class.getName(),"waitSignPdfList:"+pdfSignedInfoList.size());
                    SignedListAdpter signedListAdpter = new SignedListAdpter(getApplicationContext(),pdfSignedInfoList);
                    listView.setAdapter(signedListAdpter);
                } else {
                    // A code other than "0" shows the server's msg field, and the list keeps
                    // whatever adapter it had before.
                    showToast(jsonObject.getString("msg"));
                }
                break;
            case MSG_GET_SIGNED_LIST_FAIL:
                //获取已签列表失败
                showToast((String) msg.obj);
                break;
           default:
               break;
        }
    }

    /*查询已签列表*/
    private void getSignedList(Map<String,String> params){
        new Thread(){
            @Override
            public void run() {
                //构造查询已签列表请求url
                String url = "http://gxq-server.example:9538/gxq-core/api/sign/querySignedList";
                // Both outcomes become a single message sent to the handler; all parsing is left
                // to processMsg.
                ResultParams result = HttpRequest.sendPost(url,params);
                Message message;
                if(result.isOK){
                    // 查询已签列表成功
                    message = mUIHandler.obtainMessage(MSG_GET_SIGNED_LIST_OK,result.more);
                }else{
                    //查询已签列表失败
                    message = mUIHandler.obtainMessage(MSG_GET_SIGNED_LIST_FAIL,result.more);
                }
                mUIHandler.sendMessage(message);
            }
        }.start();

    }
    /**
     * 获取布局资源id
     **/
    @Override
    protected int getLayoutId() {
        return R.layout.activity_signed_list;
    }

    @Override
    protected void onDestroy() {
        if (mUIHandler != null) {
            // Clears pending messages and the activity link so that a late response is not applied
            // to a destroyed screen.
            mUIHandler.removeCallbacksAndMessages(null);
            ((EventHandler) mUIHandler).curAT = null;
        }
        super.onDestroy();
    }

    /**
     * 消息处理器
     **/
    private static class EventHandler extends Handler {
        private SignedList curAT;
        EventHandler(SignedList AT, Looper looper) {
            super(looper);
            curAT = AT;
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
}
