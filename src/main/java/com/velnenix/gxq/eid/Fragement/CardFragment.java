/*
 * Home-tab fragment that shows the user's pending and completed signing counts and routes taps and
 * scanned QR codes to other screens. On each resume with a stored token, querySignBizNum runs a
 * worker thread that posts the server reply to mHandler. mHandler writes the two counts into text
 * views, and the list click listeners later read those same views to decide whether to open a
 * list. Scan results come back through onActivityResult, which checks the payload and opens a
 * login, signing or verification screen, or reports bad data as a toast through the same handler.
 */
package com.velnenix.gxq.eid.Fragement;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.RequestOptions;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.CommonDialog;
import com.velnenix.gxq.eid.Activity.VerifyMsg;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.common.ResultParams;
import com.velnenix.gxq.eid.utils.LoadingViewManager;
import com.velnenix.gxq.guide.NewbieActivity;
import com.velnenix.gxq.login.LoginSelectActivity;
import com.velnenix.gxq.service.CALogin;
import com.velnenix.gxq.service.CASignActivity;
import com.velnenix.gxq.sign.SignedList;
import com.velnenix.gxq.sign.WaitSignList;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

public class CardFragment extends Fragment {

    /**
     * Message codes for mHandler: the two query outcomes, and a toast whose text travels in
     * msg.obj.
     */
    private static final int QUERY_BIZ_NUM_OK = 10;
    private static final int QUERY_BIZ_NUM_FAIL = 11;
    private static final int MSG_FAIL_SHOW_TOAST = 0x833;
    private TextView tvWaitSignNumView;
    private TextView tvAlreadySignNumView;
    private RelativeLayout tvAlreadySignListView;
    private RelativeLayout tvWaitSignListView;

    private static final int REQUEST_CODE_SCAN = 1001;

    private SharedPreferences spf;
    private ImageView mIvNoviceGuide;


    /**
     * 在onCreateView方法中，使用LayoutInflater参数，生成自定义的布局
     * 生成自定义的布局之前，要通过getActivity获得它所属的activity
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.card_fragment, container, false);
        // Assigned before initView and before onResume, because every listener and the count query
        // read the token from these preferences.
        spf = this.getActivity().getSharedPreferences("admin", Context.MODE_PRIVATE);
        initView(view);
        return view;
    }

    @SuppressLint("WrongConstant")
    private void initView(View view) {
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.app_name));
        mIvNoviceGuide = view.findViewById(R.id.iv_novice_guide);
        // The memory cache is skipped and the disk cache is left to Glide's automatic choice; the
        // bitmap is center-cropped before display.
        RequestOptions options = new RequestOptions().skipMemoryCache(true).centerCrop().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        Glide.with(this).asBitmap().load(Integer.valueOf(R.drawable.newbie_guide)).apply(options).into(new BitmapImageViewTarget(mIvNoviceGuide) {
            @Override
            protected void setResource(Bitmap resource) {
                super.setResource(resource);
                // Besides the image the parent sets, the same bitmap is wrapped with 15-pixel
                // rounded corners and set as the view background.
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCornerRadius(15);
                mIvNoviceGuide.setBackground(circularBitmapDrawable);
            }
        });
        mIvNoviceGuide.setOnClickListener(click -> startActivity(new Intent(getActivity(), NewbieActivity.class)));
        ImageView ivScan = view.findViewById(R.id.iv_scan);
        // The scan button is hidden, so its listener below fires only if the view is made visible
        // again.
        ivScan.setVisibility(View.GONE);
        ivScan.setOnClickListener(click -> {
            String toke = spf.getString("token", "");
            if (toke == null || toke.isEmpty()) {
                startActivity(new Intent(getActivity(), LoginSelectActivity.class));
            } else {
                // The scanner opens only when camera and storage read are both already granted.
                // The request on the next line runs on every tap either way, so without permission
                // a tap only triggers the request.
                if (com.blankj.utilcode.util.PermissionUtils.isGranted(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    startActivityForResult(new Intent(getActivity(), CaptureActivity.class), REQUEST_CODE_SCAN);
                }
                PermissionUtils.permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE).request();
            }
        });
        tvWaitSignNumView = view.findViewById(R.id.tv_wait_sign_num);
        tvAlreadySignNumView = view.findViewById(R.id.tv_already_sign_num);
        tvAlreadySignListView = view.findViewById(R.id.iv_already_sign_list);
        tvWaitSignListView = view.findViewById(R.id.iv_wait_sign_list);
        tvWaitSignListView.setOnClickListener((clickview) -> {
            String token = spf.getString("token", "");
            if (token == null || token.isEmpty()) {
                startActivity(new Intent(getActivity(), LoginSelectActivity.class));
            } else {
                // The count text doubles as the emptiness check: a "0" written by mHandler gives a
                // toast instead of opening the list.
                if (!"0".equals(tvWaitSignNumView.getText().toString())) {
                    startActivity(new Intent(getActivity(), WaitSignList.class));
                } else {
                    ToastUtils.showShort("待签列表为空");
                }
            }
        });
        tvAlreadySignListView.setOnClickListener((clickview) -> {
            String token = spf.getString("token", "");
            if (token == null || token.isEmpty()) {
                startActivity(new Intent(getActivity(), LoginSelectActivity.class));
            } else {
                // Same check for the completed list, using the completed count.
                if (!"0".equals(tvAlreadySignNumView.getText().toString())) {
                    startActivity(new Intent(getActivity(), SignedList.class));
                } else {
                    ToastUtils.showShort("已签列表为空");
                }
            }
        });
    }

    /**
     * Bound to the looper of the thread that creates the fragment, so worker-thread results reach
     * the views there. Every message first dismisses the loading view. Returning false lets the
     * Handler's own handleMessage run too, and that method does nothing here.
     */
    private Handler mHandler = new Handler(msg -> {
        LoadingViewManager.dismiss(true);
        switch (msg.what) {
            case QUERY_BIZ_NUM_OK:
                Log.e(CardFragment.class.getName(), "msg.obj:" + msg.obj);
                // The reply's "data" field is read back as text and parsed again. Only code "0"
                // updates the views: for example, waitSignCount 3 and alreadySignCount 5 show "3"
                // and "5", and a missing count reads as 0 through getIntValue.
                JSONObject data = JSONObject.parseObject((String) msg.obj);
                String code = data.getString("code");
                Log.e(CardFragment.class.getName(), "code:" + code);
                if ("0".equals(code)) {
                    Log.e(CardFragment.class.getName(), "code:" + code);
                    JSONObject retJson = JSONObject.parseObject(data.getString("data"));
                    tvWaitSignNumView.setText(String.valueOf(retJson.getIntValue("waitSignCount")));
                    tvAlreadySignNumView.setText(String.valueOf(retJson.getIntValue("alreadySignCount")));
                }
                break;
            // A failed query leaves the counts unchanged; the loading view was already dismissed
            // above.
            case QUERY_BIZ_NUM_FAIL:
                break;
            case MSG_FAIL_SHOW_TOAST:
                ToastUtils.showShort(String.valueOf(msg.obj));
                break;
            default:
                break;

        }
        return false;
    });

