package cn.com.talvevo.ida.util.pki.cipher.param;

/**
 * Initial vector of a CBC/CTR/GCM mechanism.
 */
public class CBCParam {

    private byte[] iv;

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
