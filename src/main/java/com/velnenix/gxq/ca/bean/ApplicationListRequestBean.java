/*
 * Holds the parameters of a paged list query in a mutable bean. It has a numeric command ID, plus
 * String fields for identifiers, the query condition, ordering, paging, a download flag, a
 * property mark, a timestamp and a region. Each field is read and written only through its own
 * getter and setter. Paging and flag values are kept as Strings, so any number parsing or
 * validation happens outside this class. toString renders all thirteen fields on one line.
 */
package com.velnenix.gxq.ca.bean;

/**
 * 服务进入保存请求参数
 */
public class ApplicationListRequestBean {
    /**
     * Integer rather than int, so the value stays null until setCommandID is called, and toString
     * then prints null.
     */
    private Integer   CommandID;    //交易类型
    private String UEPROF;
    private String SEID;
    private String SessionID;
    private String QueryCondition;// 查询条件 空即刻
    private String ListOrder;
    /**
     * PageSize and PageNumber are stored exactly as given, with no numeric or range check here;
     * for example, "abc" or "-1" is accepted unchanged.
     */
    private String PageSize;
    private String PageNumber;
    /**
     * Kept as a String, so what counts as downloaded depends on the text the caller puts here, not
     * on a boolean.
     */
    private String IsDownloaded;//是否表示为已下载
    private String PropertyMark;
    private String TimeStamp;
    private String Province;
    private String City;

    public Integer getCommandID() {
        return CommandID;
    }

    /**
     * The parameter differs from the field only in the case of its first letter, so the plain
     * assignment reaches the field without needing this.
     */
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

    public String getIsDownloaded() {
        return IsDownloaded;
    }

    public void setIsDownloaded(String isDownloaded) {
        IsDownloaded = isDownloaded;
    }

    public String getPropertyMark() {
        return PropertyMark;
    }

    public void setPropertyMark(String propertyMark) {
        PropertyMark = propertyMark;
    }

    public String getProvince() {
        return Province;
    }

    public void setProvince(String province) {
        Province = province;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getSessionID() {
        return SessionID;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }

    public String getQueryCondition() {
        return QueryCondition;
    }

    public void setQueryCondition(String queryCondition) {
        QueryCondition = queryCondition;
    }

    public String getTimeStamp() {
        return TimeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        TimeStamp = timeStamp;
    }

    @Override
    public String toString() {
        // CommandID is printed bare while every String field is wrapped in single quotes, so an
        // unset String shows as 'null' and an unset CommandID as null. For example, CommandID 3
        // and City "X" produce "bean.ApplicationListRequestBean{CommandID=3, ..., City='X'}".
        return "bean.ApplicationListRequestBean{" +
                "CommandID=" + CommandID +
                ", UEPROF='" + UEPROF + '\'' +
                ", SEID='" + SEID + '\'' +
                ", SessionID='" + SessionID + '\'' +
                ", QueryCondition='" + QueryCondition + '\'' +
                ", ListOrder='" + ListOrder + '\'' +
                ", PageSize='" + PageSize + '\'' +
                ", PageNumber='" + PageNumber + '\'' +
                ", IsDownloaded='" + IsDownloaded + '\'' +
                ", PropertyMark='" + PropertyMark + '\'' +
                ", TimeStamp='" + TimeStamp + '\'' +
                ", Province='" + Province + '\'' +
                ", City='" + City + '\'' +
                '}';
    }
}
