/*
 * Wraps a single X.509 certificate and exposes its fields and extensions as typed values. Raw
 * input passes through PEM removal and optional Base64 decoding, then the first ASN.1 object is
 * parsed into the certificate structure that every other method reads. Each extension getter
 * fetches the extension's inner bytes by OID, parses them into the ASN.1 type it expects, wraps
 * the result in an extension object and copies over the critical flag. Issuer, subject and hex
 * serial strings are computed on first request and cached in fields.
 */
package cn.com.talvevo.ida.util.pki.cert;

import cn.com.talvevo.ida.util.pki.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.icao.ICAOObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.TBSCertificateStructure;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509CertificateStructure;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extension;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.ida.util.pki.extension.AuthorityInformationAccessExt;
import cn.com.talvevo.ida.util.pki.extension.AuthorityKeyIdentifierExt;
import cn.com.talvevo.ida.util.pki.extension.BasicConstraintsExt;
import cn.com.talvevo.ida.util.pki.extension.CRLDistributionPointsExt;
import cn.com.talvevo.ida.util.pki.extension.CertificatePoliciesExt;
import cn.com.talvevo.ida.util.pki.extension.DocumentTypeListExt;
import cn.com.talvevo.ida.util.pki.extension.ExtendedKeyUsageExt;
import cn.com.talvevo.ida.util.pki.extension.ICRegistrationNumberExt;
import cn.com.talvevo.ida.util.pki.extension.IdentifyCodeExt;
import cn.com.talvevo.ida.util.pki.extension.InsuranceNumberExt;
import cn.com.talvevo.ida.util.pki.extension.IssuerAlternativeNamesExt;
import cn.com.talvevo.ida.util.pki.extension.KeyUsageExt;
import cn.com.talvevo.ida.util.pki.extension.NameConstraintsExt;
import cn.com.talvevo.ida.util.pki.extension.OrganizationCodeExt;
import cn.com.talvevo.ida.util.pki.extension.PolicyConstraintsExt;
import cn.com.talvevo.ida.util.pki.extension.PolicyMappingsExt;
import cn.com.talvevo.ida.util.pki.extension.PrivateKeyUsagePeriodExt;
import cn.com.talvevo.ida.util.pki.extension.SelfDefExtension;
import cn.com.talvevo.ida.util.pki.extension.SubjectAltNameExt;
import cn.com.talvevo.ida.util.pki.extension.SubjectInformationAccessExt;
import cn.com.talvevo.ida.util.pki.extension.SubjectKeyIdentifierExt;
import cn.com.talvevo.ida.util.pki.extension.TaxationNumberExt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * Instances are effectively read-only after construction, because the structure is only assigned
 * by a constructor or by initCert.
 */
public class X509Cert {

	/**
	 * Parsed certificate that every accessor reads; it is null only if a caller passes null to the
	 * structure constructor.
	 */
	private X509CertificateStructure cert = null;
	/**
	 * Cached trimmed string form of the subject name, filled on the first getSubject call.
	 */
	private String subject;
	/**
	 * Cached trimmed string form of the issuer name, filled on the first getIssuer call.
	 */
	private String issuer;

	/**
	 * Two alternatives. The first accepts 18 characters: six digits with a nonzero first digit, a
	 * year starting 18, 19 or 20, a month 01 to 12, a day, three digits and a final digit or X or
	 * x. The second accepts 15 digits of a similar layout with a two-digit year. Only
	 * getIdentifyCode uses it.
	 */
	private static final String idRegularExpression = "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|"
			+ "(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";

	/**
	 * Wraps an already parsed structure without copying or validating it.
	 */
	public X509Cert(X509CertificateStructure cert) {
		this.issuer = null;
		this.cert = cert;

	}

	/**
	 * Reads the whole stream into memory before parsing, so the caller's stream is consumed and
	 * closed even when parsing later fails.
	 */
	public X509Cert(InputStream is) throws PKIException {

		byte[] tmp = null;
		byte[] bCert = null;
		try {
			// The loop keeps reading until the stream ends.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// A 4096-byte buffer only sets the chunk size; input of any length is accumulated in
			// the output stream.
			tmp = new byte[4096];
			int len;
			while ((len = is.read(tmp)) != -1) {
				bout.write(tmp, 0, len);
			}
			bCert = bout.toByteArray();
			is.close();
		} catch (IOException e) {
			throw new PKIException("8161",
					"Initialization certificate failed while parsing certificate", e);
		} finally {
			try {
				// Closing again in finally covers the read-failure path; on success this is a
				// second close whose IOException is ignored.
				is.close();
			} catch (IOException e) {
			}
		}

		// Parsing happens outside the try so parse errors surface with their own message instead
		// of the read-failure one.
		initCert(bCert);
	}

