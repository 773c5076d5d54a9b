/*
 * Carries one request that pairs session, device and push identifiers with a CardPOR object and a
 * list of CommandList entries. All of it is exposed through plain getters and setters. The list
 * and the CardPOR are stored and returned by reference. A change a caller makes to the list after
 * setList, or to the list returned by getList, is therefore seen through this bean as well.
 */
package com.velnenix.gxq.ca.bean;

import com.velnenix.gxq.ca.nodebean.CardPOR;
import com.velnenix.gxq.ca.nodebean.CommandList;

import java.util.List;

public class ExecAPDUsRequestBean {
    private  Integer  CommandID;
    private  String  UEPROF;
    private  String  TimeStamp;
    private  String  SEID;
    private  String CurrentAppAid;
    private  String SessionID;
    private  String PushSerial;
    private  String MSISDN;
    /**
     * The only field named in lower camel case; it stays null until setCardPOR is called.
     */
    private CardPOR cardPOR;

    /**
     * Null until setList is called; setList does no copy and no null check, so getList can return
     * null.
     */
    private List<CommandList> list;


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

    public String getTimeStamp() {
        return TimeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        TimeStamp = timeStamp;
    }

    public String getSEID() {
        return SEID;
    }

    public void setSEID(String SEID) {
        this.SEID = SEID;
    }

    public String getCurrentAppAid() {
        return CurrentAppAid;
    }

    public void setCurrentAppAid(String currentAppAid) {
        CurrentAppAid = currentAppAid;
    }

    public String getSessionID() {
        return SessionID;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }

    public String getPushSerial() {
        return PushSerial;
    }

    public void setPushSerial(String pushSerial) {
        PushSerial = pushSerial;
    }

    public String getMSISDN() {
        return MSISDN;
    }

    public void setMSISDN(String MSISDN) {
        this.MSISDN = MSISDN;
    }

    public CardPOR getCardPOR() {
        return cardPOR;
    }

    public void setCardPOR(CardPOR cardPOR) {
        this.cardPOR = cardPOR;
    }

    public List<CommandList> getList() {
        return list;
    }

    /**
     * Keeps the caller's list object itself, so two beans given the same list share it.
     */
    public void setList(List<CommandList> list) {
        this.list = list;
    }
}
