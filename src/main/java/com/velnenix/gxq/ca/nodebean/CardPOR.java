/*
 * Holds the result of the previous APDU batch as four strings: APDUSum, LastApdu, LastData and
 * LastApduSW. Their capitalised names are used as they are in the getters and setters. Nothing is
 * parsed or checked.
 */
package com.velnenix.gxq.ca.nodebean;

/**
 * TSM 报文中上一批 APDU 的执行结果
 */
public class CardPOR {
    private String APDUSum;
    private String LastApdu;
    private String LastData;
    private String LastApduSW;

    public String getAPDUSum() {
        return APDUSum;
    }

    public void setAPDUSum(String APDUSum) {
        this.APDUSum = APDUSum;
    }

    public String getLastApdu() {
        return LastApdu;
    }

    public void setLastApdu(String LastApdu) {
        this.LastApdu = LastApdu;
    }

    public String getLastData() {
        return LastData;
    }

    public void setLastData(String LastData) {
        this.LastData = LastData;
    }

    public String getLastApduSW() {
        return LastApduSW;
    }

    public void setLastApduSW(String LastApduSW) {
        this.LastApduSW = LastApduSW;
    }
}
