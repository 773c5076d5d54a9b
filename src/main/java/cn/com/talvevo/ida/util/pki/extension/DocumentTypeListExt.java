/*
 * Carries an ICAO DocumentTypeList sequence under the ICAO OID rather than an X509Extensions one,
 * and re-encodes it whole on request. The listed document types are not examined by this class.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.icao.ICAOObjectIdentifiers;

/**
 * The DocumentTypeList extension, kept as its parsed value; encode() gives that value's DER.
 */
public class DocumentTypeListExt extends AbstractStandardExtension {

	private ASN1Sequence	documentTypeList	= null;

	public DocumentTypeListExt(ASN1Sequence documentTypeList) {
		super();
		OID = ICAOObjectIdentifiers.id_icao_documentTypeList.getId();
		// Non-critical at construction; the base class setter may change it.
		critical = false;
		this.documentTypeList = documentTypeList;
	}

	public byte[] encode() throws PKIException {
		// The constructor does not reject null, so a missing list fails here with error 8183.
		if (documentTypeList == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(documentTypeList);
	}
}