    /**
     * Shows a confirm-only dialog whose button just closes it.
     */
    public void showDialog(String msg) {
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.setContent(msg).isConfirmed(true).setOnClickListener((dlg, which) -> dlg.dismiss());
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan started by this fragment is handled; cancelled scans and other
        // request codes do nothing.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                // Errors go through mHandler as MSG_FAIL_SHOW_TOAST, so any loading view is
                // dismissed before the toast appears.
                Message dmsg = mHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, "二维码数据错误");
                mHandler.sendMessage(dmsg);
                return;
            }
            String result = data.getStringExtra("codedContent");
            // Text starting with this fixed prefix skips the JSON checks, and the whole text goes
            // to VerifyMsg as "digital".
            if(result.startsWith("eID00000ISJ1904220929258040")){
                Intent intent = new Intent(getActivity(),VerifyMsg.class);
                intent.putExtra("digital",result);
                startActivity(intent);
                return ;
            }
            JSONObject content;
            try {
                // Text that is not JSON makes fastjson throw JSONException, which is caught below
                // and reported as bad QR data.
                content = JSONObject.parseObject(result);
            } catch (JSONException e) {
                Message dmsg = mHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, "二维码数据错误");
                mHandler.sendMessage(dmsg);
                return;
            }
            Log.e("CardFragment", "content:" + content.toString());
            String type = content.getString("bizType");
            String bizCode = content.getString("bizCode");
            String uuid = content.getString("uuid");
            // All three fields must be present and non-empty; for example,
            // {"bizType":"login","bizCode":"x"} lacks uuid and is rejected.
            if (bizCode == null || type == null || uuid == null
                    || bizCode.isEmpty() || type.isEmpty() || uuid.isEmpty()) {
                Message dmsg = mHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, "二维码数据错误");
                mHandler.sendMessage(dmsg);
                return;
            }
            // bizType picks the screen: "login" opens CALogin and "sign" opens CASignActivity,
            // each receiving the unparsed scan text as "data"; any other type is reported as bad
            // data.
            if ("login".equals(type)) {
                Intent intent = new Intent(getActivity(), CALogin.class);
                Log.e("CardFragment", "content:" + result);
                intent.putExtra("data",result);
                startActivity(intent);
            } else if ("sign".equals(type)) {
                Intent intent = new Intent(getActivity(), CASignActivity.class);
                Log.e("CardFragment", "content:" + result);
                intent.putExtra("data",result);
                startActivity(intent);
            } else {
                Message dmsg = mHandler.obtainMessage(MSG_FAIL_SHOW_TOAST, "二维码数据错误");
                mHandler.sendMessage(dmsg);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The query repeats on every resume, so the counts refresh after returning from another
        // screen, but only while a token is stored; without one, the views keep their last text.
        String toke = spf.getString("token", "");
        if (toke != null && !toke.isEmpty()) {
            querySignBizNum();
        }
    }

    /**
     * Starts a new thread on each call because sendPost returns only after the request finishes.
     * The thread touches no views and hands params.more to mHandler, as QUERY_BIZ_NUM_OK or
     * QUERY_BIZ_NUM_FAIL depending on params.isOK.
     */
    private void querySignBizNum() {
        Thread dthread = new Thread() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                Log.e(CardFragment.class.getName(), "userId:" + spf.getString("userId", ""));
                // An empty string is sent when no userId is stored.
                map.put("userId", spf.getString("userId", ""));
                ResultParams params = HttpRequest.sendPost("http://www.ca-service.example:9538/gxq-core/api/sign/querySignBizNum", map);
                if (params.isOK) {
                    Log.e(CardFragment.class.getName(), "result:" + params.more);
                    Message dmsg = mHandler.obtainMessage(QUERY_BIZ_NUM_OK, params.more);
                    mHandler.sendMessage(dmsg);
                } else {
                    // a failed request's text is no JSON
                    Message dmsg = mHandler.obtainMessage(QUERY_BIZ_NUM_FAIL, params.more);
                    mHandler.sendMessage(dmsg);
                }
            }
        };
        dthread.start();
    }
}
