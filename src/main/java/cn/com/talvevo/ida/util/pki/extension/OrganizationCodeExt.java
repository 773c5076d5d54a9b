/*
 * Enterprise organization code held as plain text. It is taken from a parsed PrintableString and
 * turned back into a PrintableString whenever encode() runs.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * Enterprise organization code extension, carried as a PrintableString.
 */
public class OrganizationCodeExt extends AbstractStandardExtension {

	private String	organizationCode	= null;

	public OrganizationCodeExt(DERPrintableString organizationCode) {
		super();
		OID = X509Extensions.JIT_OrganizationCode.getId();
		critical = false;
		// A null argument throws NullPointerException on this getString() call, before the object
		// is fully built.
		this.organizationCode = organizationCode.getString();
	}

	public byte[] encode() throws PKIException {
		// Only triggers if getString() returned null, since the constructor has already failed on
		// a null argument.
		if (organizationCode == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(new DERPrintableString(organizationCode));
	}
}
