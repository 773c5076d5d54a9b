// Stand-in for the simeid SDK's ResponseResult (com.dalroza.simeidlib.eID), which is not served: a result
// code ("00" = success) with its data.
package com.dalroza.simeidlib.eID;

public class ResponseResult {
    private String code;
    private String data;

    public ResponseResult() {
    }

    public ResponseResult(String code, String data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    @Override
    public String toString() {
        return "ResponseResult{code='" + code + "', data='" + data + "'}";
    }
}
