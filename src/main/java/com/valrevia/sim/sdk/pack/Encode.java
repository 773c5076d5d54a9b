package com.valrevia.sim.sdk.pack;

import java.util.List;

/**
 * Splits a message into BLE packets: head byte type(2 bits) | last(1) | index(5), then the body;
 * the message ends with a 2-byte sum check. EncodeComm follows BleUtil's packet size, EncodeComm2
 * keeps 20 bytes.
 */
public interface Encode {

    List<byte[]> getMsgPackage(byte[] msg, int type);

    /** One auth-negotiation packet (head 0xE0: type 3, last, index 0). */
    byte[] getMsgAuth(byte[] msg);
}
