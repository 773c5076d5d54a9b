package cn.com.talvevo.ida.util.pki.crl;

import cn.com.talvevo.ida.util.pki.PKIException;

import java.util.Date;

/**
 * What X509CRLStreamParser.parseCRLInfo read from a CRL file: issuer, update times, signature
 * algorithm and value, and the signature check over the TBS part read during the parse (false when
 * the parser was given no public key).
 */
public class X509CRLInfo {

	private X509CRLStreamParser parser;

	X509CRLInfo(X509CRLStreamParser parser) {
		this.parser = parser;
	}

	public String getIssuer() {
		return parser.getIssuer();
	}

	public Date getThisUpdate() {
		return parser.getThisUpdate();
	}

	public Date getNextUpdate() {
		return parser.getNextUpdate();
	}

	public byte[] getSignature() {
		return parser.getSignature();
	}

	public String getSignatureAlgOID() {
		return parser.getSignatureAlgOID();
	}

	public String getSignatureAlgName() {
		return parser.getSignatureAlgName();
	}

	public boolean verify() throws PKIException {
		return parser.verify();
	}
}
