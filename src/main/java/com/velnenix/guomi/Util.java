/*
 * Converts between byte arrays and hex strings with Bouncy Castle's Hex. Output is upper case, and
 * hexStringToBytes only calls hexToByte.
 */
package com.velnenix.guomi;

import org.bouncycastle.util.encoders.Hex;

/**
 * 十六进制与字节数组互转
 */
public class Util {

    /** 字节数组转大写十六进制串 */
    public static String byteToHex(byte[] b) {
        return Hex.toHexString(b).toUpperCase();
    }

    /** 十六进制串（大小写均可）转字节数组 */
    public static byte[] hexToByte(String hex) {
        return Hex.decode(hex);
    }

    public static byte[] hexStringToBytes(String hexString) {
        return hexToByte(hexString);
    }
}
