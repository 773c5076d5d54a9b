/*
 * Wraps the parsed ExtendedKeyUsage sequence of purpose OIDs and gives it back as DER. No purpose
 * is checked or filtered here; encode() serializes the stored sequence as one object.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The ExtendedKeyUsage extension, kept as its parsed value; encode() gives that value's DER.
 */
public class ExtendedKeyUsageExt extends AbstractStandardExtension {

	private ASN1Sequence	extendedKeyUsage	= null;

	public ExtendedKeyUsageExt(ASN1Sequence extendedKeyUsage) {
		super();
		OID = X509Extensions.ExtendedKeyUsage.getId();
		// Starts non-critical; setCritical from the base class can change it afterwards.
		critical = false;
		this.extendedKeyUsage = extendedKeyUsage;
	}

	public byte[] encode() throws PKIException {
		// A null value is only caught at encode time, with code 8183.
		if (extendedKeyUsage == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(extendedKeyUsage);
	}
}
