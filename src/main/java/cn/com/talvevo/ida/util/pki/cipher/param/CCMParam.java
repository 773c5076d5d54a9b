package cn.com.talvevo.ida.util.pki.cipher.param;

/**
 * Parameters of an AEAD (CCM/GCM) mechanism: nonce, tag size in bytes and associated data.
 */
public class CCMParam {

    private final byte[] nonce;
    private final int macSize;
    private final byte[] aData;

    public CCMParam(byte[] nonce, int macSize, byte[] aData) {
        this.nonce = nonce;
        this.macSize = macSize;
        this.aData = aData;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public int getMacSize() {
        return macSize;
    }

    public byte[] getAData() {
        return aData;
    }
}
