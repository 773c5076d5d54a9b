package com.valrevia.sim.sdk.pack;

/**
 * What DecodeComm reports while it joins packets into messages.
 */
public interface UnpackCallback {

    /** Every packet as it comes (state 0), a broken sequence (1, 2) or a whole MTU reply (4). */
    void onMsgRcv(byte[] msg, int state);

    /** The last packet of an MTU negotiation reply. */
    void onMsgMtu(byte[] msg);

    /** The body of an auth negotiation reply. */
    void onMsgAuthentication(byte[] msg);

    /** A whole data message, without its sum check when that matched. */
    void onMsgComplete(byte[] msg);
}
