/*
 * Builds and opens CMS EnvelopedData. Sealing draws a random symmetric key on the JSOFT_LIB
 * session, plus a random IV for CBC modes, and encrypts the content with them. It then encrypts
 * that key for each recipient certificate and DER-encodes everything in build. Opening parses the
 * structure and finds the recipient entry that matches the key-store certificate of the alias. It
 * decrypts the key through the handler's session, then decrypts the content on the soft session.
 * setHandler must be called before any method that reads the key store or opens an envelope.
 */
package cn.com.talvevo.mctk.crypto.manager;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.pojo.Mechanism2Key;
import cn.com.talvevo.mctk.crypto.util.SysAlgEnum;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * Digital envelopes (PKCS#7 / GM/T 0010 EnvelopedData): the content is encrypted with a fresh
 * symmetric key (SM4, AES or 3DES), and the key with each recipient certificate's public key (SM2
 * or RSA PKCS#1). Opening takes the recipient's private key from the key store (a card key stays
 * in the card).
 */
public class EnevlopeManager extends BaseManager {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "EnevlopeManager";
	/**
	 * build picks the GM content-type pair whenever any recipient key is SM2, and the PKCS#7 pair
	 * otherwise.
	 */
	private static final ASN1ObjectIdentifier PKCS7_DATA = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
	private static final ASN1ObjectIdentifier PKCS7_ENVELOPED = new ASN1ObjectIdentifier("1.2.840.113549.1.7.3");
	private static final ASN1ObjectIdentifier GM_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
	private static final ASN1ObjectIdentifier GM_ENVELOPED = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
	private static final ASN1ObjectIdentifier RSA_ENC = new ASN1ObjectIdentifier("1.2.840.113549.1.1.1");
	private static final ASN1ObjectIdentifier SM2_ENC = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");
	/**
	 * To add an algorithm, add a constant here and cases in oid, mechanism, keyType, keyLength and
	 * ivFor; alg(ASN1ObjectIdentifier) finds it through oid.
	 */
	private static final ASN1ObjectIdentifier SM4_ECB = new ASN1ObjectIdentifier("1.2.156.10197.1.104.1");
	private static final ASN1ObjectIdentifier SM4_CBC = new ASN1ObjectIdentifier("1.2.156.10197.1.104.2");
	private static final ASN1ObjectIdentifier AES128_CBC = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.2");
	private static final ASN1ObjectIdentifier AES192_CBC = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.22");
	private static final ASN1ObjectIdentifier AES256_CBC = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.42");
	private static final ASN1ObjectIdentifier AES128_ECB = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.1");
	private static final ASN1ObjectIdentifier AES192_ECB = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.21");
	private static final ASN1ObjectIdentifier AES256_ECB = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.41");
	private static final ASN1ObjectIdentifier DES3_CBC = new ASN1ObjectIdentifier("1.2.840.113549.3.7");
	private static final ASN1ObjectIdentifier DES3_ECB = new ASN1ObjectIdentifier("1.2.840.113549.3.17");

	/**
	 * Being transient, the handler is not serialized with the manager, so setHandler must be
	 * called again after deserialization.
	 */
	private transient ICryptoHandler cryptoHandler;

	public void setHandler(ICryptoHandler cryptoHandler) {
		this.cryptoHandler = cryptoHandler;
	}

	// ------------------------------------------------------------------ making envelopes

	/** envelope for the certificates (DER or Base64) in pubkeyList; keyAlg a SysAlgEnum name or algorithm (default SM4_CBC) */
	public byte[] encryptByPubkey(byte[] plainData, List<byte[]> pubkeyList, String keyAlg) throws PKIException, PNXCryptoException {
		List<X509Cert> certs = new ArrayList<X509Cert>();
		for (byte[] c : pubkeyList) {
			certs.add(new X509Cert(c));
		}
		// keyAlg goes through alg(String): null or empty gives SM4_CBC, and an unknown name throws
		// C0200027.
		return envelope(plainData, certs, alg(keyAlg));
	}

	public byte[] encryptByTSP(byte[] plainData, byte[] tspCert) throws PKIException, PNXCryptoException {
		List<X509Cert> certs = new ArrayList<X509Cert>();
		certs.add(new X509Cert(tspCert));
		// The TSP envelope always uses SM4_CBC, whatever the certificate's key type.
		return envelope(plainData, certs, SysAlgEnum.SM4_CBC);
	}

