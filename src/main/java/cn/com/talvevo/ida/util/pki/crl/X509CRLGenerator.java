/*
 * Builds and signs a version-2 X.509 certificate revocation list. Setters and the addRevokeCert
 * overloads feed revoked serials, issuer, update times, signature algorithm and extensions into
 * one V2TBSCertListGenerator held by the instance. generateCRL checks that issuer, this-update
 * time and algorithm are set, signs the DER bytes of the to-be-signed list through the given
 * Session, and wraps list, algorithm and signature in a DER sequence. setSignatureAlg must run
 * before generateCRL, and SetDnRules before setIssuer(String) if its rules are to apply.
 */
package cn.com.talvevo.ida.util.pki.crl;

import cn.com.talvevo.ida.util.pki.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.TBSCertList;
import cn.com.talvevo.ida.util.pki.asn1.x509.Time;
import cn.com.talvevo.ida.util.pki.asn1.x509.V2TBSCertListGenerator;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extension;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cipher.JHandle;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.extension.Extension;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * @desc PKI X.509证书撤消列表生成器
 */
public class X509CRLGenerator {
	/**
	 * 未指定理由
	 */
	public static final int UNSPECIFIED = 0;

	/**
	 * 密钥泄露
	 */
	public static final int KEY_COMPROMISE = 1;

	/**
	 * CA密钥泄露
	 */
	public static final int CA_COMPROMISE = 2;

	/**
	 * 从属关系变更
	 */
	public static final int AFFILIATION_CHANGED = 3;

	/**
	 * 正在被替换的
	 */
	public static final int SUPERSEDED = 4;

	/**
	 * 停止操作
	 */
	public static final int CESSATION_OF_OPERATION = 5;

	/**
	 * 证书留置
	 */
	public static final int CERTIFICATE_HOLD = 6;

	/**
	 * 从CRL列表中移除
	 */
	public static final int REMOVE_FROM_CRL = 8;

	/**
	 * 特权被撤回
	 */
	public static final int PRIVILEGE_WITHDRAWN = 9;

	/**
	 * AA密钥泄露
	 */
	public static final int AA_COMPROMISE = 10;

	/**
	 * Set only by setSignatureAlg and used by generateSignature to sign; stays null until then.
	 */
	private Mechanism mechanism = null;

	private V2TBSCertListGenerator tbsCRLGen = null;

	/**
	 * The same identifier goes into the to-be-signed list and into the outer CRL sequence;
	 * generateCRL refuses to run while it is null.
	 */
	private AlgorithmIdentifier sigAlg = null;

	private TBSCertList tbsCRL = null;

	private DERBitString signature = null;

	/**
	 * Kept only so generateCRL can reject a missing or empty issuer; the DN itself lives in
	 * tbsCRLGen.
	 */
	private String issuerName = null;

	/**
	 * Kept only so generateCRL can reject a missing this-update time.
	 */
	private Date thisUpdate = null;

	/**
	 * Keyed by extension OID, so adding a second extension with the same OID replaces the first.
	 */
	private Hashtable extensionSet = null;

	/**
	 * Applied by setIssuer(String) only; it stays null unless SetDnRules is called.
	 */
	private HashMap dnrules = null;

	/**
	 * 构造CRL生成器
	 */
	public X509CRLGenerator() {

		tbsCRLGen = new V2TBSCertListGenerator();
		extensionSet = new Hashtable();
	}

	/**
	 * 添加需要撤消的证书
	 *
	 * @param userCertSN 撤消证书的序列号码
	 * @param revokeDate 撤消日期
	 */
	public void addRevokeCert(String userCertSN, Date revokeDate) {
		// The serial is read as hexadecimal, so "1A" becomes 26; non-hex text throws
		// NumberFormatException before anything is added. Entries added this way carry the
		// UNSPECIFIED reason.
		BigInteger userCertSNBigInteger = new BigInteger(userCertSN, 16);
		tbsCRLGen.addCRLEntry(new DERInteger(userCertSNBigInteger), new Time(revokeDate), UNSPECIFIED);
	}

