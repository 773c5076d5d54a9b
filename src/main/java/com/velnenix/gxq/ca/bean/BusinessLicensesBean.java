/*
 * Response holder for business licence recognition: an int code, a message, and a nested DataBean
 * with the organisation's name and code. Nothing here checks the code or fills data, so a caller
 * should check data for null before reading it.
 */
package com.velnenix.gxq.ca.bean;

/**
 * 营业执照识别结果
 */
public class BusinessLicensesBean {
    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * The recognised fields, kept as the text received.
     */
    public static class DataBean {
        private String orgName;
        private String orgCode;

        public String getOrgName() {
            return orgName;
        }

        public void setOrgName(String orgName) {
            this.orgName = orgName;
        }

        public String getOrgCode() {
            return orgCode;
        }

        public void setOrgCode(String orgCode) {
            this.orgCode = orgCode;
        }
    }
}
