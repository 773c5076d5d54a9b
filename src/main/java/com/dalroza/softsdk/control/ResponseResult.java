package com.dalroza.softsdk.control;

/**
 * Result of applyCert: a code ("00" success, "01" p10 or import failure, "04" network failure,
 * "12" apply code invalid, else the server's code) and a text for the user.
 */
public class ResponseResult {
    private String code;
    private String data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
