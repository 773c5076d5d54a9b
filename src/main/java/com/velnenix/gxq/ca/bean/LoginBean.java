/*
 * Holds the fields of a login request: a command ID, device and subscriber identifiers, a token, a
 * challenge value and a channel ID. Each field has a getter and a setter, and toString lists all
 * eight.
 */
package com.velnenix.gxq.ca.bean;

/**
 * 服务进入保存请求参数
 */
public class LoginBean {

    private  Integer   CommandID;    //交易类型
    private  String  UEPROF;
    private  String  SEID;
    private  String  IMSI;
    private  String  Token;
    private  String  MSISDN;
    /**
     * Unlike the other fields this one is public, so code can assign it directly as well as
     * through setChallengeNo; both paths reach the same field.
     */
    public  String  ChallengeNo;     //服务器返回的随机数
    /**
     * An Integer, so it stays null until set; toString prints it without quotes, like CommandID.
     */
    private  Integer    ChannelId;

    public Integer getCommandID() {
        return CommandID;
    }

    public void setCommandID(Integer commandID) {
        CommandID = commandID;
    }

    public String getUEPROF() {
        return UEPROF;
    }

    public void setUEPROF(String UEPROF) {
        this.UEPROF = UEPROF;
    }

    public String getSEID() {
        return SEID;
    }

    public void setSEID(String SEID) {
        this.SEID = SEID;
    }

    public String getIMSI() {
        return IMSI;
    }

    public void setIMSI(String IMSI) {
        this.IMSI = IMSI;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getMSISDN() {
        return MSISDN;
    }

    public void setMSISDN(String MSISDN) {
        this.MSISDN = MSISDN;
    }

    public String getChallengeNo() {
        return ChallengeNo;
    }

    public void setChallengeNo(String challengeNo) {
        ChallengeNo = challengeNo;
    }

    public Integer getChannelId() {
        return ChannelId;
    }

    public void setChannelId(Integer channelId) {
        ChannelId = channelId;
    }

    @Override
    public String toString() {
        // Token and ChallengeNo appear in the output verbatim alongside the other String fields.
        return "bean.LoginBean{" +
                "CommandID=" + CommandID +
                ", UEPROF='" + UEPROF + '\'' +
                ", SEID='" + SEID + '\'' +
                ", IMSI='" + IMSI + '\'' +
                ", Token='" + Token + '\'' +
                ", MSISDN='" + MSISDN + '\'' +
                ", ChallengeNo='" + ChallengeNo + '\'' +
                ", ChannelId=" + ChannelId +
                '}';
    }
}
