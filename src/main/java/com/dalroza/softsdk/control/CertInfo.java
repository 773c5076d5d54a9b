/*
 * Mutable bean with no logic: every field starts null and is set and read only through its
 * accessor pair, so readers must cope with fields left unset.
 */
package com.dalroza.softsdk.control;

import java.util.Date;

/**
 * 证书信息: what readCertInfo takes from the first certificate in the key store.
 */
public class CertInfo {
    private String issuer;
    private String subject;
    /**
     * beforeDate and afterDate store the Date objects passed in and hand out those same objects,
     * so changing one through any reference changes the value held here.
     */
    private Date beforeDate;
    private Date afterDate;
    private String certAlias;
    private String certSn;
    private String base64Cert;

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Date getBeforeDate() {
        return beforeDate;
    }

    public void setBeforeDate(Date beforeDate) {
        this.beforeDate = beforeDate;
    }

    public Date getAfterDate() {
        return afterDate;
    }

    public void setAfterDate(Date afterDate) {
        this.afterDate = afterDate;
    }

    public String getCertAlias() {
        return certAlias;
    }

    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }

    public String getCertSn() {
        return certSn;
    }

    public void setCertSn(String certSn) {
        this.certSn = certSn;
    }

    public String getBase64Cert() {
        return base64Cert;
    }

    public void setBase64Cert(String base64Cert) {
        this.base64Cert = base64Cert;
    }
}
