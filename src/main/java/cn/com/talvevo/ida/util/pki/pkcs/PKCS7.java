/*
 * Parses and builds PKCS#7 ContentInfo structures with the toolkit's ASN.1 classes, and does all
 * digesting, signing and signature checks through a Session that must be set first. load decodes
 * the message and fills type, cntInfo and p7cnt; GetP7Cnt and verifyP7Sign read them afterwards.
 * Building a message runs addSigners, which digests the data, builds the authenticated attributes,
 * signs them and collects SignerInfos, certificates and digest algorithms without repeats;
 * signedData then wraps the result. Verification matches each signer to a certificate by hex
 * serial, checks its messageDigest attribute against a fresh digest, then checks the signature
 * over the DER SET of attributes. The static multi-sign vectors are shared by every instance, so
 * one multi-sign sequence must finish before another starts.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERNull;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.DERUTCTime;
import cn.com.talvevo.ida.util.pki.asn1.cms.Attribute;
import cn.com.talvevo.ida.util.pki.asn1.cms.CMSAttributes;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.IssuerAndSerialNumber;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignedData;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignerInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509CertificateStructure;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.cipher.param.p7signInfo;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * PKCS#7 messages: load one and read its type, certificates, content and signers; make a
 * SignedData (attached or detached, one or more signers, or several calls gathered into one with
 * the multi-sign form); verify its signers. An SM (GM/T 0010) PKCS#7 uses the 1.2.156.10197.6.1.4.2
 * content types; others the PKCS#7 ones (1.2.840.113549.1.7). Signers sign their authenticated
 * attributes (content type, signing time, message digest), as DER SET OF.
 */
public class PKCS7 {

	/**
	 * Each code equals the last arc of the standard PKCS#7 content type OID, for example
	 * 1.2.840.113549.1.7.2 for signedData; load derives the type from that arc.
	 */
	public static final int DATA = 1;
	public static final int SIGNED_DATA = 2;
	public static final int ENVELOPED_DATA = 3;
	public static final int SIGNED_AND_ENVELOPED_DATA = 4;
	public static final int DIGESTED_DATA = 5;
	public static final int ENCRYPTED_DATA = 6;

	/**
	 * Both prefixes end with a dot, so startsWith matches only OIDs under the arc and a type
	 * number can be appended directly.
	 */
	private static final String PKCS7_ARC = "1.2.840.113549.1.7.";
	private static final String GM_PKCS7_ARC = "1.2.156.10197.6.1.4.2.";

	/**
	 * Performs every digest, sign and verify call. While it is null, signing and verifying throw
	 * 8216, but load still works.
	 */
	private Session session = null;

	/**
	 * Set by load from the loaded content type, or by setIsSMP7 before signing. It selects which
	 * arc GetTypeOid uses for the OIDs written into new messages.
	 */
	private boolean isSMP7 = false;

	/**
	 * Non-null only after a successful load; GetP7Cnt and signInfos use it as the "loaded" check.
	 */
	private ContentInfo cntInfo = null;

	/**
	 * Zero until load recognizes the content type.
	 */
	private int type = 0;

	/**
	 * Replaced with a fresh object on every load, so data from an earlier message never carries
	 * over.
	 */
	private P7Param p7cnt = null;

	/**
	 * Signers and certificates gathered by the multi-sign form of genP7_Sign; shared, as its caller
	 * (PKCS7SignerManager) makes a new PKCS7 for every signer of one message.
	 */
	private static ASN1EncodableVector multiSigners = null;
	/**
	 * Created, reset and cleared together with multiSigners; all three are null between multi-sign
	 * sequences.
	 */
	private static ASN1EncodableVector multiCerts = null;
	private static ASN1EncodableVector multiDigestAlgs = null;

	/**
	 * Without a session, an instance can only load and read messages, as P7B does. Signing and
	 * verifying need setSession first.
	 */
	public PKCS7() {
	}

