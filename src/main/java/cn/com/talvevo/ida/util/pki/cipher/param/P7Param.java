package cn.com.talvevo.ida.util.pki.cipher.param;

import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;

import java.util.Date;

/**
 * PKCS#7 parameters. For signing: the private key, the signature mechanism, the signer's
 * certificates (the first one names the signer), and optionally the authenticated and
 * unauthenticated attributes and the signing time. For a loaded PKCS#7: the certificates it
 * carries, the attached content and its signers.
 */
public class P7Param {

	private JKey prvKey;

	private Mechanism signMech;

	private X509Cert[] signCerts;

	private DERObject[] authData;

	private DERObject[] unauthData;

	private Date signTime;

	private X509Cert[] certs;

	private byte[] source;

	private p7signInfo[] signInfos;

	public void SetSignParam(JKey prvKey, Mechanism signMech, X509Cert[] signCerts, DERObject[] authData,
			DERObject[] unauthData, Date signTime) {
		this.prvKey = prvKey;
		this.signMech = signMech;
		this.signCerts = signCerts;
		this.authData = authData;
		this.unauthData = unauthData;
		this.signTime = signTime;
	}

	public JKey GetPrvKey() {
		return prvKey;
	}

	public Mechanism GetSignMech() {
		return signMech;
	}

	public X509Cert[] GetSignCerts() {
		return signCerts;
	}

	public void SetSignCerts(X509Cert[] signCerts) {
		this.signCerts = signCerts;
	}

	public DERObject[] getAuthData() {
		return authData;
	}

	public void setAuthData(DERObject[] authData) {
		this.authData = authData;
	}

	public DERObject[] getUnauthData() {
		return unauthData;
	}

	public Date getSignTime() {
		return signTime;
	}

	public X509Cert[] GetCerts() {
		return certs;
	}

	public void SetCerts(X509Cert[] certs) {
		this.certs = certs;
	}

	public byte[] GetSource() {
		return source;
	}

	public void SetSource(byte[] source) {
		this.source = source;
	}

	public p7signInfo[] GetSignInfos() {
		return signInfos;
	}

	public void SetSignInfos(p7signInfo[] signInfos) {
		this.signInfos = signInfos;
	}
}