	/**
	 * Accepts DER, PEM, or Base64 bytes; initCert works out which.
	 */
	public X509Cert(byte bCert[]) throws PKIException {
		initCert(bCert);
	}

	/**
	 * Throws PKIException 8161 for any parse failure, including input whose first object is not a
	 * sequence.
	 */
	private void initCert(byte bCert[]) throws PKIException {

		// PEM armour is stripped first, so the Base64 check below sees only the body.
		bCert = Parser.decodePem(bCert);
		// Base64 text is decoded to DER here; input already in binary DER skips this step.
		if (Parser.isBase64Encode(bCert)) {
			bCert = Base64.decode(bCert);
		}

		ByteArrayInputStream bis = null;
		ASN1InputStream in = null;

		try {
			bis = new ByteArrayInputStream(bCert);
			in = new ASN1InputStream(bis);

			// Only the first top-level object is read, and any bytes after it are ignored.
			DERObject obj = in.readObject();
			// A non-sequence object makes this cast throw ClassCastException, which the Exception
			// handler below turns into 8161.
			ASN1Sequence seq = (ASN1Sequence) obj;

			cert = new X509CertificateStructure((ASN1Sequence) seq);
			in.close();
		} catch (Exception e) {
			throw new PKIException("8161",
					"Initialization certificate failed while parsing certificate", e);
		} catch (Throwable e) {
			throw new PKIException("8161",
					"Initialization certificate failed while parsing certificate");
		}
	}

	public X509CertificateStructure getCertStructure() {
		return this.cert;
	}

	/**
	 * Returns a fresh DER serialization of the held structure and wraps any encoding error as
	 * 8162.
	 */
	public byte[] getEncoded() throws PKIException {

		try {
			return Parser.writeDERObj2Bytes(this.cert);
		} catch (Exception e) {
			throw new PKIException("8162",
					"Failed to get certificate encoding", e);
		}

	}

	public int getVersion() {
		return this.cert.getVersion();
	}

	/**
	 * The name's string form is built once and then reused, because cert is never replaced after
	 * construction.
	 */
	public String getIssuer() {

		if (this.issuer == null) {
			this.issuer = this.cert.getIssuer().toString().trim();
		}
		return issuer;
	}

	public X509Name getX509NameIssuer() {
		return this.cert.getIssuer();
	}

	/**
	 * Same lazy caching as getIssuer, using the subject field.
	 */
	public String getSubject() {

		if (this.subject == null) {
			this.subject = this.cert.getSubject().toString().trim();
		}
		return subject;
	}

	public X509Name getX509NameSubject() {
		return this.cert.getSubject();
	}

	/**
	 * The certificate is valid from this instant; checkValidity treats the instant itself as
	 * valid.
	 */
	public Date getNotBefore() {
		return this.cert.getStartDate().getDate();
	}

	/**
	 * Last valid instant, inclusive in checkValidity.
	 */
	public Date getNotAfter() {
		return this.cert.getEndDate().getDate();
	}

	/**
	 * Cache for getStringSerialNumber; it is independent of the BigInteger returned by
	 * getSerialNumber.
	 */
	private String serialNumber;

	public BigInteger getSerialNumber() {
		return this.cert.getSerialNumber().getValue();
	}

	/**
	 * Produces upper-case hex of the serial's two's-complement bytes, computed once.
	 */
	public String getStringSerialNumber() {

		if (serialNumber == null) {
			DERInteger sn = this.cert.getSerialNumber();
			// toByteArray keeps a sign byte, so a serial of 128 gives bytes 00 80 and the string
			// "0080", while 127 gives "7F".
			serialNumber = new String(Hex.encode(sn.getValue().toByteArray()))
					.toUpperCase();
		}

		return serialNumber;
	}

	/**
	 * Maps the signature algorithm identifier to a mechanism name and falls back to the dotted OID
	 * string when the constant table has no entry.
	 */
	public String getSignatureAlgName() {
		Mechanism tmpMechanism = PKIConstant.getMechanismByDERObjectIdentifier(this.cert
				.getSignatureAlgorithm());
		if (tmpMechanism == null) {
			return getSignatureAlgOID();
		}
		return tmpMechanism.getMechanismType();
	}

