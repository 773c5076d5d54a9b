/*
 * Carries one request outcome: isOK marks success and more holds the body or error text, and build
 * sets both together and returns the same object for chaining.
 */
package com.velnenix.gxq.eid.common;

import java.io.Serializable;

/**请求返回数据的实体类
 */

public class ResultParams implements Serializable {

    private static final long serialVersionUID = 7943978240383120670L;

    public static final String RESULT_CODE = "00";
    public String envTag = "";
    public String reqUrl = "";
    public boolean isOK = false;
    public String more = "";

    public ResultParams() {
        this.envTag = "";
        this.reqUrl = "";
        this.isOK = false;
        this.more = "";
    }

    /**
     * envTag and reqUrl are set only by this constructor; the no-argument one leaves them empty.
     */
    public ResultParams(String envTag, String reqUrl) {
        this();
        this.envTag = envTag;
        this.reqUrl = reqUrl;
        this.isOK = false;
        this.more = "";
    }

    public ResultParams build(boolean isOK, String more) {
        this.isOK = isOK;
        this.more = more;
        return this;
    }

    /**
     * The comparison with "00" ignores case, so "00" is true, while null, "0" and "000" are false.
     */
    public static boolean isSuccess(String code) {
        if (RESULT_CODE.equalsIgnoreCase(code)) {
            return true;
        }
        return false;
    }
}
