/*
 * Static helpers for byte arrays that end in a two-byte status word, plus byte-to-text and
 * int-to-bytes conversions. isEndOf9000 tests that trailer, delEndOf9000 strips it and
 * getStatusCode extracts it. Only isEndOf9000 accepts null or short arrays, so it can guard the
 * other two.
 */
package com.velnenix.gxq.ca.common;

/**
 * 关于byte的工具
 */

public class BytesUtil {


    /**
     * 判断字节数组最后两个字节是否为90 00
     *
     * @param data
     *            数据
     * @return 是否90 00结尾
     */
    public static boolean isEndOf9000(byte[] data) {
        // The casts are needed because byte is signed: 0x90 is 144 as an int but -112 as a byte. A
        // null array or one shorter than two bytes fails the first tests and gives false.
        if (data != null && data.length >= 2
                && data[data.length - 2] == (byte) 0x90
                && data[data.length - 1] == (byte) 0x00) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 删除字节数组最后两个字节
     */
    public static byte[] delEndOf9000(byte[] data) {
        // Needs data that is non-null with at least two bytes, otherwise this line throws. For
        // example, {0x6F, 0x90, 0x00} gives {0x6F}.
        byte[] tmp = new byte[data.length - 2];
        System.arraycopy(data, 0, tmp, 0, data.length - 2);
        return tmp;
    }



    /**
     * 返回最后的2个字节,成功为9000
     *
     * @param data
     *            数据
     */
    public static byte[] getStatusCode(byte[] data) {
        if (data == null) {
            return data;
        }
        // An array shorter than two bytes makes the arraycopy below throw.
        byte[] tmp = new byte[2];
        System.arraycopy(data, data.length - 2, tmp, 0, 2);
        return tmp;
    }

    /**
     * byte字节数组转ascii码字符串
     *
     * @param data
     *            字节数组
     * @return ascii码字符串
     */
    public static String bytesToAscii(byte[] data) {
        String str = null;
        try {
            // ISO8859-1 maps each byte to the char of the same unsigned value. Null data throws
            // inside the try, so the method returns null.
            str = new String(data, "ISO8859-1");
        } catch (Exception ex) {

        }
        return str;
    }


    /**
     * 小端模式，高位在后，低位在前
     */
    public static byte[] toLittle(int b) {//小端模式
        byte[] result = new byte[4];
        // For example, 0x12345678 gives {0x78, 0x56, 0x34, 0x12}; the masks keep the sign bits of
        // a negative input out of each byte.
        result[0] = (byte) (b & 0xFF);
        result[1] = (byte) ((b >> 8) & 0xFF);
        result[2] = (byte) ((b >> 16) & 0xFF);
        result[3] = (byte) ((b >> 24) & 0xFF);
        return result;
    }

    //int 转换为byte数组，大端模式,高位在前，低位在后
    public static byte[] toBig(int b) {//大端模式
        byte[] result = new byte[4];
        // For example, 0x12345678 gives {0x12, 0x34, 0x56, 0x78}, and -1 gives four 0xFF bytes.
        result[3] = (byte) (b & 0xFF);
        result[2] = (byte) ((b >> 8) & 0xFF);
        result[1] = (byte) ((b >> 16) & 0xFF);
        result[0] = (byte) ((b >> 24) & 0xFF);
        return result;
    }
}
