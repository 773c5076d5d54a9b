/*
 * Response holder for reading the portrait side of an ID card: an int code, a message, and a
 * nested DataBean with the recognised name text and number text.
 */
package com.velnenix.gxq.ca.bean;

/**
 * 身份证人像面识别结果
 */
public class IdCardFrontBean {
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
     * Both values are kept as raw strings. There is no format or checksum check on the number
     * here.
     */
    public static class DataBean {
        private String nameText;
        private String numberText;

        public String getNameText() {
            return nameText;
        }

        public void setNameText(String nameText) {
            this.nameText = nameText;
        }

        public String getNumberText() {
            return numberText;
        }

        public void setNumberText(String numberText) {
            this.numberText = numberText;
        }
    }
}