	public String getSignatureAlgOID() {
		DERObjectIdentifier sigAlgOid = this.cert.getSignatureAlgorithm()
				.getObjectId();
		return sigAlgOid.getId();
	}

	/**
	 * Converts the subject public key info into a JKey and reports any conversion failure as
	 * PKIException 5.
	 */
	public JKey getPublicKey() throws PKIException {

		SubjectPublicKeyInfo spki = this.cert.getSubjectPublicKeyInfo();

		try {
			JKey key = Parser.SPKI2Key(spki);
			return key;
		} catch (Exception e) {
			throw new PKIException("5",
					"Subject public key information converted to public key failed", e);
		}

	}

	/**
	 * Re-encodes the to-be-signed part to DER; verify signs over exactly these bytes.
	 */
	public byte[] getTBSCertificate() throws PKIException {

		TBSCertificateStructure tbs = this.cert.getTBSCertificate();

		try {
			return Parser.writeDERObj2Bytes(tbs.getDERObject());
		} catch (Exception e) {
			throw new PKIException("8159",
					"TBS certificate to byte [] array failed", e);
		}

	}

	/**
	 * Returns the signature bit string's bytes; no unused-bit count is returned with them.
	 */
	public byte[] getSignature() {
		DERBitString sig = this.cert.getSignature();
		return sig.getBytes();
	}

	/**
	 * Returns null when the optional subject unique ID is absent.
	 */
	public byte[] getSubjectUniqueId() {

		DERBitString sig = this.cert.getSubjectUniqueId();
		if (sig != null) {
			return sig.getBytes();
		} else {
			return null;
		}
	}

	/**
	 * Returns null when the optional issuer unique ID is absent.
	 */
	public byte[] getIssuerUniqueId() {

		DERBitString sig = this.cert.getIssuerUniqueId();
		if (sig != null) {
			return sig.getBytes();
		} else {
			return null;
		}
	}

	/**
	 * Checks this certificate's signature with the given key through the session, using the
	 * mechanism named by the certificate's own signature algorithm.
	 */
	public boolean verify(JKey key, Session seed) throws PKIException {

		Mechanism mechanism = PKIConstant.getMechanismByDERObjectIdentifier(this.cert
				.getSignatureAlgorithm());
		// Called outside the try, so a TBS encoding failure keeps its own code 8159 instead of
		// becoming 6.
		byte[] data = getTBSCertificate();
		try {
			// The mechanism is passed as found, even when the algorithm lookup returned null.
			return seed.verifySign(mechanism, key, data, getSignature());
		} catch (Exception e) {
			throw new PKIException("6",
					"Verify signature failed operation", e);
		}

	}

	/**
	 * Like the other extension getters below, it returns null when the extension is absent and
	 * asks for criticality only after finding data, so isExtensionCritical's not-found exception
	 * never fires here.
	 */
	public KeyUsageExt getKeyUsage() throws PKIException {

		try {
			DERBitString keyUsage = (DERBitString) this
					.getExtensionData(X509Extensions.KeyUsage);
			if (keyUsage == null)
				return null;
			KeyUsageExt tmpKeyUsage = new KeyUsageExt(keyUsage);
			// Criticality is read from the extension entry itself, not from the parsed value.
			tmpKeyUsage.setCritical(isExtensionCritical(X509Extensions.KeyUsage));
			return tmpKeyUsage;
		} catch (Exception e) {
			throw new PKIException("8510",
					"Constructing key usage failed to extend domain object", e);
		}

	}

	/**
	 * Parse errors become 8527 here, but construction of the wrapper happens outside the try, so
	 * its exceptions pass through unwrapped.
	 */
	public PrivateKeyUsagePeriodExt getPrivateKeyUsagePeriod()
			throws PKIException {
		ASN1Sequence temp;
		try {
			temp = (ASN1Sequence) this.getExtensionData(X509Extensions.PrivateKeyUsagePeriod);
		} catch (Exception e) {
			throw new PKIException("8527", 
					"Constructor PrivateKeyUsagePeriod extension domain object failed", e);
		}
		
		PrivateKeyUsagePeriodExt privateKeyUsagePeriod = new PrivateKeyUsagePeriodExt(temp);
		return privateKeyUsagePeriod;
	}

