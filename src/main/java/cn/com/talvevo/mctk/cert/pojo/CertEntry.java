/*
 * A value holder for one key store certificate as listed to callers; CertSupport.getCertList
 * copies most fields straight from the certificate and key entry and computes only keyType and
 * expireFlag itself. No field is checked against another.
 */
package cn.com.talvevo.mctk.cert.pojo;

import java.math.BigInteger;
import java.util.Date;

/**
 * A certificate as the client lists it: alias, subject, issuer, dates, serial, algorithm,
 * expiry flag ("1" valid, "2" expired, "3" expiring within 30 days), Base64 certificates and key type.
 */
public class CertEntry {
	/**
	 * The ailas spelling matches KeyEntry.getAilas, from which getCertList copies it; the
	 * accessors keep it.
	 */
	private String ailas;
	private String issuer;
	private String subject;
	private Date notBefore;
	private Date notAfter;
	/**
	 * getCertList sets this and stringSerialNumber from the same certificate, so both give the
	 * same serial in two forms.
	 */
	private BigInteger serialNumber;
	private String stringSerialNumber;
	private int version;
	/**
	 * getCertList stores the certificate's signature algorithm name here.
	 */
	private String signalGid;
	/**
	 * Computed when the list is built, so it can go stale: 10 days left gives "3", 31 days gives
	 * "1", past notAfter gives "2", and a null notAfter gives "".
	 */
	private String expireFlag;
	private String base64Cert;
	/**
	 * getCertList never sets this, so entries from that method leave it null.
	 */
	private String base64EncCert;
	/**
	 * "SM2" or "RSA", chosen by CommonUtil.isSM2Cert in getCertList.
	 */
	private String keyType;

	public String getAilas() {
		return ailas;
	}

	public void setAilas(String ailas) {
		this.ailas = ailas;
	}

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

	public Date getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getStringSerialNumber() {
		return stringSerialNumber;
	}

	public void setStringSerialNumber(String stringSerialNumber) {
		this.stringSerialNumber = stringSerialNumber;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getSignalGid() {
		return signalGid;
	}

	public void setSignalGid(String signalGid) {
		this.signalGid = signalGid;
	}

	public String getExpireFlag() {
		return expireFlag;
	}

	public void setExpireFlag(String expireFlag) {
		this.expireFlag = expireFlag;
	}

	public String getBase64Cert() {
		return base64Cert;
	}

	public void setBase64Cert(String base64Cert) {
		this.base64Cert = base64Cert;
	}

	public String getBase64EncCert() {
		return base64EncCert;
	}

	public void setBase64EncCert(String base64EncCert) {
		this.base64EncCert = base64EncCert;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
}
