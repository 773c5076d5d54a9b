package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;

/**
 * A custom (self-defined) extension value with the type label X509Cert gives it: "Boolean",
 * "Integer", "Printable String", "UTF-8 String", "IA5 String" or "User Defined". A "User Defined"
 * value is the undecoded extension bytes wrapped in an OCTET STRING, and encode() gives those bytes
 * back as they were.
 */
public class SelfDefExtension extends AbstractStandardExtension {

	public static final String	TYPE_USER_DEFINED	= "User Defined";

	private DERObject	value	= null;

	private String		type	= null;

	public SelfDefExtension(DERObject value, String type) {
		super();
		critical = false;
		this.value = value;
		this.type = type;
	}

	public byte[] encode() throws PKIException {
		if (value == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		if (TYPE_USER_DEFINED.equals(type) && value instanceof DEROctetString) {
			return ((DEROctetString) value).getOctets();
		}
		return Parser.writeDERObj2Bytes(value);
	}
}
