/*
 * Carries a parsed AuthorityKeyIdentifier sequence under its standard OID and returns its DER on
 * request. The class does not look into the sequence, so any key identifier, issuer or serial
 * fields pass through as they were parsed.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The AuthorityKeyIdentifier extension, kept as its parsed value; encode() gives that value's DER.
 */
public class AuthorityKeyIdentifierExt extends AbstractStandardExtension {

	private ASN1Sequence	authorityKeyIdentifier	= null;

	public AuthorityKeyIdentifierExt(ASN1Sequence authorityKeyIdentifier) {
		super();
		OID = X509Extensions.AuthorityKeyIdentifier.getId();
		// Starts non-critical; the inherited setCritical may change this after construction.
		critical = false;
		this.authorityKeyIdentifier = authorityKeyIdentifier;
	}

	public byte[] encode() throws PKIException {
		// The constructor accepts null, so a missing value only shows up here as error 8183.
		if (authorityKeyIdentifier == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(authorityKeyIdentifier);
	}
}
