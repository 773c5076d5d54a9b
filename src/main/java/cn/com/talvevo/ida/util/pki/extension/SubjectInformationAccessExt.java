/*
 * Holds a parsed SubjectInformationAccess sequence and gives back its DER through the Extension
 * interface. Access methods and locations are not read here; encode() serializes the stored
 * sequence whole.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The SubjectInformationAccess extension, kept as its parsed value; encode() gives that value's DER.
 */
public class SubjectInformationAccessExt extends AbstractStandardExtension {

	private ASN1Sequence	accessDescriptions	= null;

	public SubjectInformationAccessExt(ASN1Sequence accessDescriptions) {
		super();
		OID = X509Extensions.SubjectInformationAccess.getId();
		// Begins non-critical; the inherited setCritical can change it.
		critical = false;
		this.accessDescriptions = accessDescriptions;
	}

	public byte[] encode() throws PKIException {
		// Null is allowed at construction and only fails here, with error 8183, so a bad value
		// surfaces only when the extension is written.
		if (accessDescriptions == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(accessDescriptions);
	}
}
