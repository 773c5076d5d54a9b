/*
 * Shows the user's authentication levels and starts each level's verification flow. On creation it
 * starts a background HandlerThread and maps level codes A01 to D01 onto four buttons. It then
 * posts getAuthLevel, which fetches the levels with the stored token and reports to uiHandler on
 * the main thread by message code. On success, the button of each returned level is disabled and
 * greyed. A network or server failure shows a toast and closes the screen. When a child flow
 * returns RESULT_OK, the levels are fetched again.
 */
package com.velnenix.gxq.authLevel.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velnenix.gxq.Config;
import com.velnenix.gxq.R;
import com.velnenix.gxq.authLevel.bean.AuthLevelBean;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.ca.Activity.IdentityInputActivity;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthLevelListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes from the worker thread to uiHandler; they only need to differ from each other.
     */
    private static final int MSG_HTTP_FAILED = 1001;
    private static final int MSG_REQ_FAILED = 1002;
    private static final int MSG_REQ_OK = 1003;
    private static final int REQUEST_CODE = 100;
    private TextView maxLevel;
    private TextView maxLevelText;
    private Button levelOne;
    private Button levelTwo;
    private Button levelThree;
    private Button levelFour;
    private Map<String, Button> levelMatchData;
    private Handler threadHandler;
    /**
     * Bound to the main looper, so the worker's results update views on the UI thread. Every
     * message first dismisses the progress dialog.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            hideProgressDlg();
            switch (msg.what) {
                case MSG_HTTP_FAILED:
                    showToast("网络请求出错，请检查网络设置");
                    finish();
                    break;
                case MSG_REQ_FAILED:
                    showToast((String) msg.obj);
                    finish();
                    break;
                case MSG_REQ_OK:
                    JSONArray jsonArray = (JSONArray) msg.obj;
                    List<AuthLevelBean> javaList = jsonArray.toJavaList(AuthLevelBean.class);
                    updateLevelView(javaList);
                    break;

            }
        }
    };
    /**
     * Runs on the worker thread, with an empty token if none is stored. A transport failure, or a
     * server code of 1, produces a failure message. Any other code counts as success and passes
     * the "data" array on.
     */
    private final Runnable getAuthLevel = () -> {
        String token = getSharedPreferences("admin",MODE_PRIVATE).getString("token","");
        String url = Config.REQ_URL + "level/getLevel?token=" + token;
        ResultParams resultParams = HttpRequest.sendGet(url);
        if(!resultParams.isOK) {
            uiHandler.sendEmptyMessage(MSG_HTTP_FAILED);
            return;
        }
        JSONObject resJson = JSON.parseObject(resultParams.more);
        if (resJson.getIntValue("code") == 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_FAILED, resJson.getString("msg")));
            return;
        }
        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REQ_OK, resJson.getJSONArray("data")));
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initThread();
        initView();
        initData();
    }

    private void initThread() {
        // Each activity instance gets its own thread, and onDestroy quits its looper.
        HandlerThread handlerThread = new HandlerThread("HandlerNewThread");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
    }

    private void initView() {
        maxLevel = findViewById(R.id.max_level);
        maxLevelText = findViewById(R.id.max_level_text);
        levelOne = findViewById(R.id.level_one_btn);
        levelOne.setOnClickListener(this);
        levelTwo = findViewById(R.id.level_two_btn);
        levelTwo.setOnClickListener(this);
        levelThree = findViewById(R.id.level_three_btn);
        levelThree.setOnClickListener(this);
        levelFour = findViewById(R.id.level_four_btn);
        levelFour.setOnClickListener(this);
        ((TextView)findViewById(R.id.title_text)).setText("用户认证");
        ((LinearLayout)findViewById(R.id.prat_level)).setOnClickListener(this);
    }

    private void initData() {
        showProgressDlg("正在加载");
        // Filled before getAuthLevel is posted, so the map exists when the reply is handled.
        levelMatchData = new HashMap<>();
        levelMatchData.put("A01", levelOne);
        levelMatchData.put("B01", levelTwo);
        levelMatchData.put("C01", levelThree);
        levelMatchData.put("D01", levelFour);
        threadHandler.post(getAuthLevel);
    }

    private void updateLevelView(List<AuthLevelBean> data) {
        // The first element is taken as the top level for the header. An empty array would make
        // get(0) throw.
        AuthLevelBean topLevelInfo = data.get(0);
        maxLevel.setText(String.format("认证等级：%s", topLevelInfo.getLevelName()));
        maxLevelText.setText(topLevelInfo.getLevelRemarks());
        for (AuthLevelBean authLevelBean : data) {
            // Codes with no mapped button are skipped, so they change only the header.
            Button btn = levelMatchData.get(authLevelBean.getLevelCode());
            if (btn != null) {
                btn.setEnabled(false);
                btn.setText("已认证");
                btn.setTextColor(Color.LTGRAY);
                btn.setBackground(getResources().getDrawable(R.drawable.auth_shap_none));
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.level_four_btn:
                // Level four needs level three first. While the level-three button is still
                // enabled (not yet certified), the user goes to identity input instead of face
                // verification.
                if (levelThree.isEnabled()) {
                    startActivity(new Intent(this, IdentityInputActivity.class));
                    return;
                }
                Intent intent = new Intent(this, FaceRealPersonActivity.class);
                // Set to true because this branch is reached only after level three's button has
                // been disabled as certified.
                intent.putExtra("hasRealName", true);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case R.id.level_one_btn:
                startActivityForResult(new Intent(this, BindMailActivity.class), REQUEST_CODE);
                break;
            case R.id.level_three_btn:
                startActivityForResult(new Intent(this, BindRealNameActivity.class), REQUEST_CODE);
                break;
            case R.id.level_two_btn:
                startActivityForResult(new Intent(this, BindPhoneActivity.class), REQUEST_CODE);
                break;
            // Any other click, including the prat_level area, closes the screen.
            default:
                finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a child that returns RESULT_OK triggers a refetch; cancelling keeps the current
        // view.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            threadHandler.post(getAuthLevel);
        }
    }

    @Override
    protected void onDestroy() {
        // quitSafely handles already-due messages and then ends the thread started in initThread.
        threadHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list_authlevel;
    }
}
