/*
 * Personal social security number held as plain text. The constructor takes the text out of a
 * parsed PrintableString, and encode() wraps it in a new PrintableString and writes its DER.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * Personal social security number extension, carried as a PrintableString.
 */
public class InsuranceNumberExt extends AbstractStandardExtension {

	private String	insuranceNumber	= null;

	public InsuranceNumberExt(DERPrintableString insuranceNumber) {
		super();
		OID = X509Extensions.JIT_InsuranceNumber.getId();
		critical = false;
		// Calls getString() on the argument, so a null argument throws NullPointerException here,
		// before any field is set.
		this.insuranceNumber = insuranceNumber.getString();
	}

	public byte[] encode() throws PKIException {
		// This check fails only if getString() returned null, because a null argument has already
		// failed in the constructor.
		if (insuranceNumber == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(new DERPrintableString(insuranceNumber));
	}
}
