/*
 * Holds bytes read from a file together with a separate length value. toString shows only outData
 * as hex text, so outLen never appears there; both fields are package-visible.
 */
package cn.com.valrevia.SKFService.bean;

import cn.com.valrevia.SKFService.util.StringUtil;

public class ReadFileDataWrap extends BasicReceive {
    byte[] outData;
    long outLen;

    public void setOutData(byte[] outData) {
        this.outData = outData;
    }

    public byte[] getOutData() {
        return outData;
    }

    public void setOutLen(long outLen) {
        this.outLen = outLen;
    }

    public long getOutLen() {
        return outLen;
    }

    @Override
    public String toString() {
        return "" + StringUtil.ByteHexToStringHex(outData);
    }
}