	public PKCS7(Session session) {
		this.session = session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public void setIsSMP7(boolean isSMP7) {
		this.isSMP7 = isSMP7;
	}

	/**
	 * Loads a PKCS#7 (DER, Base64 or PEM) and returns its type (DATA ... ENCRYPTED_DATA, 0 for an
	 * unknown content type). A SignedData's certificates, attached content and signers are then
	 * read by GetP7Cnt.
	 */
	public int load(byte[] p7data) throws PKIException {
		if (p7data == null) {
			throw new PKIException("8211", "Load P7 object error, no data");
		}
		// PEM armour is unwrapped first and Base64 text decoded second, leaving DER for the ASN.1
		// reader.
		byte[] data = Parser.decodePem(p7data);
		if (Parser.isBase64Encode(data)) {
			data = Base64.decode(data);
		}
		try {
			ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(data));
			// A top-level object that is not a SEQUENCE fails the cast; the generic catch below
			// reports it as 8211.
			ContentInfo info = ContentInfo.getInstance((ASN1Sequence) in.readObject());
			in.close();
			String oid = info.getContentType().getId();
			// Reset before parsing, so an unrecognized content type reports 0 rather than the type
			// of a previous load.
			type = 0;
			p7cnt = new P7Param();
			if (oid.startsWith(PKCS7_ARC) || oid.startsWith(GM_PKCS7_ARC)) {
				isSMP7 = oid.startsWith(GM_PKCS7_ARC);
				// The last arc decides the type. For example, "1.2.840.113549.1.7.2" gives "2"
				// (SIGNED_DATA), and the SM OID ending in ".5" gives ENCRYPTED_DATA through the
				// mapping below. A multi-digit last arc such as ".10" fails the length check and
				// stays 0.
				String last = oid.substring(oid.lastIndexOf('.') + 1);
				if (last.length() == 1 && last.charAt(0) >= '1' && last.charAt(0) <= '6') {
					type = last.charAt(0) - '0';
					if (isSMP7 && type >= DIGESTED_DATA) {
						// SM arc: 5 is encryptedData, 6 is keyAgreementInfo
						type = type == DIGESTED_DATA ? ENCRYPTED_DATA : 0;
					}
				}
			}
			// Stored even when the type is 0, so GetP7Cnt still succeeds and returns an empty
			// P7Param.
			cntInfo = info;
			if (type == SIGNED_DATA) {
				SignedData sd = SignedData.getInstance(info.getContent());
				// The same certificate array serves both as all certificates and as the signing
				// certificates. It is null when the SignedData carries no certificates.
				X509Cert[] certs = GetCerts(sd.getCertificates());
				p7cnt.SetCerts(certs);
				p7cnt.SetSignCerts(certs);
				// Null for a detached signature, in which case verification must be given the
				// data.
				p7cnt.SetSource(contentBytes(sd.getContentInfo()));
				p7cnt.SetSignInfos(parserSignInfos(sd.getSignerInfos()));
			} else if (type == DATA && info.getContent() != null) {
				// The DATA content is read as an OCTET STRING; any other encoding fails the cast
				// and becomes error 8211.
				p7cnt.SetSource(((ASN1OctetString) info.getContent().getDERObject()).getOctets());
			}
			return type;
		} catch (PKIException e) {
			// Keeps the code of errors raised inside, such as 8211 from mechanismName for an
			// unsupported algorithm.
			throw e;
		} catch (Exception e) {
			throw new PKIException("8211", "Load P7 object error", e);
		}
	}

	public ContentInfo getCntInfo() {
		return cntInfo;
	}

	public int GetType() {
		return type;
	}

