/*
 * Holder for a version-check reply: download URL, numeric version code, version name, release
 * notes and package size. There are only getters and setters, so comparing versions or formatting
 * the size is left to callers.
 */
package com.velnenix.gxq.common.bean;

/**
 * 版本检查接口的返回：下载地址、版本号、版本名、更新说明、安装包大小（字节）
 */
public class UpdateInfo {
    private String url;
    private int versionCode;
    private String appVersion;
    private String updateInfo;
    /**
     * The size stays a string, so callers must parse it before doing any arithmetic.
     */
    private String appSize;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
    }

    public String getAppSize() {
        return appSize;
    }

    public void setAppSize(String appSize) {
        this.appSize = appSize;
    }
}
