package cn.com.talvevo.ida.util.pki.crl;

import cn.com.talvevo.ida.util.pki.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.x509.CertificateList;
import cn.com.talvevo.ida.util.pki.asn1.x509.TBSCertList;
import cn.com.talvevo.ida.util.pki.asn1.x509.Time;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * @desc PKI X.509证书撤消列表(CRL)接口
 */
public class X509CRL {

	private CertificateList certList = null;

	/**
	 * May be null. Every isRevoke overload then returns false.
	 */
	private TBSCertList.CRLEntry[] crlEntries = null;

	/**
	 * 将ASN.1证书撤消列表转换为证书对象
	 *
	 * @param certList ASN.1表示的证书撤消列表
	 */
	public X509CRL(CertificateList certList) {
		this.certList = certList;
		this.crlEntries = certList.getTBSCertList().getRevokedCertificates();
	}

	/**
	 * 通过文件流的方式构造证书撤消列表CRL
	 *
	 * @param inputStream CRL文件输入流
	 * @throws PKIException the pki exception
	 */
	public X509CRL(InputStream inputStream) throws PKIException {
		byte[] crlBys = null;
		try {
			// The loop keeps reading until the stream ends.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] tmpBuf = new byte[4096];
			int len;
			while ((len = inputStream.read(tmpBuf)) != -1) {
				bout.write(tmpBuf, 0, len);
			}
			crlBys = bout.toByteArray();
			// The caller's stream is closed here only on success. After an IOException it is left
			// open.
			inputStream.close();

		} catch (IOException e) {
			throw new PKIException("8167", "Initialization of CRL failed when parsing CRL", e);
		}
		initCRL(crlBys);
	}

	/**
	 * 通过DER编码或BASE64编码构造证书撤消列表CRL
	 *
	 * @param encodeData DER编码或BASE64编码
	 * @throws PKIException the pki exception
	 */
	public X509CRL(byte[] encodeData) throws PKIException {
		initCRL(encodeData);
	}

	/**
	 * 通过DER编码或BASE64编码构造证书撤消列表CRL
	 *
	 * @param encodeData DER编码或BASE64编码
	 * @throws PKIException the pki exception
	 */
	private void initCRL(byte[] encodeData) throws PKIException {
		try {

			// PEM armour is removed first and Base64 text decoded next, so DER, Base64 and PEM
			// input all reach the ASN.1 parser as DER.
			byte[] decode = Parser.decodePem(encodeData);
			if (Parser.isBase64Encode(decode)) {
				decode = Base64.decode(decode);
			}
			InputStream in = new ByteArrayInputStream(decode);
			// A top-level object that is not a SEQUENCE raises ClassCastException, which is
			// reported as 8167.
			ASN1Sequence certListSeq = (ASN1Sequence) new ASN1InputStream(in).readObject();
			this.certList = new CertificateList(certListSeq);
			this.crlEntries = certList.getTBSCertList().getRevokedCertificates();
		} catch (Exception e) {
			throw new PKIException("8167", "Initialization of CRL failed when parsing CRL", e);
		} catch (Throwable e) {
			throw new PKIException("8167", "Initialization of CRL failed when parsing CRL", e);
		}
	}

	/**
	 * Gets certificate list.
	 *
	 * @return the certificate list
	 */
	public CertificateList getCertificateList() {
		return certList;
	}

	/**
	 * 获取CRL的DER编码字节流
	 *
	 * @return DER 编码 encoded
	 * @throws PKIException the pki exception
	 */
	public byte[] getEncoded() throws PKIException {
		try {
			return Parser.writeDERObj2Bytes(certList);
		} catch (Exception e) {
			throw new PKIException("8168", "Failed to get CRL encoding", e);
		}
	}

	/**
	 * 获取版本号
	 *
	 * @return the version
	 */
	public int getVersion() {
		return certList.getVersion();
	}

	/**
	 * 获取CRL发证者DN信息
	 *
	 * @return the issuer
	 */
	public String getIssuer() {
		return certList.getIssuer().toString().trim();
	}

	/**
	 * 获取CRL发证者DN信息
	 *
	 * @return the x 509 name issuer
	 */
	public X509Name getX509NameIssuer() {

		return certList.getIssuer();
	}

	/**
	 * 获取签名算法名称
	 *
	 * @return the sig alg name
	 */
	public String getSignatureAlgName() {
		// Falls back to the dotted OID when no mechanism is known for it.
		Mechanism mechanism = PKIConstant.getMechanismByDERObjectIdentifier(certList.getSignatureAlgorithm());
		if (mechanism == null) {
			return getSignatureAlgOID();
		} else {
			return mechanism.getMechanismType();
		}
	}

	/**
	 * 获取签名算法OID
	 *
	 * @return the sig alg oid
	 */
	public String getSignatureAlgOID() {
		return certList.getSignatureAlgorithm().getObjectId().getId();
	}

	/**
	 * 获取 本地更新时间
	 *
	 * @return the this update
	 */
	public java.util.Date getThisUpdate() {
		return certList.getThisUpdate().getDate();
	}

