/*
 * Keeps the parsed PrivateKeyUsagePeriod sequence and returns its DER. The notBefore and notAfter
 * times inside are neither decoded nor compared; encode() writes the stored sequence out through
 * Parser.writeDERObj2Bytes.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The PrivateKeyUsagePeriod extension, kept as its parsed value; encode() gives that value's DER.
 */
public class PrivateKeyUsagePeriodExt extends AbstractStandardExtension {

	private ASN1Sequence	privateKeyUsagePeriod	= null;

	public PrivateKeyUsagePeriodExt(ASN1Sequence privateKeyUsagePeriod) {
		super();
		OID = X509Extensions.PrivateKeyUsagePeriod.getId();
		// Starts non-critical; setCritical from AbstractStandardExtension may change it later.
		critical = false;
		this.privateKeyUsagePeriod = privateKeyUsagePeriod;
	}

	public byte[] encode() throws PKIException {
		// The constructor does not reject null, so a missing period is only reported here, as
		// 8183.
		if (privateKeyUsagePeriod == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(privateKeyUsagePeriod);
	}
}
