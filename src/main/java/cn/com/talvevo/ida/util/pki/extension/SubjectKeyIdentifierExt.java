/*
 * Wraps a parsed SubjectKeyIdentifier OCTET STRING and writes it back as DER, tag and length
 * included. The key identifier bytes are not recomputed or checked.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The SubjectKeyIdentifier extension, kept as its parsed value; encode() gives that value's DER.
 */
public class SubjectKeyIdentifierExt extends AbstractStandardExtension {

	private DEROctetString	keyIdentifier	= null;

	public SubjectKeyIdentifierExt(DEROctetString keyIdentifier) {
		super();
		OID = X509Extensions.SubjectKeyIdentifier.getId();
		// Non-critical by default; setCritical from the base class can change this.
		critical = false;
		this.keyIdentifier = keyIdentifier;
	}

	public byte[] encode() throws PKIException {
		// A null octet string passes the constructor and is only rejected here, as 8183.
		if (keyIdentifier == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(keyIdentifier);
	}
}
