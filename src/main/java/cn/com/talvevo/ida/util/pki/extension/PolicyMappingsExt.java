/*
 * Holds the parsed PolicyMappings sequence of issuer and subject policy pairs and writes it back
 * to DER. No pair is checked; the sequence is serialized as one object.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The PolicyMappings extension, kept as its parsed value; encode() gives that value's DER.
 */
public class PolicyMappingsExt extends AbstractStandardExtension {

	private ASN1Sequence	policyMappings	= null;

	public PolicyMappingsExt(ASN1Sequence policyMappings) {
		super();
		OID = X509Extensions.PolicyMappings.getId();
		// Non-critical at construction; the inherited setter may change it.
		critical = false;
		this.policyMappings = policyMappings;
	}

	public byte[] encode() throws PKIException {
		// A null sequence passes construction and only fails here, with error 8183.
		if (policyMappings == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(policyMappings);
	}
}