	/**
	 * The content type OID of a PKCS#7 type (DATA ... ENCRYPTED_DATA), in the SM arc when this is an
	 * SM PKCS#7.
	 */
	public DERObjectIdentifier GetTypeOid(int type) {
		// The SM arc numbers encryptedData 5, matching load's mapping. For example, an SM
		// SIGNED_DATA gives 1.2.156.10197.6.1.4.2.2 and ENCRYPTED_DATA gives
		// 1.2.156.10197.6.1.4.2.5.
		if (isSMP7 && type == ENCRYPTED_DATA) {
			return new DERObjectIdentifier(GM_PKCS7_ARC + 5);
		}
		return new DERObjectIdentifier((isSMP7 ? GM_PKCS7_ARC : PKCS7_ARC) + type);
	}

	public P7Param GetP7Cnt() throws PKIException {
		if (cntInfo == null) {
			// Throws 8216 until a load has succeeded.
			throw new PKIException("8216", "The parameter is incomplete, no p7 loaded.");
		}
		return p7cnt;
	}

	/**
	 * Makes a SignedData over data with one signer per parameter; attach puts data into it.
	 */
	public byte[] genP7_Sign(byte[] data, P7Param[] signParam, boolean attach) throws PKIException {
		// Fresh vectors on each call, so this form never touches the static multi-sign state.
		ASN1EncodableVector signers = new ASN1EncodableVector();
		ASN1EncodableVector certs = new ASN1EncodableVector();
		ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
		addSigners(data, signParam, signers, certs, digestAlgs);
		return signedData(data, attach, signers, certs, digestAlgs);
	}

	/**
	 * Multi-sign form: isMultisignInit starts a new message; every call adds its signers to it and
	 * returns the message with all signers so far; isLastSignature ends it.
	 */
	public byte[] genP7_Sign(byte[] data, P7Param[] signParam, boolean attach, boolean isMultisignInit,
			boolean isLastSignature) throws PKIException {
		// A call without isMultisignInit still starts a new message when none is open. Every call
		// of one message should pass the same data and attach value, because the content and
		// result are rebuilt from the current call's arguments while earlier SignerInfos keep
		// digests of earlier data.
		if (isMultisignInit || multiSigners == null) {
			multiSigners = new ASN1EncodableVector();
			multiCerts = new ASN1EncodableVector();
			multiDigestAlgs = new ASN1EncodableVector();
		}
		addSigners(data, signParam, multiSigners, multiCerts, multiDigestAlgs);
		// Each call returns the full message so far. For example, three calls (init, middle, last)
		// return messages with one, two and three signers.
		byte[] p7 = signedData(data, attach, multiSigners, multiCerts, multiDigestAlgs);
		// If a call throws before this point, the vectors stay open until the next call with
		// isMultisignInit.
		if (isLastSignature) {
			multiSigners = null;
			multiCerts = null;
			multiDigestAlgs = null;
		}
		return p7;
	}