	/** envelope for Base64 certificates; plainData is text (UTF-8) */
	public byte[] encryptByCert(String plainData, String[] certs, String encryAlgor) throws PKIException, PNXClientException, PNXCryptoException {
		List<X509Cert> list = new ArrayList<X509Cert>();
		for (String c : certs) {
			list.add(new X509Cert(Base64.decode(c.getBytes())));
		}
		// encryAlgor passes through encryptAlg first, so "SM4", "AES" and "3DES" become their CBC
		// forms; other names reach alg(String) unchanged.
		return envelope(plainData.getBytes(StandardCharsets.UTF_8), list, alg(encryptAlg(encryAlgor)));
	}

	/**
	 * Envelope for the certificates of the key store's aliases certIds. origFlag "1": plainData
	 * is Base64 of the bytes to seal; otherwise it is text (UTF-8).
	 */
	public byte[] encrypt(String plainData, String[] certIds, String origFlag) throws PKIException, PNXCryptoException {
		List<X509Cert> certs = new ArrayList<X509Cert>();
		for (String id : certIds) {
			// Each alias resolves to its encryption certificate, falling back to its public-key
			// certificate. A missing one throws C0100125 before anything is encrypted.
			certs.add(recipientCert(id));
		}
		// With origFlag "1", "AQID" decodes to the bytes 1, 2, 3. Any other flag, including null,
		// seals the UTF-8 bytes of the text.
		byte[] plain = "1".equals(origFlag) ? Base64.decode(plainData.getBytes()) : plainData.getBytes(StandardCharsets.UTF_8);
		return envelope(plain, certs, SysAlgEnum.SM4_CBC);
	}

	/** the encryption certificate of the first alias, DER */
	public byte[] getEncCertByte(String[] keyIds) throws PKIException, PNXClientException {
		// An empty array throws ArrayIndexOutOfBoundsException; aliases after the first are
		// ignored.
		return recipientCert(keyIds[0]).getEncoded();
	}

	/**
	 * Signs sourceData (attached PKCS#7 with the key store's alias cerId) and seals the signature
	 * for the certificates in pubkeyList.
	 */
	public byte[] signAndEncP7(String keyId, String digestAlg, List<byte[]> pubkeyList, String enAlg, String cerId, String cerPin, byte[] sourceData)
			throws PKIException, PNXCryptoException {
		// The new signer shares this manager's bind and handler, so it signs from the same key
		// store, with cerPin as the key password.
		PKCS7SignerManager signer = new PKCS7SignerManager("ATTACH", digestAlg);
		signer.setbind(context, bind);
		signer.setHandler(cryptoHandler);
		signer.certPwd = cerPin;
		// cerId is used when given; keyId is used only when cerId is null.
		byte[] signed = signer.sign(sourceData, cerId != null ? cerId : keyId);
		return encryptByPubkey(signed, pubkeyList, enAlg);
	}

	/** the envelope of the key only (no content), and the content mechanism, for stream encryption */
	public Mechanism2Key inEnvlope(byte[] symKey, List<byte[]> pubkeyList, SysAlgEnum alg) throws PKIException, PNXCryptoException {
		List<X509Cert> certs = new ArrayList<X509Cert>();
		for (byte[] c : pubkeyList) {
			certs.add(new X509Cert(c));
		}
		// The IV is drawn once and used both in the returned mechanism and in the envelope's
		// parameters. Data encrypted with that mechanism therefore decrypts with what
		// openEnevlope2Mechan recovers.
		byte[] iv = ivFor(alg);
		Mechanism2Key m = new Mechanism2Key();
		m.setMech(mechanism(alg, iv));
		// A null content makes build leave out the encrypted content, so this envelope carries
		// only the wrapped key.
		m.setEnevlopeData(build(certs, symKey, alg, iv, null));
		return m;
	}

	public long flowEncrypt(InputStream plain, List<byte[]> pubkeyList, SysAlgEnum keyAlgor, OutputStream encOutput) throws PNXCryptoException {
		try {
			// The whole stream is read into memory and sealed in one piece; keyAlgor.name() maps
			// back to the same constant in alg(String).
			byte[] env = encryptByPubkey(readAll(plain), pubkeyList, keyAlgor.name());
			encOutput.write(env);
			return env.length;
		} catch (PNXCryptoException e) {
			// Crypto errors pass through with their own code; any other failure, such as an
			// IOException from either stream, becomes C0200032.
			throw e;
		} catch (Exception e) {
			throw new PNXCryptoException("C0200032", e);
		}
	}