	/**
	 * 添加需要撤消的证书
	 *
	 * @param userCertSN 撤消证书的序列号码
	 * @param revokeDate 撤消日期
	 * @param reason     撤消证书的原因
	 *                   <p>
	 *                   <li>X509CRLGenerator.KEY_COMPROMISE 私钥泄露</li>
	 *                   <li>X509CRLGenerator.CA_COMPROMISE 根证书私钥泄露</li>
	 *                   <li>X509CRLGenerator.AFFILIATION_CHANGED 从属关系改变</li>
	 *                   <li>X509CRLGenerator.SUPERSEDED 被替代</li>
	 *                   <li>X509CRLGenerator.UNSPECIFIED 未指定原因</li>
	 */
	public void addRevokeCert(String userCertSN, Date revokeDate, int reason) {
		BigInteger userCertSNBigInteger = new BigInteger(userCertSN, 16);
		tbsCRLGen.addCRLEntry(new DERInteger(userCertSNBigInteger), new Time(revokeDate), reason);
	}

	/**
	 * Add revoke cert.
	 *
	 * @param userCertSN the user cert sn
	 * @param revokeDate the revoke date
	 */
	public void addRevokeCert(BigInteger userCertSN, Date revokeDate) {
		// The BigInteger form takes the serial as is, with no hex parsing.
		tbsCRLGen.addCRLEntry(new DERInteger(userCertSN), new Time(revokeDate), UNSPECIFIED);
	}


	/**
	 * Add revoke cert.
	 *
	 * @param userCertSN the user cert sn
	 * @param revokeDate the revoke date
	 * @param reason     the reason
	 */
	public void addRevokeCert(BigInteger userCertSN, Date revokeDate, int reason) {
		tbsCRLGen.addCRLEntry(new DERInteger(userCertSN), new Time(revokeDate), reason);
	}

	/**
	 * 设置发证者DN信息
	 *
	 * @param issuer 发证者DN信息
	 */
	public void setIssuer(String issuer) {
		issuerName = issuer;
		X509Name tempDN = new X509Name(issuer);
		// Rules take effect only if SetDnRules was called before this method; setting them later
		// does not change an issuer already set.
		if (this.dnrules != null) {
			tempDN.setRules(dnrules);
		}
		tbsCRLGen.setIssuer(tempDN);
	}

	/**
	 * 设置发证者DN信息
	 *
	 * @param x509Name 发证者DN信息
	 */
	public void setIssuer(X509Name x509Name) {
		// Rules from SetDnRules are not applied to a ready X509Name.
		this.issuerName = x509Name.toString();
		tbsCRLGen.setIssuer(x509Name);
	}

	/**
	 * 设置本次更新时间
	 *
	 * @param date 本次更新时间
	 */
	public void setThisUpdate(Date date) {
		thisUpdate = date;
		tbsCRLGen.setThisUpdate(new Time(date));
	}

	/**
	 * 设置下次更新时间
	 *
	 * @param date 下次更新时间
	 */
	public void setNextUpdate(Date date) {
		// Optional: generateCRL does not require a next-update time.
		tbsCRLGen.setNextUpdate(new Time(date));
	}

	/**
	 * 设置签名算法，例如：SHA1withRSA...等
	 *
	 * @param sigAlg 签名算法标识
	 * @throws PKIException the pki exception
	 */
	public void setSignatureAlg(String sigAlg) throws PKIException {
		if (sigAlg == null)
			throw new PKIException("8154", "The signature algorithm can not be empty");
		// The same algorithm name drives both the signing mechanism and the identifier written
		// into the CRL, so the two always match.
		this.mechanism = new Mechanism(sigAlg);
		if (!mechanism.isSignabled())
			throw new PKIException("8150", "Unsupported signature algorithm: " + sigAlg);
		this.sigAlg = PKIConstant.getSignAlgorithmIdentifier(sigAlg);
		tbsCRLGen.setSignature(this.sigAlg);

	}

	/**
	 * 设置扩展
	 *
	 * @param extensions 扩展组
	 * @throws PKIException the pki exception
	 */
	public void setExtension(Vector extensions) throws PKIException {
		// Each element must be an Extension or the cast fails; if one fails to encode, the ones
		// before it stay stored in extensionSet.
		int len = extensions.size();
		for (int i = 0; i < len; i++) {
			Extension extension = (Extension) extensions.get(i);

			DERObjectIdentifier derOid = new DERObjectIdentifier(extension.getOID());
			extension.getCritical();
			byte[] data = null;
			try {
				data = extension.encode();
			} catch (PKIException exce) {
				throw new PKIException("8160", "extended domain encoding error", exce);
			}
			DEROctetString octet = new DEROctetString(data);
			extensionSet.put(derOid, new X509Extension(extension.getCritical(), octet));
		}
	}

