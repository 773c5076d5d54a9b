/*
 * Wraps a parsed BasicConstraints sequence and serializes it again on encode(). No CA flag or path
 * length is read here; the sequence is written as a whole with Parser.writeDERObj2Bytes.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The BasicConstraints extension, kept as its parsed value; encode() gives that value's DER.
 */
public class BasicConstraintsExt extends AbstractStandardExtension {

	private ASN1Sequence	basicConstraints	= null;

	public BasicConstraintsExt(ASN1Sequence basicConstraints) {
		super();
		OID = X509Extensions.BasicConstraints.getId();
		// Starts non-critical even though the parsed value may have come from a critical
		// extension; callers use setCritical to carry that flag over.
		critical = false;
		this.basicConstraints = basicConstraints;
	}

	public byte[] encode() throws PKIException {
		// Null is allowed at construction and rejected only here, with code 8183.
		if (basicConstraints == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(basicConstraints);
	}
}