	// ------------------------------------------------------------------ opening

	public byte[] decryptWithPrivKey(byte[] envelopedData, String cerId, String cerPass) throws PKIException, PNXClientException {
		Opened o = open(envelopedData, cerId, cerPass);
		// An envelope made by inEnvlope has no content and stops here; openEnevlope2Mechan reads
		// those.
		if (o.content == null) {
			throw new PKIException("8121", "the envelope carries no content");
		}
		// The IV comes from the envelope's algorithm parameters and is null for ECB modes, so the
		// mechanism is rebuilt as it was at sealing.
		return symmetric(false, o.alg, o.key, o.iv, o.content);
	}

	public byte[] open_enevlope(byte[] envelopedData, String certId, String certPin) throws Exception {
		return decryptWithPrivKey(envelopedData, certId, certPin);
	}

	public long flowDecrypt(InputStream encInput, OutputStream plainOut, String certId, String certPass) throws PNXCryptoException {
		try {
			byte[] plain = decryptWithPrivKey(readAll(encInput), certId, certPass);
			plainOut.write(plain);
			return plain.length;
		} catch (Exception e) {
			// Every failure, whether parsing, key lookup or writing, is wrapped as C0200033 with
			// the cause kept.
			throw new PNXCryptoException("C0200033", e);
		}
	}

	/** the key of an envelope made by inEnvlope: getEnevlopeData() = the symmetric key */
	public Mechanism2Key openEnevlope2Mechan(byte[] envelope, String certId, String certPass) throws PKIException, PNXClientException {
		Opened o = open(envelope, certId, certPass);
		Mechanism2Key m = new Mechanism2Key();
		m.setMech(mechanism(o.alg, o.iv));
		// The symmetric key is returned as raw bytes in the envelope-data field; getjKey stays
		// null, and any content in the envelope is ignored.
		m.setEnevlopeData(o.key);
		return m;
	}

	// ------------------------------------------------------------------ the structure

	private byte[] envelope(byte[] plain, List<X509Cert> certs, SysAlgEnum alg) throws PKIException, PNXCryptoException {
		// Zero-length data is allowed; only null data or an empty recipient list is refused with
		// C0200037.
		if (plain == null || certs.isEmpty()) {
			throw new PNXCryptoException("C0200037", "no content or no recipient");
		}
		// The key length follows keyLength: AES256CBC draws 32 random bytes, DES3_CBC 24 and
		// SM4_CBC 16.
		byte[] key = soft().generateRandom(new Mechanism("Random"), keyLength(alg));
		byte[] iv = ivFor(alg);
		byte[] content = symmetric(true, alg, key, iv, plain);
		return build(certs, key, alg, iv, content);
	}

