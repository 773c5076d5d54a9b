package com.velnenix.gxq.eid.interfac;

/**
 * 读卡回调的消息号（NFCardReader 发给 Handler 的 what）
 */
public interface ConstantList {
    int READ_CARD_START = 10000001;
    int READ_CARD_FAILED = 90000009;
    int READ_CARD_SUCCESS = 30000003;
}
