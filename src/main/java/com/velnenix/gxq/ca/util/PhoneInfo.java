/*
 * Reads device details: brand, model, the default locale's language, the OS release and the device
 * ID from TelephonyManager. toString joins them with hyphens in that order.
 */
package com.velnenix.gxq.ca.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class PhoneInfo {

    private Context context;

    /**
     * The context is kept only to look up the telephony service in getIMEI.
     */
    public PhoneInfo(Context context) {
        this.context = context;
    }

    /**
     * 获得设备品牌（华为、小米、vivo等）
     */
    public String getDeviceBrand() {
        String deviceBrand = Build.BRAND;
        return deviceBrand;
    }

    /**
     * 获得系统型号 (vivo x9s plus)
     */
    public String getSystemModel() {
        String systemModel = Build.MODEL;
        return systemModel;
    }

    /**
     * 获得系统语言
     */
    public String getSystemLanguage() {
        String systemLanguage = Locale.getDefault().getLanguage();
        return systemLanguage;
    }

    /**
     * 获得系统版本
     */
    public String getSystemVersion() {
        String systemVersion = Build.VERSION.RELEASE;
        return systemVersion;
    }

    /**
     * 获得IMEI，取不到服务时返回null
     */
    @SuppressLint("MissingPermission")
    public String getIMEI() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The lint check for this permission is suppressed, and nothing here checks it, so the
            // caller must hold the phone-state permission before calling.
            String imei = tm.getDeviceId();
            return imei;
        }
        return null;
    }

    @Override
    public String toString() {
        // A missing device ID appears as the text null, for example brand-model-en-release-null.
        return getDeviceBrand()
                + "-" + getSystemModel()
                + "-" + getSystemLanguage()
                + "-" + getSystemVersion()
                + "-" + getIMEI();
    }
}
