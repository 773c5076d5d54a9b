/*
 * Plain data holder for one signed-PDF record. It holds the client code and name, business ID,
 * file path and name, processing status, callback URL and result, sign type, and creation and push
 * times. Every field is a String with one getter and one setter. No validation, defaulting or
 * conversion happens here, so callers must parse or format values such as status and times
 * themselves.
 */
package com.velnenix.gxq.sign;

public class PdfSignedInfo {
    private String clientCode;
    private String clientName;
    private String bizId;
    private String pdfPath;
    private String pdfFileName;
    private String dealStatus;
    private String callbackResult;
    private String callbackUrl;
    private String signType;
    /**
     * Both timestamps are kept as raw strings, and no format is enforced when they are set.
     */
    private String createdTime;
    private String pushTime;

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }

    public String getDealStatus() {
        return dealStatus;
    }

    public void setDealStatus(String dealStatus) {
        this.dealStatus = dealStatus;
    }

    public String getCallbackResult() {
        return callbackResult;
    }

    public void setCallbackResult(String callbackResult) {
        this.callbackResult = callbackResult;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getPdfFileName() {
        return pdfFileName;
    }

    public void setPdfFileName(String pdfFileName) {
        this.pdfFileName = pdfFileName;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getPushTime() {
        return pushTime;
    }

    public void setPushTime(String pushTime) {
        this.pushTime = pushTime;
    }
}
