/*
 * Subclass of GeneralNamesExt under the subject-alternative-name OID; storage and encoding of the
 * names come from the parent class.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The subject alternative name extension: GeneralNames under its own OID.
 */
public class SubjectAltNameExt extends GeneralNamesExt {

	public SubjectAltNameExt() {
		super();
		// Sets only the OID; the critical flag stays as GeneralNamesExt's constructor left it.
		OID = X509Extensions.SubjectAlternativeName.getId();
	}

	public SubjectAltNameExt(ASN1Sequence generalNames) {
		super(generalNames);
		// Assigned after super(...), so this OID replaces anything the parent constructor set.
		OID = X509Extensions.SubjectAlternativeName.getId();
		critical = false;
	}
}
