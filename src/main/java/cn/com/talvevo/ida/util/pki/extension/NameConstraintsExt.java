/*
 * Keeps the parsed NameConstraints sequence and writes it back as DER on request. Permitted and
 * excluded subtrees are not read by this class; the sequence is serialized whole.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The NameConstraints extension, kept as its parsed value; encode() gives that value's DER.
 */
public class NameConstraintsExt extends AbstractStandardExtension {

	private ASN1Sequence	nameConstraints	= null;

	public NameConstraintsExt(ASN1Sequence nameConstraints) {
		super();
		OID = X509Extensions.NameConstraints.getId();
		// Non-critical by default; callers that need a critical extension call setCritical.
		critical = false;
		this.nameConstraints = nameConstraints;
	}

	public byte[] encode() throws PKIException {
		// A null sequence is only rejected here, at encode time, with code 8183.
		if (nameConstraints == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(nameConstraints);
	}
}
