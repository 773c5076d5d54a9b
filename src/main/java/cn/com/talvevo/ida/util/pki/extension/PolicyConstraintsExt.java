/*
 * Carries a parsed PolicyConstraints sequence and gives back its DER through the Extension
 * interface. The explicit-policy and mapping-inhibit values inside are not read or checked;
 * encode() writes the sequence whole.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The PolicyConstraints extension, kept as its parsed value; encode() gives that value's DER.
 */
public class PolicyConstraintsExt extends AbstractStandardExtension {

	private ASN1Sequence	policyConstraints	= null;

	public PolicyConstraintsExt(ASN1Sequence policyConstraints) {
		super();
		OID = X509Extensions.PolicyConstraints.getId();
		// Starts non-critical; setCritical from the base class can change this.
		critical = false;
		this.policyConstraints = policyConstraints;
	}

	public byte[] encode() throws PKIException {
		// Null is accepted by the constructor and reported only at this point, as error 8183.
		if (policyConstraints == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(policyConstraints);
	}
}