	/**
	 * Expects the extension value to be a PrintableString; any other type fails the cast and is
	 * reported as 8511.
	 */
	public InsuranceNumberExt getInsuranceNumber() throws PKIException {

		try {
			DERPrintableString insuranceNumber = (DERPrintableString) this
					.getExtensionData(X509Extensions.JIT_InsuranceNumber);
			if (insuranceNumber == null)
				return null;
			InsuranceNumberExt tmpInsuranceNumber = new InsuranceNumberExt(
					insuranceNumber);
			tmpInsuranceNumber
					.setCritical(isExtensionCritical(X509Extensions.JIT_InsuranceNumber));
			return tmpInsuranceNumber;
		} catch (Exception e) {
			throw new PKIException("8511",
					"Constructing Personal Social Security Number The extended domain object failed", e);
		}

	}

	/**
	 * Same pattern as getInsuranceNumber, with PrintableString content and error code 8512.
	 */
	public ICRegistrationNumberExt getICRegistrationNumber() throws PKIException {

		try {
			DERPrintableString icRegistrationNumber = (DERPrintableString) this
					.getExtensionData(X509Extensions.JIT_ICRegistrationNumber);
			if (icRegistrationNumber == null)
				return null;
			ICRegistrationNumberExt tmpICRegistrationNumber = new ICRegistrationNumberExt(
					icRegistrationNumber);
			tmpICRegistrationNumber
					.setCritical(isExtensionCritical(X509Extensions.JIT_ICRegistrationNumber));
			return tmpICRegistrationNumber;
		} catch (Exception e) {
			throw new PKIException(
					"8512",
					"Constructing Enterprise Business Registration Number The extended domain object failed", e);
		}

	}

	/**
	 * PrintableString-valued extension; a cast or parse failure becomes 8514.
	 */
	public TaxationNumberExt getTaxationNumber() throws PKIException {

		try {
			DERPrintableString taxationNumber = (DERPrintableString) this
					.getExtensionData(X509Extensions.JIT_TaxationNumber);
			if (taxationNumber == null)
				return null;
			TaxationNumberExt taxationNumberExt = new TaxationNumberExt(
					taxationNumber);
			taxationNumberExt
					.setCritical(isExtensionCritical(X509Extensions.JIT_TaxationNumber));
			return taxationNumberExt;
		} catch (Exception e) {
			throw new PKIException("8514",
					"Constructing Enterprise Tax Extension Field object failed", e);
		}

	}

	/**
	 * PrintableString-valued extension; a cast or parse failure becomes 8513.
	 */
	public OrganizationCodeExt getOrganizationCode() throws PKIException {

		try {
			DERPrintableString organizationCode = (DERPrintableString) getExtensionData(X509Extensions.JIT_OrganizationCode); 
			if (organizationCode == null)
				return null;
			OrganizationCodeExt tmpOrganizationCode = new OrganizationCodeExt(
					organizationCode);
			tmpOrganizationCode
					.setCritical(isExtensionCritical(X509Extensions.JIT_OrganizationCode));
			return tmpOrganizationCode;
		} catch (Exception e) {
			throw new PKIException("8513",
					"Constructing Enterprise Organization Code Extending domain object failed", e);
		}

	}

	/**
	 * Accepts three encodings of the same extension: a bare ID-number string, a DER SET, or any
	 * other single DER object. The result is null when the extension is absent or its bytes parse
	 * to nothing.
	 */
	public IdentifyCodeExt getIdentifyCode() throws PKIException {

		try {
			IdentifyCodeExt idCodeExt = null;
			byte[] identifyCode = this.getExtensionByteData(X509Extensions.JIT_IdentifyCode);
			
			String position = null;
			if (identifyCode != null) {
				// Bytes are turned into text with the platform default charset, only to test them
				// against the pattern.
				position = new String(identifyCode);
			}
			
			// The extension may hold a plain ID number instead of DER data
			if (position != null && position.matches(idRegularExpression)) {
				// A matching string short-circuits DER parsing, so raw text bytes that might
				// happen to parse as ASN.1 still end up as plain text.
				idCodeExt = new IdentifyCodeExt(position, null, null);
				idCodeExt.setCritical(isExtensionCritical(X509Extensions.JIT_IdentifyCode));
				return idCodeExt;
			}
			
			DERObject obj = null;
			boolean error = false;
			// A parse failure is recorded rather than thrown, so non-DER text that did not match
			// the pattern still comes back as a plain string below.
			try {
				obj = ByteToDERObject(identifyCode);
			} catch (IOException e) {
				error = true;
			}
			if (obj != null) {
				ASN1Set tmpIdentifyCode;
				// For a SET the extension is parsed a second time through getExtensionData, which
				// gives an equal object to obj.
				if (obj instanceof ASN1Set) {
					tmpIdentifyCode = (ASN1Set) this
							.getExtensionData(X509Extensions.JIT_IdentifyCode);
				} else {
					// Any other single object is wrapped in a one-element SET so IdentifyCodeExt
					// always receives a set.
					ASN1EncodableVector eV = new ASN1EncodableVector();
					eV.add(obj);
					tmpIdentifyCode = new DERSet(eV);
				}

				// This null check matters only for the SET branch, since the wrapped SET is never
				// null.
				if (tmpIdentifyCode == null)
					return null;
				idCodeExt = new IdentifyCodeExt(tmpIdentifyCode);
				idCodeExt
						.setCritical(isExtensionCritical(X509Extensions.JIT_IdentifyCode));
			} else if (error) {
				// Parse failure: the undecoded text is kept, with both other constructor arguments
				// null.
				idCodeExt = new IdentifyCodeExt(position, null, null);
				idCodeExt
						.setCritical(isExtensionCritical(X509Extensions.JIT_IdentifyCode));
			}
			return idCodeExt;
		} catch (Exception e) {
			throw new PKIException("8515",
					"Constructing a personal identification code The extended domain object failed", e);
		}

	}