	private byte[] build(List<X509Cert> certs, byte[] key, SysAlgEnum alg, byte[] iv, byte[] content) throws PKIException, PNXCryptoException {
		boolean gm = false;
		ASN1EncodableVector recipients = new ASN1EncodableVector();
		for (X509Cert cert : certs) {
			JKey pub = cert.getPublicKey();
			boolean sm2 = pub.getKeyType().startsWith("SM2");
			// A single SM2 recipient switches the whole envelope to the GM identifiers, even when
			// the other recipients are RSA.
			gm |= sm2;
			// The key is wrapped on the soft session with public keys only: SM2_RAW for SM2
			// certificates, RSA with PKCS#1 padding otherwise.
			byte[] encKey = soft().encrypt(new Mechanism(sm2 ? "SM2_RAW" : "RSA/ECB/PKCS1PADDING"), pub, key);
			// The recipient is identified by issuer and serial number, which open compares with
			// the key-store certificate.
			IssuerAndSerialNumber ias = new IssuerAndSerialNumber(Certificate.getInstance(cert.getEncoded()));
			recipients.add(new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(ias),
					new AlgorithmIdentifier(sm2 ? SM2_ENC : RSA_ENC), new DEROctetString(encKey))));
		}
		// CBC modes carry their IV as an OCTET STRING parameter. ECB modes have no parameters,
		// which open reads back as a null IV.
		AlgorithmIdentifier contentAlg = iv == null ? new AlgorithmIdentifier(oid(alg)) : new AlgorithmIdentifier(oid(alg), new DEROctetString(iv));
		EncryptedContentInfo eci = new EncryptedContentInfo(gm ? GM_DATA : PKCS7_DATA, contentAlg,
				content == null ? null : new DEROctetString(content));
		EnvelopedData ed = new EnvelopedData(null, new DERSet(recipients), eci, (org.bouncycastle.asn1.ASN1Set) null);
		try {
			return new ContentInfo(gm ? GM_ENVELOPED : PKCS7_ENVELOPED, ed).getEncoded("DER");
		} catch (IOException e) {
			throw new PNXCryptoException("C0200032", e);
		}
	}

	/**
	 * Holds what open recovers: the content algorithm, the decrypted symmetric key, the IV (null
	 * for ECB) and the encrypted content (null when absent).
	 */
	private static final class Opened {
		SysAlgEnum alg;
		byte[] key;
		byte[] iv;
		byte[] content;
	}

	/** finds the recipient entry of cerId's certificate and decrypts the key with its private key */
	private Opened open(byte[] der, String cerId, String cerPass) throws PKIException, PNXClientException {
		EnvelopedData ed;
		try {
			ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(der));
			ed = EnvelopedData.getInstance(ci.getContent());
		} catch (Exception e) {
			// Any parse failure, including bytes that are not DER, is reported as PKIException
			// 8121.
			throw new PKIException("8121", "not an enveloped data", e);
		}
		KeyEntry entry = cryptoHandler.getKeyEntry(cerId, cerPass);
		if (entry == null || entry.getKey() == null) {
			// A missing entry, or one without a private key, for cerId and cerPass throws
			// C0100125.
			throw new PNXClientException("C0100125", "no private key " + cerId);
		}
		IssuerAndSerialNumber mine = new IssuerAndSerialNumber(Certificate.getInstance(entry.getCert().getEncoded()));
		// The key type of the key-store certificate, not anything in the envelope, decides between
		// SM2_RAW and RSA for unwrapping.
		boolean sm2 = entry.getCert().getPublicKey().getKeyType().startsWith("SM2");
		byte[] encKey = null;
		for (int i = 0; i < ed.getRecipientInfos().size(); i++) {
			KeyTransRecipientInfo ktri = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(ed.getRecipientInfos().getObjectAt(i)).getInfo());
			// Every recipient entry is compared; if several match, the key of the last one is
			// used.
			if (mine.equals(IssuerAndSerialNumber.getInstance(ktri.getRecipientIdentifier().getId()))) {
				encKey = ktri.getEncryptedKey().getOctets();
			}
		}
		if (encKey == null) {
			throw new PKIException("8121", "the envelope is not for " + cerId);
		}
		// Unlike sealing, unwrapping uses the handler's session, which holds the private key.
		Session session = cryptoHandler.getSession();
		Opened o = new Opened();
		o.key = session.decrypt(new Mechanism(sm2 ? "SM2_RAW" : "RSA/ECB/PKCS1PADDING"), entry.getKey(), encKey);
		EncryptedContentInfo eci = ed.getEncryptedContentInfo();
		// An identifier with no SysAlgEnum counterpart throws PKIException 8121.
		o.alg = alg(eci.getContentEncryptionAlgorithm().getAlgorithm());
		if (eci.getContentEncryptionAlgorithm().getParameters() != null) {
			o.iv = ASN1OctetString.getInstance(eci.getContentEncryptionAlgorithm().getParameters()).getOctets();
		}
		o.content = eci.getEncryptedContent() == null ? null : eci.getEncryptedContent().getOctets();
		return o;
	}

	// ------------------------------------------------------------------ algorithms

	private X509Cert recipientCert(String alias) throws PKIException, PNXClientException {
		KeyEntry enc = cryptoHandler.getPublicEncKeyEntry(alias);
		if (enc == null || enc.getCert() == null) {
			enc = cryptoHandler.getPublicKeyEntry(alias);
		}
		if (enc == null || enc.getCert() == null) {
			throw new PNXClientException("C0100125", "no certificate " + alias);
		}
		return enc.getCert();
	}

	private Session soft() throws PKIException {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		return JCrypto.getInstance().openSession("JSOFT_LIB");
	}

	private byte[] symmetric(boolean enc, SysAlgEnum alg, byte[] key, byte[] iv, byte[] data) throws PKIException {
		Mechanism mech = mechanism(alg, iv);
		// The raw key bytes are typed by keyType: SM4 for the SM4 modes, AES for every AES size,
		// DESede for the rest.
		JKey jkey = new JKey(keyType(alg), key);
		return enc ? soft().encrypt(mech, jkey, data) : soft().decrypt(mech, jkey, data);
	}

	private static Mechanism mechanism(SysAlgEnum alg, byte[] iv) {
		String name;
		switch (alg) {
			case SM4_ECB: name = "SM4_ECB"; break;
			case SM4_CBC: name = "SM4_CBC"; break;
			case AES128ECB: case AES192ECB: case AES256ECB: name = "AES/ECB/PKCS7Padding"; break;
			case AES128CBC: case AES192CBC: case AES256CBC: name = "AES/CBC/PKCS7Padding"; break;
			case DES3_ECB: name = "DESede/ECB/PKCS7Padding"; break;
			// DES3_CBC, and any constant not listed above, fall to DESede CBC.
			default: name = "DESede/CBC/PKCS7Padding"; break;
		}
		Mechanism m = new Mechanism(name);
		if (iv != null) {
			CBCParam p = new CBCParam();
			p.setIv(iv);
			m.setParam(p);
		}
		return m;
	}

	private static String keyType(SysAlgEnum alg) {
		if (alg == SysAlgEnum.SM4_ECB || alg == SysAlgEnum.SM4_CBC) {
			return "SM4";
		}
		// Only SM4 is checked by constant; the others are split on whether the constant name
		// starts with "AES".
		return alg.name().startsWith("AES") ? "AES" : "DESede";
	}

	private static int keyLength(SysAlgEnum alg) {
		switch (alg) {
			case AES192ECB: case AES192CBC: case DES3_ECB: case DES3_CBC: return 24;
			case AES256ECB: case AES256CBC: return 32;
			default: return 16;
		}
	}

	private static byte[] ivFor(SysAlgEnum alg) {
		int n;
		switch (alg) {
			case SM4_CBC: case AES128CBC: case AES192CBC: case AES256CBC: n = 16; break;
			// The IV is one cipher block: 8 bytes for 3DES, and 16 bytes for SM4 and AES.
			case DES3_CBC: n = 8; break;
			default: return null;
		}
		byte[] iv = new byte[n];
		new SecureRandom().nextBytes(iv);
		return iv;
	}

	private static ASN1ObjectIdentifier oid(SysAlgEnum alg) {
		switch (alg) {
			case SM4_ECB: return SM4_ECB;
			case SM4_CBC: return SM4_CBC;
			case AES128ECB: return AES128_ECB;
			case AES192ECB: return AES192_ECB;
			case AES256ECB: return AES256_ECB;
			case AES128CBC: return AES128_CBC;
			case AES192CBC: return AES192_CBC;
			case AES256CBC: return AES256_CBC;
			case DES3_ECB: return DES3_ECB;
			// Any constant not listed maps to the 3DES CBC identifier.
			default: return DES3_CBC;
		}
	}

	private static SysAlgEnum alg(ASN1ObjectIdentifier oid) throws PKIException {
		for (SysAlgEnum a : SysAlgEnum.values()) {
			// Scans the constants in declaration order and returns the first whose identifier
			// matches.
			if (oid(a).equals(oid)) {
				return a;
			}
		}
		throw new PKIException("8121", "unknown content algorithm " + oid);
	}

	/** a SysAlgEnum by name ("SM4_CBC") or algorithm ("AES-128-CBC"); SM4_CBC when empty */
	private static SysAlgEnum alg(String name) throws PNXCryptoException {
		if (name == null || name.isEmpty()) {
			return SysAlgEnum.SM4_CBC;
		}
		for (SysAlgEnum a : SysAlgEnum.values()) {
			// Matching ignores case and accepts either the constant name or its getAlg value, so
			// "sm4_cbc" matches SM4_CBC.
			if (a.name().equalsIgnoreCase(name) || a.getAlg().equalsIgnoreCase(name)) {
				return a;
			}
		}
		throw new PNXCryptoException("C0200027", "unsupported algorithm " + name);
	}

	/** the envelope algorithm names of encryptByCert: "SM4" / "AES" / "3DES" map to their CBC forms */
	private static String encryptAlg(String name) {
		if ("SM4".equalsIgnoreCase(name)) {
			return "SM4_CBC";
		} else if ("AES".equalsIgnoreCase(name)) {
			return "AES128CBC";
		} else if ("3DES".equalsIgnoreCase(name) || "DESede".equalsIgnoreCase(name)) {
			return "DES3_CBC";
		}
		// Any other name, including null, is returned unchanged for alg(String) to resolve.
		return name;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Reads to the end of the stream without closing it; closing is left to the caller.
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		MLog.d(TAG, "read " + bos.size() + " bytes");
		return bos.toByteArray();
	}
}
