/*
 * Static string helpers: a blank check and an upper-case hex encoder.
 */
package com.velnenix.gxq.ca.common;

/**
 * 字符串工具
 */
public class StringUtil {

    /** null、空串或只有空白 */
    public static boolean isEmptyString(String str) {
        // trim drops all leading and trailing characters up to U+0020, so "\t\n " counts as empty.
        return str == null || str.trim().length() == 0;
    }

    /** 字节数组转大写十六进制串，null 返回 null */
    public static String byteArrayToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift undoes sign extension. For example, byte 0x9C (-100) gives
            // high nibble 9 and low nibble C, so "9C".
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0f, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0x0f, 16)));
        }
        return sb.toString();
    }
}
