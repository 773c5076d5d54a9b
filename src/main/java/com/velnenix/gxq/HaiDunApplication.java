/*
 * Sets up process-wide services once per app start, before any activity runs. onCreate applies
 * them in a fixed order: the SIM SDK connect timeout, then BleCallback.getInstance(), then a
 * shared OkHttp client, then the face SDK (initLib), then XUpdate (initUpdate). attachBaseContext
 * installs MultiDex even earlier, because it runs before onCreate.
 */
package com.velnenix.gxq;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import cn.com.valrevia.SKFService.Sender.BleCallback;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.velnenix.gxq.eid.utils.OKHttpUpdateHttpService;
import com.valrevia.sim.sdk.ValreviaSim;
import com.xuexiang.xupdate.XUpdate;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HaiDunApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // 配置超时时间
        ValreviaSim.setConnectTimeout(7);
        // Called only so the instance exists early; the returned value is discarded.
        BleCallback.getInstance();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60L, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(60L, TimeUnit.SECONDS)//设置读取超时时间
                .build();
        // Registers the client globally, so later OkHttpUtils requests share the 60-second connect
        // and read timeouts.
        OkHttpUtils.initClient(okHttpClient);
        initLib();
        initUpdate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Sets XUpdate to manual checks over GET on any network, with its HTTP going through
     * OKHttpUpdateHttpService. MainActivity.checkUpdate relies on this init having already run.
     */
    private void initUpdate() {
        XUpdate.get()
                .debug(true)
                .isWifiOnly(false)
                .isGet(true)
                .isAutoMode(false)
                .supportSilentInstall(false)
                .setIUpdateHttpService(new OKHttpUpdateHttpService())
                .init(HaiDunApplication.this);
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }
    private void initLib(){
        // Uses the license values from Config. setFaceConfig runs afterwards and adjusts the SDK's
        // config.
        FaceSDKManager.getInstance().initialize(this, Config.licenseID,
                Config.licenseFileName);
        setFaceConfig();

    }
    private void setFaceConfig(){
        // Reads the SDK's current config, overrides selected thresholds, and writes the config
        // back at the end. Only eye liveness is requested, and setLivenessRandom(false) keeps the
        // order fixed.
        FaceConfig config = FaceSDKManager.getInstance().getFaceConfig();
        // SDK初始化已经设置完默认参数（推荐参数），您也根据实际需求进行数值调整
        List<LivenessTypeEnum> livenessList = new ArrayList<>();
        livenessList.add(LivenessTypeEnum.Eye);
        config.setLivenessTypeList(livenessList);
        config.setLivenessRandom(false);
        config.setBlurnessValue(0.5f);
        config.setBrightnessValue(40);
        config.setCropFaceValue(400);
        config.setHeadPitchValue(10);
        config.setHeadRollValue(10);
        config.setHeadYawValue(10);
        config.setMinFaceSize(200);
        config.setNotFaceValue(0.6f);
        config.setOcclusionValue(0.5f);
        config.setCheckFaceQuality(true);
        config.setFaceDecodeNumberOfThreads(2);
        // 是否开启提示音
        config.setSound(false);
        FaceSDKManager.getInstance().setFaceConfig(config);
    }
}
