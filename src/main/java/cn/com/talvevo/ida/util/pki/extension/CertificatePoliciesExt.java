/*
 * Holds the CertificatePolicies sequence as it was parsed and gives back its DER through the
 * Extension interface. Policy identifiers and qualifiers are not read here; encode() writes the
 * stored sequence out unchanged in structure.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The CertificatePolicies extension, kept as its parsed value; encode() gives that value's DER.
 */
public class CertificatePoliciesExt extends AbstractStandardExtension {

	private ASN1Sequence	certificatePolicies	= null;

	public CertificatePoliciesExt(ASN1Sequence certificatePolicies) {
		super();
		OID = X509Extensions.CertificatePolicies.getId();
		// Begins non-critical; the inherited setCritical may change the flag later.
		critical = false;
		this.certificatePolicies = certificatePolicies;
	}

	public byte[] encode() throws PKIException {
		// Null is accepted when the object is built and reported only on encode, as 8183.
		if (certificatePolicies == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(certificatePolicies);
	}
}