	/**
	 * 增加扩展
	 *
	 * @param extension 扩展项
	 * @throws PKIException the pki exception
	 */
	public void addExtension(Extension extension) throws PKIException {
		DERObjectIdentifier derOid = new DERObjectIdentifier(extension.getOID());
		extension.getCritical();
		byte[] data = null;
		try {
			data = extension.encode();
		} catch (PKIException exce) {
			throw new PKIException("8160", "extended domain encoding error", exce);
		}
		DEROctetString octet = new DEROctetString(data);
		extensionSet.put(derOid, new X509Extension(extension.getCritical(), octet));
	}

	/**
	 * 生成证书撤消列表CRL
	 *
	 * @param key     签名私钥
	 * @param Session 签名密码杄
	 * @return CRL的DER编码 bytes
	 * @throws PKIException the pki exception
	 */
	public byte[] generateCRL(JKey key, Session Session) throws PKIException {
		// Both null and "" count as missing.
		if (issuerName == null || issuerName.equals(""))
			throw new PKIException("8153", "The issuer can not be empty");
		if (thisUpdate == null)
			throw new PKIException("8163", "CRL This update time can not be empty");
		if (sigAlg == null)
			throw new PKIException("8154", "The signature algorithm can not be empty");
		/* 生成证书签名 */
		generateSignature(key, Session);
		/* 获取证书撤消列表 */
		return constructCRL();
	}

	/**
	 * 生成签名
	 *
	 * @param key     签名私钥
	 * @param Session 签名密码杄
	 * @throws PKIException the pki exception
	 */
	private void generateSignature(JKey key, Session Session)
			throws PKIException {
		// Extensions are attached only when at least one was added, so a CRL without any carries
		// no extensions field.
		if (extensionSet.size() > 0) {
			tbsCRLGen.setExtensions(new X509Extensions(extensionSet));
		}
		// The list is built from everything added so far, so all setters and addRevokeCert calls
		// must come before generateCRL.
		tbsCRL = tbsCRLGen.generateTBSCertList();

		byte[] tbsCRLBytes = null;
		try {
			tbsCRLBytes = Parser.writeDERObj2Bytes(tbsCRL.getDERObject());
		} catch (Exception e) {
			throw new PKIException("8165", "TBS CRL to byte [] array failed", e);
		}

		byte[] signatureBytes;
		try {
			// Streaming is used only for lists over 1024 bytes and only if the session's
			// configuration says it supports it; otherwise one sign call gets the whole buffer.
			if (tbsCRLBytes.length > 1024 && Session.getCfgTag() != null && Session.getCfgTag().isSupportStream()) {
				JHandle handle = Session.SignInit(mechanism, key);
				ByteArrayInputStream inputStream = new ByteArrayInputStream(tbsCRLBytes);
				// Full 1024-byte chunks are sent while more than 1024 bytes remain, then the rest
				// in one final update: 2500 bytes go as 1024, 1024 and 452, and exactly 2048 bytes
				// as 1024 and 1024.
				while (inputStream.available() > 1024) {
					byte[] buf = new byte[1024];
					inputStream.read(buf);
					Session.SignUpdate(handle, buf);
				}
				byte[] buf = new byte[inputStream.available()];
				inputStream.read(buf);
				Session.SignUpdate(handle, buf);
				signatureBytes = Session.SignFinal(handle);
			} else {
				signatureBytes = Session.sign(mechanism, key, tbsCRLBytes);
			}
		} catch (Exception e) {
			throw new PKIException("5", "signature operation failed", e);
		}

		// The raw signature becomes the BIT STRING signature value of the CRL.
		signature = new DERBitString(signatureBytes);

	}

	/**
	 * Construct crl byte [ ].
	 *
	 * @return the byte [ ]
	 * @throws PKIException the pki exception
	 */
	private byte[] constructCRL() throws PKIException {
		// The order of tbsCertList, signature algorithm, then signature value is the
		// CertificateList layout X509CRL reads back.
		ASN1EncodableVector crl = new ASN1EncodableVector();
		crl.add(tbsCRL);
		crl.add(sigAlg);
		crl.add(signature);
		DERSequence certList = new DERSequence(crl);
		try {
			return Parser.writeDERObj2Bytes(certList.getDERObject());
		} catch (Exception e) {
			throw new PKIException("8164", "CRL turn byte [] failed", e);
		}
	}


	/**
	 * 配置证书和证书申请等DN排序规则和判断规则
	 *
	 * @param rules 排序规则和判断规则
	 */
	public void SetDnRules(Map rules) {
		// The map is cast to HashMap, so any other Map type throws ClassCastException here.
		this.dnrules = (HashMap) rules;
	}


}
