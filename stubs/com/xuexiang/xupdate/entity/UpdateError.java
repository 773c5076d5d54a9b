// Stand-in for XUpdate's UpdateError (com.xuexiang.xupdate.entity), which is not served: a failure with
// XUpdate's numeric codes (2004 = no new version).
package com.xuexiang.xupdate.entity;

public class UpdateError extends Throwable {
    public static final class ERROR {
        public static final int CHECK_NET_REQUEST = 2000;
        public static final int CHECK_NO_WIFI = 2001;
        public static final int CHECK_NO_NETWORK = 2002;
        public static final int CHECK_UPDATING = 2003;
        public static final int CHECK_NO_NEW_VERSION = 2004;
        public static final int CHECK_JSON_EMPTY = 2005;
        public static final int CHECK_PARSE = 2006;
        public static final int CHECK_IGNORED_VERSION = 2007;
        public static final int CHECK_APK_CACHE_DIR_EMPTY = 2008;
        public static final int DOWNLOAD_FAILED = 4000;
    }

    private final int code;

    public UpdateError(int code, String detail) {
        super(describe(code) + (detail == null ? "" : ", " + detail));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static String describe(int code) {
        switch (code) {
            case ERROR.CHECK_NET_REQUEST: return "查询更新失败";
            case ERROR.CHECK_NO_NEW_VERSION: return "已经是最新版本啦~";
            case ERROR.CHECK_JSON_EMPTY: return "json content is empty";
            case ERROR.CHECK_PARSE: return "json parse error";
            case ERROR.CHECK_APK_CACHE_DIR_EMPTY: return "apk cache dir is empty";
            case ERROR.DOWNLOAD_FAILED: return "新版本下载失败";
            // Codes 2001, 2002, 2003 and 2007 end up here and get only "update error". XUpdate
            // keeps its own message for each of its codes.
            default: return "update error";
        }
    }

    @Override
    public String toString() {
        return "XUpdate Error: Code:" + code + ", msg:" + getMessage();
    }
}
