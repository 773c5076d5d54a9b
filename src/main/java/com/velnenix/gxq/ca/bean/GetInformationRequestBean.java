/*
 * Mutable holder for a paged information query keyed by an application AID. It has the same
 * command, session, ordering, paging and query-condition fields as the application list request,
 * but no region, download, property or timestamp fields. It does not override toString, so
 * printing it shows only the class name and hash code.
 */
package com.velnenix.gxq.ca.bean;

public class GetInformationRequestBean {
    /**
     * Stays null until setAppAID is called; no format or length check is made on the AID.
     */
    private  String  AppAID;
    private  Integer   CommandID;    //交易类型
    private  String  UEPROF;
    private  String  SEID;
    private  String  SessionID;
    private  String ListOrder;
    /**
     * Paging values are Strings stored unchecked, so a non-numeric page size passes through
     * unchanged.
     */
    private  String PageSize;
    private  String PageNumber;
    private  String QueryCondition;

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

    public String getSessionID() {
        return SessionID;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }

    public String getAppAID() {
        return AppAID;
    }

    public void setAppAID(String appAID) {
        AppAID = appAID;
    }

    public String getListOrder() {
        return ListOrder;
    }

    public void setListOrder(String listOrder) {
        ListOrder = listOrder;
    }

    public String getPageSize() {
        return PageSize;
    }

    public void setPageSize(String pageSize) {
        PageSize = pageSize;
    }

    public String getPageNumber() {
        return PageNumber;
    }

    public void setPageNumber(String pageNumber) {
        PageNumber = pageNumber;
    }

    public String getQueryCondition() {
        return QueryCondition;
    }

    public void setQueryCondition(String queryCondition) {
        QueryCondition = queryCondition;
    }
}