	/**
	 * Verifies every signer of the loaded SignedData over data (null: the attached content).
	 */
	public boolean verifyP7Sign(byte[] data, X509Cert[] signCert) throws PKIException {
		// signInfos throws 8216 unless a SignedData with signers is loaded. The loop stops at the
		// first failing signer; with zero signers it does not run and the result is true.
		p7signInfo[] infos = signInfos();
		for (int i = 0; i < infos.length; i++) {
			if (!verifyP7Sign(infos[i], data, signCert)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Verifies one signer over data (null: the attached content) with the certificate of its
	 * serial number, taken from signCert or, when none is given, from the loaded message.
	 */
	public boolean verifyP7Sign(p7signInfo signInfo, byte[] data, X509Cert[] signCert) throws PKIException {
		if (session == null) {
			throw new PKIException("8216", "The parameter is incomplete, need session.");
		}
		// Null data is accepted only for an attached signature; with detached content, p7cnt holds
		// no source and the next check throws.
		if (data == null && p7cnt != null) {
			data = p7cnt.GetSource();
		}
		if (data == null) {
			throw new PKIException("8216", "The parameter is incomplete, no source data to verify.");
		}
		// An empty array counts as not given; the loaded certificates are used instead.
		if ((signCert == null || signCert.length == 0) && p7cnt != null) {
			signCert = p7cnt.GetCerts();
		}
		if (signCert == null) {
			throw new PKIException("8216", "The parameter is incomplete, no certs to verify");
		}
		X509Cert cert = null;
		for (int k = 0; k < signCert.length; k++) {
			// Matches by serial number only, in the form BigInteger.toString(16) gives, which
			// parserSignInfos also uses: lowercase hex without leading zeros, for example serial
			// 255 as "ff". The issuer is not compared.
			if (signInfo.getSn().equals(signCert[k].getSerialNumber().toString(16))) {
				cert = signCert[k];
				break;
			}
		}
		if (cert == null) {
			throw new PKIException("8216", "The parameter is incomplete,no cert to verify.");
		}
		// The name comes from mechanismName, for example "SHA256withRSAEncryption".
		Mechanism mech = new Mechanism(signInfo.getSignMech());
		DERObject[] auths = signInfo.getAuths();
		// Without authenticated attributes, the signature covers the content itself.
		if (auths == null) {
			return session.verifySign(mech, cert.getPublicKey(), data, signInfo.getSignature());
		}
		byte[] messageDigest = null;
		for (int i = 0; i < auths.length; i++) {
			// Attribute ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF value }
			ASN1Sequence attr = ASN1Sequence.getInstance(auths[i]);
			// Attributes are matched on their type OID. If messageDigest appears more than once,
			// the last one wins; only the first value of its set is read.
			if (attr.getObjectAt(0).getDERObject().equals(CMSAttributes.messageDigest)) {
				ASN1Set values = ASN1Set.getInstance(attr.getObjectAt(1));
				messageDigest = ((ASN1OctetString) values.getObjectAt(0).getDERObject()).getOctets();
			}
		}
		// A missing messageDigest attribute gives false, not an exception.
		if (messageDigest == null) {
			return false;
		}
		byte[] digest = session.digest(Mechanism.signMech2DigMech(mech), data);
		if (!Parser.isEqualArray(digest, messageDigest)) {
			return false;
		}
		// The attributes are re-encoded the same way addSigners encoded them before signing, so
		// the verified bytes must match what the signer signed.
		return session.verifySign(mech, cert.getPublicKey(), AuthData2bytes(auths), signInfo.getSignature());
	}

	/**
	 * Verifies every signer over detached content read from a stream.
	 */
	public boolean verifyP7Sign_os(InputStream in, X509Cert[] signCert) throws PKIException {
		// The stream is read fully into memory and not closed here; the caller keeps ownership of
		// it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			throw new PKIException("8216", "read source data failed", e);
		}
		return verifyP7Sign(out.toByteArray(), signCert);
	}

	/**
	 * The digest algorithm OID of a signature mechanism, or null when it has none.
	 */
	public DERObjectIdentifier Sign2DigOid(Mechanism signMech) {
		Mechanism dig = Mechanism.signMech2DigMech(signMech);
		if (dig == null) {
			return null;
		}
		// Normalizes the digest name, for example "SHA-256" to "SHA256" and "sha-1" to "SHA1",
		// before comparing. Names not listed give null, which addSigners reports as 8213.
		String d = dig.getMechanismType().toUpperCase().replace("-", "");
		if ("SM3".equals(d)) {
			return PKCSObjectIdentifiers.SM3;
		} else if ("MD5".equals(d)) {
			return PKCSObjectIdentifiers.md5;
		} else if ("MD2".equals(d)) {
			return PKCSObjectIdentifiers.md2;
		} else if ("SHA1".equals(d)) {
			return PKCSObjectIdentifiers.sha1;
		} else if ("SHA224".equals(d)) {
			return PKCSObjectIdentifiers.sha224;
		} else if ("SHA256".equals(d)) {
			return PKCSObjectIdentifiers.sha256;
		} else if ("SHA384".equals(d)) {
			return PKCSObjectIdentifiers.sha384;
		} else if ("SHA512".equals(d)) {
			return PKCSObjectIdentifiers.sha512;
		}
		return null;
	}

	/**
	 * The bytes a signer signs: its authenticated attributes as a DER SET OF.
	 */
	public byte[] AuthData2bytes(DERObject[] authData) throws PKIException {
		// Keeps the array's elements as given and DER-encodes them as one SET, the exact bytes
		// passed to session.sign and verifySign.
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < authData.length; i++) {
			v.add(authData[i]);
		}
		return Parser.writeDERObj2Bytes(new DERSet(v));
	}

	/**
	 * The SignerInfo of a signer: issuer and serial of its first certificate, the parameter's
	 * authenticated and unauthenticated attributes, and the signature value.
	 */
	public SignerInfo GetSignerInfo(P7Param signParam, byte[] signature) throws PKIException {
		// If the parameter carries no authenticated attributes, the SignerInfo has none. The
		// signature must then have been made over the data itself.
		return signerInfo(signParam, signParam.getAuthData(), signature);
	}

	public p7signInfo[] parserSignInfos(ASN1Set signerInfos) throws PKIException {
		// One p7signInfo per SignerInfo, in set order. For example, a sha256 digest with
		// rsaEncryption becomes "SHA256withRSAEncryption", and the serial becomes lowercase hex.
		p7signInfo[] infos = new p7signInfo[signerInfos.size()];
		for (int i = 0; i < infos.length; i++) {
			SignerInfo si = SignerInfo.getInstance(signerInfos.getObjectAt(i));
			String mech = mechanismName(si.getDigestAlgorithm().getObjectId(),
					si.getDigestEncryptionAlgorithm().getObjectId());
			infos[i] = new p7signInfo(toArray(si.getAuthenticatedAttributes()),
					toArray(si.getUnauthenticatedAttributes()), si.getEncryptedDigest().getOctets(), mech,
					si.getIssuerAndSerialNumber().getCertificateSerialNumber().getValue().toString(16));
		}
		return infos;
	}

	private p7signInfo[] signInfos() throws PKIException {
		// p7cnt is non-null whenever cntInfo is, since load sets both.
		if (cntInfo == null || type != SIGNED_DATA || p7cnt.GetSignInfos() == null) {
			throw new PKIException("8216", "The parameter is incomplete, p7 is not signData.");
		}
		return p7cnt.GetSignInfos();
	}

	private void addSigners(byte[] data, P7Param[] signParam, ASN1EncodableVector signers,
			ASN1EncodableVector certs, ASN1EncodableVector digestAlgs) throws PKIException {
		// Checked before any signing, so a failing call adds nothing to the vectors.
		if (session == null) {
			throw new PKIException("8216", "The parameter is incomplete, need session.");
		}
		if (data == null || signParam == null || signParam.length == 0) {
			throw new PKIException("8216", "The parameter is incomplete");
		}
		for (int i = 0; i < signParam.length; i++) {
			P7Param p = signParam[i];
			Mechanism mech = p.GetSignMech();
			JKey key = p.GetPrvKey();
			// Each signer needs a key, a mechanism and at least one certificate; the first
			// certificate identifies the signer in its SignerInfo.
			if (key == null || mech == null || p.GetSignCerts() == null || p.GetSignCerts().length == 0) {
				throw new PKIException("8216", "The parameter is incomplete");
			}
			// An unsupported digest is rejected before session.sign is called.
			DERObjectIdentifier digOid = Sign2DigOid(mech);
			if (digOid == null) {
				throw new PKIException("8213", "Unsupported signature algorithm: " + mech.getMechanismType());
			}
			DERObject[] auth = p.getAuthData();
			// When the caller supplies no attributes, the standard three are built. The content
			// type follows isSMP7, and the signing time defaults to now. It is encoded as UTCTime,
			// which covers only the years 1950 to 2049.
			if (auth == null) {
				byte[] md = session.digest(Mechanism.signMech2DigMech(mech), data);
				Date signTime = p.getSignTime() == null ? new Date() : p.getSignTime();
				auth = new DERObject[] {
						new Attribute(PKCSObjectIdentifiers.pkcs9_at_contentType, new DERSet(GetTypeOid(DATA))).getDERObject(),
						new Attribute(PKCSObjectIdentifiers.pkcs9_at_signingTime, new DERSet(new DERUTCTime(signTime))).getDERObject(),
						new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(md))).getDERObject() };
			}
			// The signature covers the DER SET of attributes, not the data, which enters only
			// through messageDigest. Caller-supplied attributes are signed as given, without
			// recomputing their digest.
			byte[] signature = session.sign(mech, key, AuthData2bytes(auth));
			if (signature == null) {
				throw new PKIException("8213", "Generated P7 structure failed");
			}
			signers.add(signerInfo(p, auth, signature));
			X509Cert[] pc = p.GetSignCerts();
			// Every certificate of each signer goes into the shared set at most once.
			for (int j = 0; j < pc.length; j++) {
				addOnce(certs, pc[j].getCertStructure());
			}
			// One AlgorithmIdentifier per distinct digest. For example, two SHA256 signers and one
			// SM3 signer give two entries.
			addOnce(digestAlgs, digestAlgorithm(digOid));
		}
	}

	private byte[] signedData(byte[] data, boolean attach, ASN1EncodableVector signers, ASN1EncodableVector certs,
			ASN1EncodableVector digestAlgs) throws PKIException {
		// A detached message keeps the DATA content type but no eContent. The SignedData is
		// written as version 1 with no CRLs, and the certificate field is left out when no
		// certificates were collected.
		ContentInfo content = new ContentInfo(GetTypeOid(DATA), attach ? new DEROctetString(data) : null);
		SignedData sd = new SignedData(new DERInteger(1), new DERSet(digestAlgs), content,
				certs.size() == 0 ? null : new DERSet(certs), null, new DERSet(signers));
		return Parser.writeDERObj2Bytes(new ContentInfo(GetTypeOid(SIGNED_DATA), sd));
	}

	private SignerInfo signerInfo(P7Param p, DERObject[] auth, byte[] signature) throws PKIException {
		X509Cert cert = p.GetSignCerts()[0];
		Mechanism mech = p.GetSignMech();
		IssuerAndSerialNumber isn = new IssuerAndSerialNumber(cert.getX509NameIssuer(), cert.getSerialNumber());
		AlgorithmIdentifier encAlg;
		String t = mech.getMechanismType();
		// Substring checks, with SM2 tested first. For example, "SM3withSM2Encryption" gives
		// SM2_SIGN, "SHA256withECDSA" gives ecEncryption, and anything else falls back to
		// rsaEncryption with NULL parameters.
		if (t.indexOf("SM2") >= 0) {
			encAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_SIGN);
		} else if (t.indexOf("ECDSA") >= 0) {
			encAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.ecEncryption);
		} else {
			encAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
		}
		return new SignerInfo(new DERInteger(1), isn, digestAlgorithm(Sign2DigOid(mech)), toSet(auth), encAlg,
				new DEROctetString(signature), toSet(p.getUnauthData()));
	}

	private AlgorithmIdentifier digestAlgorithm(DERObjectIdentifier digOid) {
		// SM3 is written without parameters and every other digest with an explicit NULL, for
		// example {sha256, NULL}.
		if (digOid.equals(PKCSObjectIdentifiers.SM3)) {
			return new AlgorithmIdentifier(digOid);
		}
		return new AlgorithmIdentifier(digOid, DERNull.INSTANCE);
	}

	/** Signature mechanism name from a SignerInfo's digest and digest-encryption algorithms. */
	private static String mechanismName(DERObjectIdentifier digOid, DERObjectIdentifier encOid) throws PKIException {
		String dig;
		if (digOid.equals(PKCSObjectIdentifiers.SM3)) {
			dig = "SM3";
		} else if (digOid.equals(PKCSObjectIdentifiers.md5)) {
			dig = "MD5";
		} else if (digOid.equals(PKCSObjectIdentifiers.md2)) {
			dig = "MD2";
		} else if (digOid.equals(PKCSObjectIdentifiers.sha1)) {
			dig = "SHA1";
		} else if (digOid.equals(PKCSObjectIdentifiers.sha224)) {
			dig = "SHA224";
		} else if (digOid.equals(PKCSObjectIdentifiers.sha256)) {
			dig = "SHA256";
		} else if (digOid.equals(PKCSObjectIdentifiers.sha384)) {
			dig = "SHA384";
		} else if (digOid.equals(PKCSObjectIdentifiers.sha512)) {
			dig = "SHA512";
		} else {
			throw new PKIException("8211", "Unsupported digest algorithm: " + digOid.getId());
		}
		// Accepts the SM2 identifiers, any OID under 1.2.840.10045.4 (ecdsa-with-*), and any under
		// 1.2.840.113549.1.1 (the PKCS#1 arc). The digest part always comes from digestAlgorithm,
		// so digest sha256 with 1.2.840.113549.1.1.11 gives "SHA256withRSAEncryption".
		if (encOid.equals(PKCSObjectIdentifiers.SM2_SIGN) || encOid.equals(PKCSObjectIdentifiers.SM2)
				|| encOid.equals(PKCSObjectIdentifiers.sm2_with_sm3)) {
			return dig + "withSM2Encryption";
		} else if (encOid.equals(PKCSObjectIdentifiers.ecEncryption) || encOid.getId().startsWith("1.2.840.10045.4.")) {
			return dig + "withECDSA";
		} else if (encOid.equals(PKCSObjectIdentifiers.rsaEncryption) || encOid.getId().startsWith("1.2.840.113549.1.1.")) {
			return dig + "withRSAEncryption";
		}
		throw new PKIException("8211", "Unsupported signature algorithm: " + encOid.getId());
	}

	private static byte[] contentBytes(ContentInfo content) throws PKIException {
		if (content == null || content.getContent() == null) {
			return null;
		}
		DERObject c = content.getContent().getDERObject();
		// OCTET STRING content is unwrapped to its bytes; any other content type is re-encoded as
		// DER.
		if (c instanceof ASN1OctetString) {
			return ((ASN1OctetString) c).getOctets();
		}
		return Parser.writeDERObj2Bytes(c);
	}

	private static X509Cert[] GetCerts(ASN1Set certsSet) {
		// Returns null rather than an empty array, so verifying a message without certificates
		// requires signCert.
		if (certsSet == null || certsSet.size() == 0) {
			return null;
		}
		X509Cert[] x509Certs = new X509Cert[certsSet.size()];
		for (int i = 0; i < x509Certs.length; i++) {
			x509Certs[i] = new X509Cert(X509CertificateStructure.getInstance(certsSet.getObjectAt(i)));
		}
		return x509Certs;
	}

	private static DERObject[] toArray(ASN1Set set) {
		// Null stays null, so a SignerInfo without attributes takes the no-attribute path in
		// verifyP7Sign.
		if (set == null) {
			return null;
		}
		DERObject[] a = new DERObject[set.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = set.getObjectAt(i).getDERObject();
		}
		return a;
	}

	private static DERSet toSet(DERObject[] a) {
		// Null in, null out, so optional SignerInfo fields are left out of the encoding.
		if (a == null) {
			return null;
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < a.length; i++) {
			v.add(a[i]);
		}
		return new DERSet(v);
	}

	/**
	 * A linear scan using the elements' equals; the vector keeps insertion order.
	 */
	private static void addOnce(ASN1EncodableVector v, DEREncodable o) {
		List<DEREncodable> seen = new ArrayList<DEREncodable>();
		for (int i = 0; i < v.size(); i++) {
			seen.add(v.get(i));
		}
		if (!seen.contains(o)) {
			v.add(o);
		}
	}
}
