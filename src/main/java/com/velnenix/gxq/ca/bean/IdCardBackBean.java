/*
 * Response holder for reading the emblem side of an ID card: an int code, a message, and a nested
 * DataBean. Its only contents are the validity start and end times.
 */
package com.velnenix.gxq.ca.bean;

/**
 * 身份证国徽面识别结果（有效期）
 */
public class IdCardBackBean {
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
     * Both times stay as plain strings. No date parsing or checking is done here, so any format
     * received passes through as is.
     */
    public static class DataBean {
        private String startTime;
        private String endTime;

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }
    }
}
