/*
 * Builds the user's profile page, showing login state, nickname and the chosen certificate carrier
 * read from the "admin" shared preferences, and routes each menu row to login, registration,
 * password, level, settings or certificate screens. Taps on the hardware certificate start a check
 * on a HandlerThread worker that connects the SIM through SimCaManager, reads the seid and cplc,
 * and compares them with the stored values. Auto-login after registration and carrier selection
 * each run on a plain thread and write their results to the same preferences. Every worker reports
 * to the main-thread mUIHandler by message code, and that handler opens the next screen or shows a
 * toast. initData must run before any click because it assigns spf.
 */
package com.velnenix.gxq.eid.Fragement;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.valrevia.SKFService.util.MobileUtil;
import cn.com.valrevia.kpikey.manager.SimCaManager;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.dalroza.simeidlib.eID.ResponseResult;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.authLevel.activity.AuthLevelListActivity;
import com.velnenix.gxq.base.CommonDialog;
import com.velnenix.gxq.ca.Activity.ApplyCABegin;
import com.velnenix.gxq.ca.Activity.ShowCaActivity;
import com.velnenix.gxq.ca.Activity.SoftShowCaActivity;
import com.velnenix.gxq.common.event.LoginEvent;
import com.velnenix.gxq.eid.Activity.Changepsw;
import com.velnenix.gxq.eid.Activity.RegisterActivity;
import com.velnenix.gxq.eid.Activity.Setinstall;
import com.velnenix.gxq.eid.interfac.UserImpl;
import com.velnenix.gxq.eid.interfac.UserInterface;
import com.velnenix.gxq.eid.utils.LoadingViewManager;
import com.velnenix.gxq.guide.AboutActivity;
import com.velnenix.gxq.identityEL.Activity.IdentityManageActivity;
import com.velnenix.gxq.login.LoginSelectActivity;
import com.velnenix.gxq.service.SIMManagerProvider;

import java.io.File;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks from every row of its own layout and dispatches them by view id; the message
 * codes below are the shared contract between the worker threads and mUIHandler.
 */
