package com.valrevia.sim.util;

public class ToolUtil {

    /** Two bytes, high byte first, as an unsigned int (the framing's checksum). */
    public static int Byte2ToInt(byte[] b) {
        return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
    }
}
