/*
 * Keeps the parsed CRLDistributionPoints sequence and writes it back to DER. The distribution
 * points inside are neither listed nor checked; encode() serializes the stored sequence whole
 * through Parser.writeDERObj2Bytes.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The CRLDistributionPoints extension, kept as its parsed value; encode() gives that value's DER.
 */
public class CRLDistributionPointsExt extends AbstractStandardExtension {

	private ASN1Sequence	distributionPoints	= null;

	public CRLDistributionPointsExt(ASN1Sequence distributionPoints) {
		super();
		OID = X509Extensions.CRLDistributionPoints.getId();
		// Non-critical by default; setCritical from AbstractStandardExtension can change it.
		critical = false;
		this.distributionPoints = distributionPoints;
	}

	public byte[] encode() throws PKIException {
		// A null sequence passes the constructor and only fails at this point, with error 8183.
		if (distributionPoints == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(distributionPoints);
	}
}
