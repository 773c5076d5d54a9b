package com.valrevia.sim.util;

/**
 * Packet sizes of the BLE framing (sdk.pack). A packet is one head byte plus the body; 20 bytes is
 * the default ATT payload (MTU 23 less 3). After an MTU negotiation setMtu changes both.
 */
public class BleUtil {
    public static int PACK_LEN_1 = 20;
    public static int PACK_LEN_BODY_1 = PACK_LEN_1 - 1;

    public static void setMtu(int mtu) {
        PACK_LEN_1 = mtu - 3;
        PACK_LEN_BODY_1 = PACK_LEN_1 - 1;
    }
}
