/*
 * Plain holder for one authentication level: its code, its name and its remarks. Values go in and
 * out only through getters and setters, with no checks or defaults, so any field may stay null.
 */
package com.velnenix.gxq.authLevel.bean;

/**
 * 认证等级：A01 邮箱、B01 手机号、C01 实名、D01 人脸
 */
public class AuthLevelBean {
    private String levelCode;
    private String levelName;
    private String levelRemarks;

    public String getLevelCode() {
        return levelCode;
    }

    public void setLevelCode(String levelCode) {
        this.levelCode = levelCode;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public String getLevelRemarks() {
        return levelRemarks;
    }

    public void setLevelRemarks(String levelRemarks) {
        this.levelRemarks = levelRemarks;
    }
}