	/**
	 * The OID string is parsed twice, once for the data and once for the critical flag. A
	 * malformed OID or an empty extension value ends up as 8516.
	 */
	public SelfDefExtension getSelfDefExtension(String stringOID)
			throws PKIException {

		// Holder the helper fills in with a type label, since a method returns only one value.
		DERObjectType type = new DERObjectType();
		DERObject SelfDef;
		try {
			SelfDef = getSelfDefExtensionData(new DERObjectIdentifier(
					stringOID), type);
			if (SelfDef == null)
				return null;
			SelfDefExtension extension = new SelfDefExtension(SelfDef,
					type.GetType());
			extension.setCritical(isExtensionCritical(new DERObjectIdentifier(
					stringOID)));
			return extension;
		} catch (Exception e) {
			throw new PKIException("8516",
					"Constructing a custom extension field The extended domain object failed", e);
		}

	}

	/**
	 * Expects an OCTET STRING key identifier; other types are reported as 8517.
	 */
	public SubjectKeyIdentifierExt getSubjectKeyIdentifier() throws PKIException {

		try {
			DEROctetString KeyIdentifierObj = (DEROctetString) this
					.getExtensionData(X509Extensions.SubjectKeyIdentifier);

			if (KeyIdentifierObj == null)
				return null;
			SubjectKeyIdentifierExt SubjectKeyIdentifier = new SubjectKeyIdentifierExt(
					KeyIdentifierObj);
			SubjectKeyIdentifier
					.setCritical(isExtensionCritical(X509Extensions.SubjectKeyIdentifier));
			return SubjectKeyIdentifier;
		} catch (Exception e) {
			throw new PKIException(
					"8517",
					"Constructing the Subject Key Identifier The extended domain object failed", e);
		}

	}
	
	
	
	/**
	 * Expects a SEQUENCE; casting or wrapper failures are wrapped with code 8517.
	 */
	public AuthorityKeyIdentifierExt getAuthorityKeyIdentifier() throws PKIException {

		try {
			ASN1Sequence temp = (ASN1Sequence) this
					.getExtensionData(X509Extensions.AuthorityKeyIdentifier);

			if (temp == null)
				return null;
			AuthorityKeyIdentifierExt ret = new AuthorityKeyIdentifierExt(
					temp);
			ret.setCritical(isExtensionCritical(X509Extensions.AuthorityKeyIdentifier));
			return ret;
		} catch (Exception e) {
			throw new PKIException(
					"8517",
					"Constructing the Subject Key Identifier The extended domain object failed", e);
		}

	}

	

	/**
	 * Expects a SEQUENCE; failures are wrapped as 8519.
	 */
	public BasicConstraintsExt getBasicConstraints() throws PKIException {

		try {
			ASN1Sequence BasicConstraintsObj = (ASN1Sequence) this
					.getExtensionData(X509Extensions.BasicConstraints);

			if (BasicConstraintsObj == null)
				return null;
			BasicConstraintsExt BasicConstraints = new BasicConstraintsExt(
					BasicConstraintsObj);
			BasicConstraints
					.setCritical(isExtensionCritical(X509Extensions.BasicConstraints));
			return BasicConstraints;
		} catch (Exception e) {
			throw new PKIException(
					"8519",
					"Constructing Basic Restrictions The extended domain object failed", e);
		}
	}

