/*
 * Holds the server endpoints and face-SDK license settings that other classes read as static
 * constants. None of these values change at runtime.
 */
package com.velnenix.gxq;

public class Config {

    public static final String REQ_URL = "http://www.ca-service.example:9538/gxq-core/";

    public static final String CA_REQ_URL = "http://www.ca-service.example:9538/gxq-core/ca";

    /**
     * Built from CA_REQ_URL, so changing that base also moves this endpoint.
     */
    public static final String AUTH_SIGN_SERVER_URL = CA_REQ_URL + "/biz";

    public static final String TSM_URL = "http://203.0.113.10:5180/tsm-c/mocam.do";

    public static final String CHECK_UPDATE = "http://www.app-vendor.example/check/";

    public static final String YHXY ="https://portal.app-vendor.example/privacy/yhxy.html";
    public static final String YSTK ="https://portal.app-vendor.example/privacy/ystk.html";

    static String licenseID = "YOUR_FACE_LICENSE_ID";
    static String licenseFileName = "idl-license.face-android";
}