public class MyFragment extends Fragment implements View.OnClickListener{
    private SharedPreferences spf;//偏好设置缓存
    private TextView userCplc;
    /**
     * Holds "00" when CA service is open; the chip check may overwrite it with "10", which sends
     * the UI to the apply screen.
     */
    private String mOpenCa;
    /**
     * Recomputed on every soft-certificate tap from the files on disk, so the stored preference
     * only appears in a log line.
     */
    private String mOpenSoftCa;
    /**
     * Defaults to "0" and is parsed with Integer.parseInt only when ShowCaActivity is opened.
     */
    private String mCaType;
    /**
     * MSG_SUCCESS with arg1 0 opens the CA screen; failures from the chip check use what -1, which
     * falls into the handler's final else and toasts msg.obj.
     */
    private static final int MSG_SUCCESS =0 ;
    private static final int MSG_LOGIN_OK =200 ;
    private static final int MSG_LOGIN_FAIL =201 ;
    private static final int MSG_CARD_CHANGED =99 ;
    private static final int MSG_SET_CARRIER_CERT_OK =300 ;
    private static final int MSG_SET_CARRIER_CERT_FAIL =301 ;
    /**
     * Written by the login thread just before MSG_LOGIN_OK is sent, and read by mUIHandler when it
     * handles that message.
     */
    private String nick;
    private TextView tvCertCarrier;
    /**
     * Snapshot of the seid stored at the last initData, compared by the worker with the chip's
     * current seid.
     */
    private String mSeid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_fragment,container,false);
        // Views must be bound first because initData writes into userCplc and tvCertCarrier.
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {
        userCplc = (TextView) view.findViewById(R.id.userCplc);
        tvCertCarrier = view.findViewById(R.id.tv_cert_carrier);
        ((TextView) view.findViewById(R.id.tvVersionName)).setText(String.format("V%s", AppUtils.getAppVersionName()));

        LinearLayout llUserHead = view.findViewById(R.id.ll_user_head);
        LinearLayout llLevel = view.findViewById(R.id.ll_level);
        LinearLayout llChangePsw = view.findViewById(R.id.ll_change_psw);
        LinearLayout llCaCert = view.findViewById(R.id.ll_ca_cert);
        LinearLayout llCurrentVersion = view.findViewById(R.id.ll_current_version);
        LinearLayout llAboutUs = view.findViewById(R.id.ll_about_us);
        LinearLayout llSettings = view.findViewById(R.id.ll_settings);
        LinearLayout llSetCarrierCert = view.findViewById(R.id.set_carrier_cert);

        // Every row shares this fragment as its listener, and onClick tells them apart by id.
        llUserHead.setOnClickListener(this);
        llLevel.setOnClickListener(this);
        llChangePsw.setOnClickListener(this);
        llCaCert.setOnClickListener(this);
        llCurrentVersion.setOnClickListener(this);
        llAboutUs.setOnClickListener(this);
        llSettings.setOnClickListener(this);
        llSetCarrierCert.setOnClickListener(this);
    }

    private void initData() {
        // initData also reruns on each LoginEvent, so these fields are re-read from preferences
        // after login changes.
        spf = getActivity().getSharedPreferences("admin", Context.MODE_PRIVATE);
        mOpenCa = spf.getString("openCa", "");
        mOpenSoftCa = spf.getString("openSoftCa", "");
        mCaType = spf.getString("caType", "0");

        mSeid = spf.getString("seid", "");

        // A logged-in user gets the carrier label and nickname; with no nickname the label is left
        // unchanged and the cplc is only logged.
        if (isLogin()){
            String carrierType = spf.getString("carrierType", "");
            // Only "SIM_CA" and "MCTK_CA" set a label; any other value leaves the previous text.
            if ("SIM_CA".equals(carrierType)){
                tvCertCarrier.setText("硬盾证书");
            } else if ("MCTK_CA".equals(carrierType)){
                tvCertCarrier.setText("软盾证书");
            }

            String nickName = spf.getString("nick", "");
            if (nickName != null && !"".equals(nickName)) {
                userCplc.setText(nickName);
            } else {
                if (spf.contains("cplc")) {
                    String phone_cplc = spf.getString("cplc", "");
                    Log.e("MyFragment", "phone_cplc:" + phone_cplc);
                }
            }
        } else {
            // Without a token the header invites the user to log in or bind.
            userCplc.setText("登录/绑定");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscriber is sticky, so registering here delivers the last posted LoginEvent at
        // once and reruns initData on every start.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a check still queued on the worker, then lets its looper finish messages already
        // due and exit; a runnable that is already running keeps going.
        if (mNewThreadHandler != null) {
            mNewThreadHandler.removeCallbacks(mBluetoothRunnable);
            mNewThreadHandler.getLooper().quitSafely();
        }
    }

    /**
     * 登录变化的事件
     * @param loginEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true)
    public void onMessageEvent(LoginEvent loginEvent){
        // Reloads preferences and labels after any login change.
        initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 comes from showConfirmDialog; RegisterActivity returns the account
        // under "base" and the password under "pwd" for auto-login.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            login(data.getStringExtra("base"), data.getStringExtra("pwd"));
        }

    }

    private void startActivity(Class<?> cls) {
        // Shorthand used by the menu rows that need no extras.
        startActivity(new Intent(getActivity(), cls));
    }

    /**
     * 通过缓存的 token 判断是否登录
     * @return true：已登录  false：未登录
     */
    private boolean isLogin() {
        // Only a non-empty cached token counts as logged in; its value is not checked here.
        String token = spf.getString("token", "");
        if (token == null || token.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_user_head:
                if (!isLogin()) {
                    startActivity(LoginSelectActivity.class);
                }
                break;
            case R.id.ll_level:
                if (isLogin()) {
                    String token = spf.getString("token", "");
                    // A token longer than 18 characters opens the screen; a shorter one prompts
                    // the user to register.
                    if (token.length() > 18) {
                        startActivity(AuthLevelListActivity.class);
                    } else {
                        showConfirmDialog("您未注册,是否前往账号注册");
                    }
                } else {
                    startActivity(LoginSelectActivity.class);
                }
                break;
            case R.id.ll_change_psw:
                if (isLogin()) {
                    String token = spf.getString("token", "");
                    if (token.length() > 18) {
                        startActivity(Changepsw.class);
                    } else {
                        showConfirmDialog("您未注册,是否前往账号注册");
                    }
                } else {
                    startActivity(LoginSelectActivity.class);
                }
                break;
            case R.id.ll_ca_cert:
                if (!isLogin()) {
                    startActivity(LoginSelectActivity.class);
                    return;
                }
                String token = spf.getString("token", "");
                if (token.length() > 18) {
                    // Item index 0 starts the hardware check and index 1 looks for a soft
                    // certificate.
                    showSelectDialog(new String[]{"硬盾证书", "软盾证书"}, (dialogInterface, which) -> {
                        switch (which) {
                            case 0: {
                                hardCert();
                                break;
                            }
                            case 1: {
                                Log.e(MyFragment.class.getName(), "mOpenSoftCa:" + mOpenSoftCa);
                                // Scans the app's external files directory; any name containing
                                // "cert.dat", e.g. "user_cert.dat", marks the soft certificate as
                                // present.
                                File softCaPath = getContext().getExternalFilesDir(null);
                                File[] files = softCaPath.listFiles();
                                mOpenSoftCa = "";
                                int len = files.length;
                                Log.e(MyFragment.class.getName(), "len:" + len);
                                if (len > 0) {
                                    for (int i = 0; i < len; i++) {
                                        String fileName = files[i].getName();
                                        Log.e(MyFragment.class.getName(), "fileName:" + fileName);
                                        boolean identification = fileName.contains("cert.dat");
                                        if (identification) {
                                            mOpenSoftCa = "00";
                                            break;
                                        }
                                    }
                                }
                                // With a certificate found it is shown; otherwise the apply flow
                                // starts with the soft type "MCTK".
                                if ("00".equals(mOpenSoftCa)) {
                                    startActivity(SoftShowCaActivity.class);
                                } else {
                                    Intent intent = new Intent(getActivity(), ApplyCABegin.class);
                                    intent.putExtra("certType", "MCTK");
                                    startActivity(intent);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    });
                } else {
                    showConfirmDialog("您未注册,是否前往账号注册");
                }
                break;
            case R.id.ll_current_version:
                // The update check is delegated to the host, and only when the host is
                // MainActivity.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).checkUpdate(true);
                }
                break;
            case R.id.ll_about_us:
                AboutActivity.start(getActivity());
                break;
            case R.id.ll_settings:
                if (isLogin()) {
                    startActivity(Setinstall.class);
                } else {
                    startActivity(LoginSelectActivity.class);
                }
                break;
            case R.id.set_carrier_cert:
                if (isLogin()) {
                    String token1 = spf.getString("token", "");
                    if (token1.length() > 18) {
                        showSelectDialog(new String[]{"硬盾证书", "软盾证书"}, (dialogInterface, which) -> {
                            // Index 0 maps to "SIM_CA" and index 1 to "MCTK_CA", the same values
                            // initData turns into labels.
                            String carrier = which == 1
                                    ? "MCTK_CA"
                                    : which == 0 ? "SIM_CA" : "";
                            setCarrierCert(carrier);
                        });
                    } else {
                        showConfirmDialog("您未注册,是否前往账号注册");
                    }
                } else {
                    startActivity(LoginSelectActivity.class);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Points at the newest worker thread's looper; each hardware check replaces it.
     */
    private Handler mNewThreadHandler;
    /**
     * 硬盾证书
     */
    private void hardCert() {
        // 判断蓝牙是否开启
        if (!MobileUtil.isSupportOMA(getContext())) {
            // Bluetooth is required only when MobileUtil reports no OMA support; if it is off, a
            // toast is shown and no check starts.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                ToastUtils.showShort("请先开启蓝牙");
                return ;
            }
        }
        // The provider, manager and application context are captured before posting because the
        // runnable reads them on the worker thread.
        provider = SIMManagerProvider.getInstance(getActivity().getApplication());
        appContext = getActivity().getApplication();
        manager = provider.getSimCAManager();
        // The loading view shown here is dismissed by mUIHandler on every message it receives.
        LoadingViewManager.with(this).setHintText("玩命加载中,请稍候").build();
        checkChipStatus();

    }

    /**
     * 获取 seid、cplc 等信息
     */
    private void checkChipStatus() {
        // Stops the previous worker's looper so each check runs on a fresh HandlerThread.
        if (mNewThreadHandler != null) mNewThreadHandler.getLooper().quitSafely();
        HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();
        // 获得后台处理Handler
        mNewThreadHandler = new Handler(handlerThread.getLooper());
        // The whole seid and cplc sequence then runs off the main thread.
        mNewThreadHandler.post(mBluetoothRunnable);
    }

    private SIMManagerProvider provider;
    private SimCaManager manager;
    // The chip check reads it on its thread, which may outlive the fragment's attachment.
    private Context appContext;



    /**
     * Bound to the main looper so the worker threads can touch views; the loading view is
     * dismissed before the isAdded check so it never stays on screen.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoadingViewManager.dismiss(true);
            // The user may have left while a worker ran: a detached fragment opens nothing.
            if (!isAdded()) {
                return;
            }
            // The chip check sends arg1 0, which chooses between showing the existing CA and
            // applying for one.
            if (msg.what == MSG_SUCCESS) {
                if (msg.arg1 == 0) {
                    // If the worker reset mOpenCa to "10", this goes to the apply screen even when
                    // CA was open at startup.
                    if ("00".equals(mOpenCa)) {
                        ShowCaActivity.start(getContext(), Integer.parseInt(mCaType));

                    } else {
                        Intent intent = new Intent(getContext(), ApplyCABegin.class);
                        intent.putExtra("certType", "VELNENIX");
                        startActivity(intent);
                    }
                } else {
                    // 实名认证
                    startActivity(new Intent(getContext(), IdentityManageActivity.class));
                }
            } else if(msg.what == MSG_CARD_CHANGED)
            {
                // sendEmptyMessage leaves arg1 at 0; preferences were cleared, but mOpenCa still
                // holds the value read before the check.
                if (msg.arg1 == 0) {
                    if ("00".equals(mOpenCa)) {
                        ShowCaActivity.start(getContext(), Integer.parseInt(mCaType));

                    } else {
                        Intent intent = new Intent(getContext(), ApplyCABegin.class);
                        intent.putExtra("certType", "VELNENIX");
                        startActivity(intent);
                    }
                } else {
                    // 实名认证
                    startActivity(new Intent(getContext(), IdentityManageActivity.class));
                }
            }else if (msg.what == MSG_LOGIN_OK) {
                // Shows the masked nickname and restarts MainActivity after auto-login.
                userCplc.setText(nick);
                LoadingViewManager.dismiss(true);
                startActivity(new Intent(getContext(),MainActivity.class));

            } else if (msg.what == MSG_LOGIN_FAIL) {
                LoadingViewManager.dismiss(true);
            } else if (msg.what == MSG_SET_CARRIER_CERT_OK) {
                // Re-reads the carrier that the setter thread committed before sending this
                // message.
                String carrierType = spf.getString("carrierType", "");
                if ("SIM_CA".equals(carrierType)){
                    tvCertCarrier.setText("硬盾证书");
                } else if ("MCTK_CA".equals(carrierType)){
                    tvCertCarrier.setText("软盾证书");
                }
                LoadingViewManager.dismiss(true);
                ToastUtils.showShort((String) msg.obj);
            } else if (msg.what == MSG_SET_CARRIER_CERT_FAIL) {
                LoadingViewManager.dismiss(true);
                ToastUtils.showShort((String) msg.obj);
            } else {
                // Reached by what -1 from the chip check; msg.obj carries the toast text.
                LoadingViewManager.dismiss(true);

                ToastUtils.showShort((String) msg.obj);
            }
        }
    };

    /**
     * 检测 seid 和 cplc
     */
    private Runnable mBluetoothRunnable = () -> {
        // 连接
        Integer state = manager.simConnect(spf.getString("bleName", ""), spf.getString("blePin", ""));
        Log.e("CA", "卡片连接完成，状态: " + state);
        // A non-zero connect state aborts only on devices without OMA support; OMA devices
        // continue to read the seid.
        if (state != 0) {
            if (!MobileUtil.isSupportOMA(appContext)) {
                // 连接失败
                mUIHandler.sendMessage(mUIHandler.obtainMessage(-1, "连接失败，请重试"));
                return;
            }
        }

        // 获取 seid
        ResponseResult seidResult = provider.getSeid();
        // Result code "0" means success; on any other code the SIM is disconnected and a failure
        // toast is sent.
        if (!"0".equals(seidResult.getCode())) {
            manager.simDisConnect();
            Log.e("CA", "获取seid失败: " + seidResult.getData());
            mUIHandler.sendMessage(mUIHandler.obtainMessage(-1, "连接SIM卡失败"));
            return;
        }

        // 判断当前芯片和上次注册的芯片是否不一样
        if (mSeid != null && !mSeid.isEmpty() && !"null".equals(mSeid) &&
                !mSeid.equals(seidResult.getData())) {
            // Example: stored seid "A1" and chip seid "B2" clear every preference, including the
            // token, then report a card change; an empty or "null" stored seid skips this branch
            // and the new seid is saved.
            spf.edit().clear().apply();
            manager.simDisConnect();
            mUIHandler.sendEmptyMessage(MSG_CARD_CHANGED);
            return;
        }

        // 保存 seid
        spf.edit().putString("seid", seidResult.getData()).apply();

        // 获取 cplc
        ResponseResult cplcResult = provider.getCarrierCode();
        // On failure the worker disconnects only on OMA devices before reporting.
        if (!"0".equals(cplcResult.getCode())) {
            if (MobileUtil.isSupportOMA(appContext)) {
                manager.simDisConnect();
            }
            Log.e("CA", "获取cplc失败: " + cplcResult.getData());
            mUIHandler.sendMessage(mUIHandler.obtainMessage(-1, "连接SIM卡失败"));
            return;
        }

        // 重新连接 SIM 卡
        state = manager.simConnect(spf.getString("bleName", ""), spf.getString("blePin", ""));
        // Reconnects after the cplc read with the same rule as the first connect: only non-OMA
        // devices abort.
        if (state != 0) {
            if (!MobileUtil.isSupportOMA(appContext)) {
                // 连接失败
                mUIHandler.sendMessage(mUIHandler.obtainMessage(-1, "连接失败，请重试"));
                return;
            }
        }

        // 获取 CPLC 信息
        String cplc = cplcResult.getData();

        // 获取 CA 开通信息
        ResponseResult caResult = provider.selectCA();

        // 获取缓存中的 CPLC
        String phone_cplc = spf.getString("cplc", "");

        // CA 服务开通，同时获取不到 CA，就是证书被意外删除了
        if ("00".equals(mOpenCa) && !"0".equals(caResult.getCode())) {
            // CA is marked open but selectCA fails, so the SIM is disconnected on OMA devices
            // before the outcome is chosen.
            if (MobileUtil.isSupportOMA(appContext)) {
                manager.simDisConnect();
            }

            // The same cplc means the certificate vanished from a known chip and only an error is
            // shown; a different cplc is treated as a new SIM, so the flow moves to applying.
            if (phone_cplc.equals(cplc)) {
                mUIHandler.sendMessage(mUIHandler.obtainMessage(-1, "CA状态异常，请联系客服"));
            } else {
                mOpenCa = "10";
                spf.edit().putString("cplc", cplc).apply();
                // arg1 0 selects the CA branch in mUIHandler; arg2 is not read.
                mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_SUCCESS, 0, -1));
            }
            return;
        }

        // 判断是否更换了 SIM，偏好设置里保存着 CPLC
        if (!phone_cplc.equals(cplc)) {
            // A changed SIM resets the CA state to "10" and stores the new cplc for the next
            // comparison.
            mOpenCa = "10";
            spf.edit().putString("cplc", cplc).apply();
        }
        // Only on OMA devices is the SIM disconnected before success is reported.
        if (MobileUtil.isSupportOMA(appContext)) {
            manager.simDisConnect();
        }
        mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_SUCCESS, 0, -1));
    };

    private void showWarnDialog(String content) {
        CommonDialog dialog = new CommonDialog(getActivity());
        // A single confirm button that only closes the dialog.
        dialog.setContent(content).isConfirmed(true).setOnClickListener((d, isPositive) -> d.dismiss());
        dialog.show();
    }

    private void showConfirmDialog(String content) {
        CommonDialog dialog = new CommonDialog(getActivity());
        // Choosing "是" opens registration with request 100, whose result triggers auto-login in
        // onActivityResult.
        dialog.setContent(content).isConfirmed(false).setNegativeButton("否").setPositiveButton("是")
                .setOnClickListener((d, isPositive) -> {
                    d.dismiss();
                    if (isPositive) {
                        startActivityForResult(new Intent(getActivity(), RegisterActivity.class), 100);
                    }
                });
        dialog.show();
    }

    private void showSelectDialog(String[] items, DialogInterface.OnClickListener listener) {
        // The listener receives the tapped item's index as which.
        new AlertDialog.Builder(getActivity())
                .setItems(items, listener)
                .create()
                .show();
    }

    /**
     * 注册返回后自动登录
     * @param user
     * @param psw
     */
    private void login(String user, String psw) {
        UserInterface api = new UserImpl(getContext());
        LoadingViewManager.with(this).setHintText("正在自动登录...")
                .setShowInnerRectangle(true).build();
        // The network login runs on its own thread, and results reach the UI only through
        // mUIHandler.
        new Thread() {
            @Override
            public void run() {
                JSONObject result = api.login(user, psw);
                Log.e(LoginFragment.class.getName(), "result code:" + result.optString("code"));
                String code = result.optString("code");
                // Code "00" is success; any other code only dismisses the loading view.
                if ("00".equals(code)) {
                    SharedPreferences.Editor editor = spf.edit();
                    // Only the first character is masked; an empty name gives an empty nick.
                    String nick1 = result.optString("name").isEmpty() ? "" : "*" + result.optString("name").substring(1);
                    editor.putString("nick", nick1);
                    // The field is set for mUIHandler, which shows it on MSG_LOGIN_OK.
                    nick = nick1;
                    editor.putString("token", result.optString("token"));
                    editor.putString("userId", result.optString("userId"));
                    String openCA = result.optString("CA");
                    String legalCa = result.optString("legalCA");
                    // 保存证书类型
                    if ("1".equals(openCA)) {
                        editor.putString("openCa", "00");
                        editor.putString("caType", null);
                    } else if ("1".equals(legalCa)) {
                        editor.putString("openCa", "00");
                        editor.putString("caType", "2");
                    }
                    editor.putString("name", result.optString("name"));
                    editor.putString("idNum", result.optString("idNum"));

                    editor.putString("bleName", result.optString("bleName"));
                    editor.putString("blePin", result.optString("blePin"));
                    editor.putString("carrierType", result.optString("carrierType"));
                    // The server's cplc becomes the stored value the chip check compares against.
                    String phone_cplc = result.optString("cplc");
                    Log.e(LoginFragment.class.getName(), "seid:" + phone_cplc);
                    editor.putString("cplc", phone_cplc);
                    editor.apply();
                    // Only the nickname label is refreshed here; the other fields keep their
                    // values until initData runs again.
                    mUIHandler.sendEmptyMessage(MSG_LOGIN_OK);
                } else {
                    mUIHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
                }
            }
        }.start();
    }

    private void setCarrierCert(String carrier) {
        UserInterface api = new UserImpl(getContext());
        LoadingViewManager.with(this).setHintText("正在设置中...")
                .setShowInnerRectangle(true).build();
        new Thread() {
            @Override
            public void run() {
                Log.e("setCarrier", "idNum:" + spf.getString("idNum", ""));
                // The server is told the carrier chosen for the stored idNum.
                JSONObject result = api.setUsedCarrier(spf.getString("idNum", ""), carrier);
                Log.e("setCarrier", "carrierType:" + carrier);
                try {
                    Log.e("setCarrier", "json:" + result.toString());
                    // A missing or non-integer code throws JSONException, which is only printed,
                    // and no message is posted.
                    int code = result.getInt("code");
                    Message message = mUIHandler.obtainMessage();
                    if (code == 0) {
                        Log.e("setCarrier", "code:" + code);
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("carrierType", carrier);
                        // commit writes synchronously on this thread before the message is sent,
                        // so the handler's re-read finds the new carrier.
                        editor.commit();
                        message.what = MSG_SET_CARRIER_CERT_OK;
                        message.obj = "设置成功";
                    } else {
                        message.what = MSG_SET_CARRIER_CERT_FAIL;
                        // The server's own message text becomes the failure toast.
                        message.obj = result.getString("msg");
                    }

                    mUIHandler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