	/**
	 * Expects a SEQUENCE; failures are wrapped as 8520.
	 */
	public PolicyConstraintsExt getPolicyConstraints() throws PKIException {

		try {
			ASN1Sequence PolicyConstraintsObj = (ASN1Sequence) this
					.getExtensionData(X509Extensions.PolicyConstraints);
			if (PolicyConstraintsObj == null)
				return null;
			PolicyConstraintsExt PolicyConstraints = new PolicyConstraintsExt(
					PolicyConstraintsObj);
			PolicyConstraints
					.setCritical(isExtensionCritical(X509Extensions.PolicyConstraints));
			return PolicyConstraints;
		} catch (Exception e) {
			throw new PKIException("8520",
					"Constructing a policy to limit the expansion of a domain object failed", e);
		}
	}

	/**
	 * Expects a SEQUENCE of policy entries; failures are wrapped as 8518.
	 */
	public CertificatePoliciesExt getCertificatePolicies() throws PKIException {

		try {
			ASN1Sequence CertificatePoliciesObj = (ASN1Sequence) this
					.getExtensionData(X509Extensions.CertificatePolicies);
			if (CertificatePoliciesObj == null)
				return null;
			CertificatePoliciesExt CertificatePolicies = new CertificatePoliciesExt(
					CertificatePoliciesObj);
			CertificatePolicies
					.setCritical(isExtensionCritical(X509Extensions.CertificatePolicies));
			return CertificatePolicies;
		} catch (Exception e) {
			throw new PKIException(
					"8518",
					"Constructing a certificate policy The extended domain object failed", e);
		}
	}

	/**
	 * Expects a SEQUENCE; failures are wrapped as 8521.
	 */
	public PolicyMappingsExt getPolicyMappings() throws PKIException {

		try {
			ASN1Sequence PolicyMappingsObj = (ASN1Sequence) this
					.getExtensionData(X509Extensions.PolicyMappings);
			if (PolicyMappingsObj == null)
				return null;
			PolicyMappingsExt PolicyMappings = new PolicyMappingsExt(
					PolicyMappingsObj);
			PolicyMappings
					.setCritical(isExtensionCritical(X509Extensions.PolicyMappings));
			return PolicyMappings;
		} catch (Exception e) {
			throw new PKIException("8521",
					"Constructing policy mapping failed to expand domain object", e);
		}
	}

	/**
	 * Expects a SEQUENCE of purpose OIDs; failures are wrapped as 8522.
	 */
	public ExtendedKeyUsageExt getExtendedKeyUsage() throws PKIException {
		try {
			ASN1Sequence ExtendedKeyUsageObj = (ASN1Sequence) this
					.getExtensionData(X509Extensions.ExtendedKeyUsage);
			if (ExtendedKeyUsageObj == null)
				return null;
			ExtendedKeyUsageExt ExtendedKeyUsage = new ExtendedKeyUsageExt(
					ExtendedKeyUsageObj);
			ExtendedKeyUsage
					.setCritical(isExtensionCritical(X509Extensions.ExtendedKeyUsage));
			return ExtendedKeyUsage;
		} catch (Exception e) {
			throw new PKIException(
					"8522",
					"Constructing enhanced key usage extended domain object failed", e);
		}
	}

	/**
	 * Looks the extension up by an ICAO OID instead of an X509Extensions constant, and sets no
	 * critical flag on the result.
	 */
	public DocumentTypeListExt getDocumentTypeList() throws PKIException {
		ASN1Sequence temp;
		try {
			temp = (ASN1Sequence)getExtensionData(ICAOObjectIdentifiers.id_icao_documentTypeList);
		} catch (Exception e) {
			throw new PKIException("8528", "Constructor DocumentTypeList extension domain object failed", e);
		}
		
		DocumentTypeListExt ret = new DocumentTypeListExt(temp);
		return ret;
	}
	
	/**
	 * Expects a SEQUENCE; failures are wrapped as 8523.
	 */
	public NameConstraintsExt getNameConstraints() throws PKIException {
		try {
			ASN1Sequence temp = (ASN1Sequence) this
					.getExtensionData(X509Extensions.NameConstraints);

			if (temp == null)
				return null;
			NameConstraintsExt ret = new NameConstraintsExt(
					temp);
			ret.setCritical(isExtensionCritical(X509Extensions.NameConstraints));
			return ret;

		} catch (Exception e) {
			throw new PKIException("8523",
					"Construct name limit The extended domain object failed", e);
		}
	}

