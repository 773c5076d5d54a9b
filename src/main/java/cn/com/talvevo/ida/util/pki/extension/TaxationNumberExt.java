/*
 * Enterprise tax registration number held as plain text. The constructor takes the text from a
 * parsed PrintableString, and encode() builds a new PrintableString from it and returns that DER.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * Enterprise tax registration number extension, carried as a PrintableString.
 */
public class TaxationNumberExt extends AbstractStandardExtension {

	private String	taxationNumber	= null;

	public TaxationNumberExt(DERPrintableString taxationNumber) {
		super();
		OID = X509Extensions.JIT_TaxationNumber.getId();
		critical = false;
		// A null argument throws NullPointerException on this getString() call, so construction
		// fails before the OID is used.
		this.taxationNumber = taxationNumber.getString();
	}

	public byte[] encode() throws PKIException {
		// Reached only when getString() returned null, because a null argument has already failed
		// in the constructor.
		if (taxationNumber == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(new DERPrintableString(taxationNumber));
	}
}
