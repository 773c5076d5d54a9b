/*
 * Plain data holder for one applet entry, built with the empty constructor and then filled through
 * setters. It holds two int image ids, a name, an int capacity and an on/off flag, and no setter
 * checks its value.
 */
package com.velnenix.gxq.eid.Adapter;

public class AppletInfo {
    private int imgId;//小程序Logo
    private String appletName;//小程序名称
    private int appletSize;//小程序容量
    private int imgSize;//内存大小图标
    private boolean isOpen;//是否开启


    public int getImgSize() {
        return imgSize;
    }

    public void setImgSize(int imgSize) {
        this.imgSize = imgSize;
    }

    public AppletInfo() {

    }

    public int getImgId() {
        return imgId;
    }

    public void setImgId(int imgId) {
        this.imgId = imgId;
    }

    public String getAppletName() {
        return appletName;
    }

    public void setAppletName(String appletName) {
        this.appletName = appletName;
    }

    public int getAppletSize() {
        return appletSize;
    }

    public void setAppletSize(int appletSize) {
        this.appletSize = appletSize;
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Writes the flag that isOpen() returns.
     */
    public void setOpen(boolean open) {
        isOpen = open;
    }
}