	/**
	 * 获取 下次更新时间
	 *
	 * @return the next update
	 */
	public java.util.Date getNextUpdate() {
		// nextUpdate is optional in a CRL. This returns null when it is absent.
		Time time = certList.getNextUpdate();
		if (time == null)
			return null;
		else
			return time.getDate();
	}

	/**
	 * 获取CRL证书签名值
	 *
	 * @return the signature
	 */
	public byte[] getSignature() {
		return this.certList.getSignature().getBytes();
	}

	/**
	 * 获取CRL证书TBS结构的DER编码
	 *
	 * @return tbsCertList bytes
	 * @throws PKIException the pki exception
	 */
	public byte[] getTBSCertList() throws PKIException {
		try {
			// Signature verification runs over these re-encoded DER bytes.
			return Parser.writeDERObj2Bytes(certList.getTBSCertList().getDERObject());
		} catch (Exception e) {
			throw new PKIException("8165", "TBS CRL to byte [] array failed", e);
		}
	}

	/**
	 * 判断证书是否被撤消的
	 *
	 * @param certSN 十六进制证书序列号
	 * @return true 或 false boolean
	 */
	public boolean isRevoke(String certSN) {
		if (crlEntries == null)
			return false;
		// certSN is read as hex, so "1F" matches serial 31. Non-hex text throws
		// NumberFormatException. The lookup is a linear scan.
		BigInteger userCertSN = new BigInteger(certSN, 16);
		for (int i = 0; i < crlEntries.length; i++)
			if (userCertSN.equals(crlEntries[i].getUserCertificate().getValue()))
				return true;

		return false;
	}

	/**
	 * 判断证书是否被撤消的
	 *
	 * @param certSN 证书序列号
	 * @return true 或 false boolean
	 */
	public boolean isRevoke(BigInteger certSN) {
		if (crlEntries == null)
			return false;
		for (int i = 0; i < crlEntries.length; i++)
			if (certSN.equals(crlEntries[i].getUserCertificate().getValue()))
				return true;

		return false;
	}

	/**
	 * 判断证书是否被撤消的
	 *
	 * @param userCert the user cert
	 * @return the boolean
	 */
	public boolean isRevoke(X509Cert userCert) {
		if (crlEntries == null)
			return false;
		BigInteger userCertSN = userCert.getSerialNumber();
		for (int i = 0; i < crlEntries.length; i++)
			if (userCertSN.equals(crlEntries[i].getUserCertificate().getValue()))
				return true;

		return false;
	}

	/**
	 * 验证签名
	 *
	 * @param key     公钥
	 * @param Session 密码杄
	 * @return 是否正确 boolean
	 * @throws PKIException the pki exception
	 */
	public boolean verify(JKey key, Session Session) throws PKIException {
		Mechanism jmech = null;
		// Only the OIDs listed here are accepted. Any other is rejected with 8150, even one that
		// PKIConstant can name.
		DERObjectIdentifier identifier = certList.getSignatureAlgorithm().getObjectId();
		if (identifier.equals(PKCSObjectIdentifiers.md2WithRSAEncryption)){
			jmech = new Mechanism("MD2withRSAEncryption");
		} else if (identifier.equals(PKCSObjectIdentifiers.md5WithRSAEncryption)) {
			jmech = new Mechanism("MD5withRSAEncryption");
		} else if (identifier.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)
				|| identifier.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption_v1)) {
			jmech = new Mechanism("SHA1withRSAEncryption");
		} else if (identifier.equals(PKCSObjectIdentifiers.sha1WithECEncryption)) {
			jmech = new Mechanism("SHA1withECDSA");
		} else if (identifier.equals(PKCSObjectIdentifiers.sha1WithDSA)) {
			jmech = new Mechanism("SHA1withDSA");
		} else if (identifier.equals(PKCSObjectIdentifiers.sm2_with_sm3)) {
			jmech = new Mechanism("SM3withSM2Encryption");
		} else if (identifier.equals(PKCSObjectIdentifiers.sha224WithRSAEncryption)) {
			jmech = new Mechanism("SHA224withRSAEncryption");
		} else if (identifier.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
			jmech = new Mechanism("SHA256withRSAEncryption");
		} else if (identifier.equals(PKCSObjectIdentifiers.sha384WithRSAEncryption)) {
			jmech = new Mechanism("SHA384withRSAEncryption");
		} else if (identifier.equals(PKCSObjectIdentifiers.sha512WithRSAEncryption)) {
			jmech = new Mechanism("SHA512withRSAEncryption");
		} else {
			throw new PKIException("8150", "Unsupported signature algorithm:" + identifier.getId());
		}

		byte[] tbsCertList = getTBSCertList();
		try {
			// Checks the stored signature against the TBS bytes with the given public key.
			return Session.verifySign(jmech, key, tbsCertList, getSignature());
		} catch (Exception e) {
			throw new PKIException("6", "Verify signature failed operation", e);
		}
	}
}
