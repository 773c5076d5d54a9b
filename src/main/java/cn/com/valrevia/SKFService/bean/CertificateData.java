/*
 * Holds a certificate's bytes and a length value that are set separately. ulCertLen is not derived
 * from pbCert.length, and getPbCert returns the stored array itself, not a copy.
 */
package cn.com.valrevia.SKFService.bean;

public class CertificateData extends BasicReceive {
    //证书及关联数据
    private long ulCertLen;     //长度
    private byte[] pbCert;     //数据

    public void setUlCertLen(long ulCertLen) {
        this.ulCertLen = ulCertLen;
    }

    public long getUlCertLen() {
        return ulCertLen;
    }

    public void setPbCert(byte[] pbCert) {
        this.pbCert = pbCert;
    }

    public byte[] getPbCert() {
        return pbCert;
    }
}
