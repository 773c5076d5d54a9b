package cn.com.talvevo.ida.util.pki.cipher.param;

import cn.com.talvevo.ida.util.pki.asn1.DERObject;

/**
 * One signer of a parsed PKCS#7: its authenticated and unauthenticated attributes (each an
 * Attribute SEQUENCE, null when absent), the signature value, the signature mechanism name
 * (e.g. "SHA256withRSAEncryption", "SM3withSM2Encryption") and the signer certificate's serial
 * number as lower-case hex without leading zeros (BigInteger.toString(16)).
 */
public class p7signInfo {

	private DERObject[] auths;

	private DERObject[] unauths;

	private byte[] signature;

	private String signMech;

	private String sn;

	public p7signInfo(DERObject[] auths, DERObject[] unauths, byte[] signature, String signMech, String sn) {
		this.auths = auths;
		this.unauths = unauths;
		this.signature = signature;
		this.signMech = signMech;
		this.sn = sn;
	}

	public DERObject[] getAuths() {
		return auths;
	}

	public DERObject[] getUnauths() {
		return unauths;
	}

	public byte[] getSignature() {
		return signature;
	}

	public String getSignMech() {
		return signMech;
	}

	public String getSn() {
		return sn;
	}
}
