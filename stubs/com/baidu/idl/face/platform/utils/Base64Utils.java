// Stand-in for the Baidu face SDK's Base64Utils (com.baidu.idl.face.platform.utils), which is not served:
// the flags are android.util.Base64's.
package com.baidu.idl.face.platform.utils;

public class Base64Utils {
    public static final int DEFAULT = android.util.Base64.DEFAULT;
    public static final int NO_WRAP = android.util.Base64.NO_WRAP;

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