	/**
	 * Expects a SEQUENCE of general names; failures are wrapped as 8526.
	 */
	public IssuerAlternativeNamesExt getIssuerAlternativeNames()
			throws PKIException {
		try {
			ASN1Sequence IssuerAlternativeNames = (ASN1Sequence) getExtensionData(X509Extensions.IssuerAlternativeName);
			if (null == IssuerAlternativeNames){
				return null;
			}
			IssuerAlternativeNamesExt ret = new IssuerAlternativeNamesExt(IssuerAlternativeNames);
			ret.setCritical(isExtensionCritical(X509Extensions.IssuerAlternativeName));
			return ret;
		} catch (Exception e) {
			throw new PKIException(
					"8526",
					"Constructor issuer Alternate extension domain object failed", e);
		}
	}

	/**
	 * Expects a SEQUENCE of general names; failures are wrapped as 8525.
	 */
	public SubjectAltNameExt getSubjectAltName() throws PKIException {
		try {
			ASN1Sequence SubjectAltNames = (ASN1Sequence) this
					.getExtensionData(X509Extensions.SubjectAlternativeName);
			if (SubjectAltNames == null)
				return null;
			SubjectAltNameExt SubjectAltName = new SubjectAltNameExt(
					SubjectAltNames);
			SubjectAltName
					.setCritical(isExtensionCritical(X509Extensions.SubjectAlternativeName));
			return SubjectAltName;
		} catch (Exception e) {
			throw new PKIException(
					"8525",
					"Construct Topic Replacement Name Extension Field Object Failed", e);
		}
	}

	/**
	 * Expects a SEQUENCE of access descriptions; failures are wrapped as 8524.
	 */
	public AuthorityInformationAccessExt getAuthorityInfoAccess() throws PKIException {
		try {
			ASN1Sequence AuthorityInformationAccessObj = (ASN1Sequence) this.getExtensionData(
							X509Extensions.AuthorityInfoAccess);
			if (AuthorityInformationAccessObj == null)
				return null;
			AuthorityInformationAccessExt AuthorityInformationAccess = new AuthorityInformationAccessExt(
					                 AuthorityInformationAccessObj);
			AuthorityInformationAccess.setCritical(isExtensionCritical
					                 (X509Extensions.AuthorityInfoAccess));
			return AuthorityInformationAccess;
		} catch (Exception e) {
			throw new PKIException(
					"8524",
					"Construct CRL distribution point extension domain object failed", e);
		}
	}

	
	/**
	 * Same structure and error code as getAuthorityInfoAccess, for the subject-side OID.
	 */
	public SubjectInformationAccessExt getSubjectInfoAccess() throws PKIException {
		try {
			ASN1Sequence SubjectInformationAccessObj = (ASN1Sequence) this.getExtensionData(
							X509Extensions.SubjectInformationAccess);
			if (SubjectInformationAccessObj == null)
				return null;
			SubjectInformationAccessExt SubjectInformationAccess = new SubjectInformationAccessExt(
					            SubjectInformationAccessObj);
			SubjectInformationAccess.setCritical(isExtensionCritical
					                 (X509Extensions.SubjectInformationAccess));
			return SubjectInformationAccess;
		} catch (Exception e) {
			throw new PKIException(
					"8524",
					"Construct CRL distribution point extension domain object failed", e);
		}
	}


	
	/**
	 * Expects a SEQUENCE of distribution points; failures are wrapped as 8524.
	 */
	public CRLDistributionPointsExt getCRLDistributionPoints() throws PKIException {
		try {
			ASN1Sequence CRLDistributionPointsObj = (ASN1Sequence) this.getExtensionData(
					X509Extensions.CRLDistributionPoints);
			if (CRLDistributionPointsObj == null)
				return null;
			CRLDistributionPointsExt CRLDistributionPoints = new CRLDistributionPointsExt(
					CRLDistributionPointsObj);
			CRLDistributionPoints
					.setCritical(isExtensionCritical(X509Extensions.CRLDistributionPoints));
			return CRLDistributionPoints;
		} catch (Exception e) {
			throw new PKIException(
					"8524",
					"Construct CRL distribution point extension domain object failed", e);
		}
	}

