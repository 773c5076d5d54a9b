package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * Personal identification code extension. It is read either from a bare ID number (the extension
 * bytes are the number's text) or from a SET of codes; the first is built from the three numbers,
 * the second keeps the parsed set. A built one encodes as a SET of [0] resident ID, [1] military
 * officer ID, [2] passport number (PrintableString each, absent ones left out).
 */
public class IdentifyCodeExt extends AbstractStandardExtension {

	private String	residenterCardNumber		= null;

	private String	militaryOfficerCardNumber	= null;

	private String	passportNumber				= null;

	private ASN1Set	identifyCodes				= null;

	public IdentifyCodeExt(String residenterCardNumber, String militaryOfficerCardNumber, String passportNumber) {
		super();
		OID = X509Extensions.JIT_IdentifyCode.getId();
		critical = false;
		this.residenterCardNumber = residenterCardNumber;
		this.militaryOfficerCardNumber = militaryOfficerCardNumber;
		this.passportNumber = passportNumber;
	}

	public IdentifyCodeExt(ASN1Set identifyCodes) {
		super();
		OID = X509Extensions.JIT_IdentifyCode.getId();
		critical = false;
		this.identifyCodes = identifyCodes;
	}

	public byte[] encode() throws PKIException {
		if (identifyCodes != null) {
			return Parser.writeDERObj2Bytes(identifyCodes);
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		String[] codes = { residenterCardNumber, militaryOfficerCardNumber, passportNumber };
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] != null) {
				v.add(new DERTaggedObject(false, i, new DERPrintableString(codes[i])));
			}
		}
		if (v.size() == 0) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(new DERSet(v));
	}
}
