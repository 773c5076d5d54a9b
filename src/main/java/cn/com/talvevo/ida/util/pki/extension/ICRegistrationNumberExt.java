/*
 * Holds one registration-number string as an X.509 extension under the JIT_ICRegistrationNumber
 * OID, which every constructor sets. The string comes from a constructor argument or the setter.
 * encode turns it into DER bytes through JITICRegistrationNumber.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.x509.JITICRegistrationNumber;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * Implementation of <code>JITICRegistrationNumber</code>
 */

public class ICRegistrationNumberExt extends AbstractStandardExtension {

	/**
	 * Null until a constructor argument or SetICRegistationNumber supplies it; no format check is
	 * made here.
	 */
	private String	icregistationnumber	= null;

	public ICRegistrationNumberExt() {
		super();
		OID = X509Extensions.JIT_ICRegistrationNumber.getId();
		critical = false;

	}

	/**
	 * Sets the OID; unlike the other constructors, this one does not set critical, which keeps
	 * whatever the superclass gives it.
	 */
	public ICRegistrationNumberExt(DERPrintableString icRegistrationNumber) {
		super();
		OID = X509Extensions.JIT_ICRegistrationNumber.getId();
		this.icregistationnumber = icRegistrationNumber.getString();
	}

	public ICRegistrationNumberExt(String icRegNumber) {
		super();
		OID = X509Extensions.JIT_ICRegistrationNumber.getId();
		critical = false;
		icregistationnumber = icRegNumber;
	}

	public void SetICRegistationNumber(String icregistationnumber) {
		this.icregistationnumber = icregistationnumber;
	}

	public String GetICRegistationNumber() {
		return icregistationnumber;
	}

	/**
	 * Throws 8183 while the string is null, for example after the no-argument constructor.
	 * Otherwise it returns the DER bytes of the JITICRegistrationNumber with no OCTET STRING
	 * header.
	 */
	public byte[] encode() throws PKIException {
		if (icregistationnumber == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		JITICRegistrationNumber registrationNumber = new JITICRegistrationNumber(icregistationnumber);
		DEROctetString derOctet = new DEROctetString(registrationNumber.getDERObject());
		return derOctet.getOctets();
	}

	public boolean getCritical() {
		return critical;
	}

	public String getOID() {
		return OID;
	}

	public void setCritical(boolean critical) {
		this.critical = critical;
	}
}
