/*
 * Holds a parsed KeyUsage BIT STRING and gives back its DER. Individual usage bits are not read or
 * changed; encode() writes the stored bit string out as one object.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * The KeyUsage extension, kept as its parsed value; encode() gives that value's DER.
 */
public class KeyUsageExt extends AbstractStandardExtension {

	private DERBitString	keyUsage	= null;

	public KeyUsageExt(DERBitString keyUsage) {
		super();
		OID = X509Extensions.KeyUsage.getId();
		// Starts non-critical; the inherited setCritical can change it.
		critical = false;
		this.keyUsage = keyUsage;
	}

	public byte[] encode() throws PKIException {
		// The constructor accepts null, so an absent bit string only fails here, with error 8183.
		if (keyUsage == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(keyUsage);
	}
}