	/**
	 * Both bounds are inclusive: a date equal to notBefore or notAfter returns true, and only
	 * dates strictly outside the range return false.
	 */
	public boolean checkValidity(Date date) throws PKIException {
		if (date.before(getNotBefore()))
			return false;
		else
			return !date.after(getNotAfter());
	}

	/**
	 * Returns null when the extension is absent; otherwise it parses the inner value bytes as one
	 * ASN.1 object.
	 */
	private DERObject getExtensionData(DERObjectIdentifier oid) throws IOException {

		byte[] extbs = getExtensionByteData(oid);
		DERObject object = ByteToDERObject(extbs);
		return object;
	}

	/**
	 * Parses only the first object in the array; null input gives null instead of an exception.
	 */
	private DERObject ByteToDERObject(byte[] extbs) throws IOException {
		
		if (extbs == null) {
			return null;
		}

		ByteArrayInputStream ins = new ByteArrayInputStream(extbs);
		ASN1InputStream asnins = new ASN1InputStream(ins);
		try {
			return asnins.readObject();
		} finally {
			// The stream is closed even when readObject throws, and the exception still reaches
			// the caller.
			asnins.close();
		}
	}
	
	/**
	 * Classifies the value by its first byte and parses only the five recognised universal types.
	 * Any other tag is returned as an OCTET STRING holding the raw bytes.
	 */
	private DERObject getSelfDefExtensionData(DERObjectIdentifier oid,
			DERObjectType type) throws IOException {

		byte[] data = getExtensionByteData(oid);
		if (data == null) {
			return null;
		}
		// The first byte is the ASN.1 tag of the encoded value
		byte bytetype = data[0];
		DERObject value;
		// Tags 1, 2, 19, 12 and 22 are the ASN.1 universal tags for BOOLEAN, INTEGER,
		// PrintableString, UTF8String and IA5String.
		switch (bytetype) {
		case 1:
			type.SetType("Boolean");
			value = ByteToDERObject(data);
			break;
		case 2:
			type.SetType("Integer");
			value = ByteToDERObject(data);
			break;
		case 19:
			type.SetType("Printable String");
			value = ByteToDERObject(data);
			break;
		case 12:
			type.SetType("UTF-8 String");
			value = ByteToDERObject(data);
			break;
		case 22:
			type.SetType("IA5 String");
			value = ByteToDERObject(data);
			break;
		// Unrecognised tags, including constructed types such as SEQUENCE, are wrapped as they are
		// and not parsed.
		default:
			type.SetType("User Defined");
			value = new DEROctetString(data);
		}
		return value;
	}

	/**
	 * Returns the contents of the extension's extnValue OCTET STRING, which is the DER encoding of
	 * the inner value, or null when there are no extensions or none with this OID.
	 */
	private byte[] getExtensionByteData(DERObjectIdentifier oid) {
		X509Extensions extensions = this.cert.getTBSCertificate()
				.getExtensions();
		if (extensions == null) {
			return null;
		}
		X509Extension extData = extensions.getExtension(oid);
		if (extData == null) {
			return null;
		}
		// The returned array comes from the extension object itself, so callers should treat it as
		// read-only.
		byte[] extbs = extData.getValue().getOctets();
		return extbs;
	}

	/**
	 * Unlike the data lookup, absence is an error here: a missing extension list or OID throws
	 * 8161 instead of returning false.
	 */
	private boolean isExtensionCritical(DERObjectIdentifier oid)
			throws PKIException {
		X509Extensions extensions = this.cert.getTBSCertificate()
				.getExtensions();
		if (extensions == null) {
			throw new PKIException("8161",
					"Initialization certificate failed while parsing certificate, no extensions.");
		}
		X509Extension extData = extensions.getExtension(oid);
		if (extData == null) {
			throw new PKIException("8161",
					"Initialization certificate failed while parsing certificate, no such extension.");
		}
		return extData.isCritical();
	}

	/**
	 * Mutable out-parameter that carries the detected value type from getSelfDefExtensionData to
	 * getSelfDefExtension.
	 */
	private class DERObjectType {
		private String Type = null;

		public void SetType(String Type) {
			this.Type = Type;
		}

		public String GetType() {
			return this.Type;

		}
	}
 
	/**
	 * Loads a certificate from a fixed local file and prints its subject.
	 */
	public static void main(String[] args) throws PKIException, FileNotFoundException {
		X509Cert cert = new X509Cert(new FileInputStream("C:\\Users\\Administrator\\Desktop\\Server.cer"));
		System.out.println(cert.getSubject());
	}
}
