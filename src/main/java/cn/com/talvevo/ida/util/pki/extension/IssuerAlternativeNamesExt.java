/*
 * Subject of GeneralNamesExt that changes only the OID, so its names are stored and encoded the
 * same way as in the parent class.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The issuer alternative name extension: GeneralNames under its own OID.
 */
public class IssuerAlternativeNamesExt extends GeneralNamesExt {

	public IssuerAlternativeNamesExt() {
		super();
		// Only the OID is set here; the critical flag stays as the superclass constructor left it.
		OID = X509Extensions.IssuerAlternativeName.getId();
	}

	public IssuerAlternativeNamesExt(ASN1Sequence generalNames) {
		// OID is set after super(...), so it replaces any value GeneralNamesExt assigned.
		super(generalNames);
		OID = X509Extensions.IssuerAlternativeName.getId();
		critical = false;
	}
}
