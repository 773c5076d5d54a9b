/*
 * Holds one document waiting to be signed as plain data: client code and name, business id, the
 * PDF's path and file name, signing type and creation time. All of them are strings, and the
 * getters and setters do no checking.
 */
package com.velnenix.gxq.sign;

/**
 * 待签文件
 */
public class WaitSignPdf {
    private String id;
    private String clientCode;
    private String clientName;
    private String bizId;
    private String pdfPath;
    private String pdfFileName;
    /**
     * The signing type is free text, and this class defines no allowed values for it.
     */
    private String signType;
    /**
     * The creation time is kept as the string received, and no date parsing happens here.
     */
    private String createdTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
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
}
