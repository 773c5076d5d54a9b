package cn.com.talvevo.ida.util.pki.cipher.param;

/**
 * The OAEP encoding parameter P (label) of an RSA-OAEP mechanism.
 */
public class OAEPParam {

    private byte[] p;

    public OAEPParam(byte[] p) {
        this.p = p;
    }

    public byte[] getP() {
        return p;
    }
}
