/*
 * Produces and checks PKCS#7 signatures, in a standard form and in a MOF form, using keys looked
 * up by alias and sessions taken from a pluggable ICryptoHandler. Callers must call setHandler
 * first, since each sign and verify method calls the handler for a session or a key. They may also
 * set certPwd, signType and digestAlg, which the signing paths read at call time. Signing resolves
 * a KeyEntry, maps digestAlg through convertAlg and passes both to the library. Verification loads
 * the signed data, reconciles embedded and supplied plaintext in handlePlainData, and on success
 * stores the signer's CertEntry and the verified plaintext for getCertEntry and getPlainDta.
 */
package cn.com.talvevo.mctk.crypto.manager;

import android.text.TextUtils;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.cipher.param.p7signInfo;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.MOFPKCS7;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.crypto.constant.CryptoConfigConstant;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.HardHandler;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.InputStream;
import java.util.List;

/**
 * The context and bind values passed to the CertFileUtil loaders are not declared here and come
 * from BaseManager.
 */
public class PKCS7SignerManager extends BaseManager {

	private static final long serialVersionUID = 7164750916287275326L;
	/**
	 * Written only by verifyP7Signatures after a signature checks out: the caller's plaintext when
	 * one was given, otherwise the content embedded in the signed data.
	 */
	private byte[] vplaindata = null;// 验签的原文
	/**
	 * Replaced on each successful signature check and never cleared on failure, so after a failed
	 * verify it still describes an earlier signer.
	 */
	private CertEntry certEntry = null;
	private ICryptoHandler cryptoHandler = null;
	/**
	 * When null or empty, the three sign overloads overwrite it with a fixed default that stays on
	 * the instance for later calls; mofsign rejects it instead.
	 */
	public String certPwd; // 证书密码
	/**
	 * signResult compares this case-insensitively with ATTACH; any other non-null value, DETACH
	 * included, produces a signature without embedded content.
	 */
	public String signType; // 签名类型ATTACH/DETACH
	/**
	 * convertAlg accepts SHA1, SHA256, MD5 or SM3 in any case, after the callers trim spaces; any
	 * other value fails signing with C0200017.
	 */
	public String digestAlg; // 摘要算法

	/**
	 * The defaults give an attached signature using the SHA256withRSAEncryption mechanism.
	 */
	public PKCS7SignerManager() {
		this.signType = "ATTACH";
		this.digestAlg = "SHA256";
	}

	/**
	 * Nothing is checked here; an unknown digestAlg only surfaces when a sign call reaches
	 * convertAlg.
	 */
	public PKCS7SignerManager(String signType, String digestAlg) {
		this.signType = signType;
		this.digestAlg = digestAlg;
	}

	public void setHandler(ICryptoHandler cryptoHandler) {
		this.cryptoHandler = cryptoHandler;
	}
	/**
	 * Signs with whichever key the handler lists first, so when several keys exist the result
	 * follows the handler's ordering.
	 */
	public byte[] sign(byte[] plainData) throws PNXCryptoException {
		KeyEntry keyEntry = null;
		if (plainData == null) {
			throw new PNXCryptoException("C0200013");
		}
		// The default password is written back to the field, not just to a local variable, so it
		// also applies to later calls.
		if (certPwd == null || certPwd.equals("")) {
			certPwd = "jitbks";
		}
		try {
			List<KeyEntry> keyEntryList = cryptoHandler.getKeyEntryList();
			if (keyEntryList.isEmpty()) {
				throw new PNXCryptoException("C0200004");
			}
			KeyEntry entry = keyEntryList.get(0);
			String ailas = entry.getAilas();
			keyEntry = cryptoHandler.getKeyEntry(ailas, certPwd);
		} catch (PNXClientException e) {
			MLog.e("sign", "PNXClientException", e);
			throw new PNXCryptoException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("sign", "Exception", e);
			throw new PNXCryptoException("C0200004");
		}
		return signResult(keyEntry, plainData, cryptoHandler);

	}

	/**
	 * Looks for the key in a fixed order: a .p12 file built from the alias, then SM2 split files
	 * for that alias, then the handler. The first source found wins, so a .p12 file shadows a
	 * handler key of the same alias.
	 */
	public byte[] sign(byte[] plainData, String ailas)
			throws PNXCryptoException {
		KeyEntry keyEntry = null;
		if (plainData == null) {
			throw new PNXCryptoException("C0200013");
		}
		if (certPwd == null || certPwd.equals("")) {
			certPwd = "jitbks";
		}
		try {

			String p12Path = CertFileUtil
					.buildFilePathByChdir(ailas, ".p12");
			if (CertFileUtil.isFileExist(p12Path)) {
				keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, p12Path, context,
						bind);
			} else if (CertFileUtil.isSm2SplitFileExists(ailas)) {
				keyEntry = CertFileUtil.loadSM2SplitFile(ailas, certPwd, context,
						bind);
			} else {
				keyEntry = cryptoHandler.getKeyEntry(ailas, certPwd);
			}

		} catch (PNXClientException e) {
			MLog.e("sign", "PNXClientException", e);
			throw new PNXCryptoException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("sign", "Exception", e);
			throw new PNXCryptoException("C0200019");
		}
		return signResult(keyEntry, plainData, cryptoHandler);
	}

	/**
	 * Uses the same three-way key lookup as the alias overload and passes both flags unchanged to
	 * the library's multi-signer genP7_Sign.
	 */
	public byte[] sign(byte[] plainData, String ailas, boolean isMultisignInit,
			boolean isLastSignature) throws PNXCryptoException {
		KeyEntry keyEntry = null;
		if (plainData == null) {
			throw new PNXCryptoException("C0200013");
		}
		if (certPwd == null || certPwd.equals("")) {
			certPwd = "jitbks";
		}
		try {

			String p12Path = CertFileUtil
					.buildFilePathByChdir(ailas, ".p12");
			if (CertFileUtil.isFileExist(p12Path)) {
				keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, p12Path, context,
						bind);
			} else if (CertFileUtil.isSm2SplitFileExists(ailas)) {
				keyEntry = CertFileUtil.loadSM2SplitFile(ailas, certPwd, context,
						bind);
			} else {
				keyEntry = cryptoHandler.getKeyEntry(ailas, certPwd);
			}

		} catch (PNXClientException e) {
			MLog.e("sign", "PNXClientException", e);
			throw new PNXCryptoException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("sign", "Exception", e);
			throw new PNXCryptoException("C0200019");
		}
		return signResult(keyEntry, plainData, cryptoHandler, isMultisignInit,
				isLastSignature);
	}

	/*************************mofsigndata************************************/
	public byte[] mofsign(byte[] plainData, byte[] servName, String ailas)
			throws PNXCryptoException {
		// Unlike sign, this requires a password, a digest name and servName up front, and it ends
		// in mofsignResult rather than signResult.
		KeyEntry keyEntry = null;
		if (plainData == null) {
			throw new PNXCryptoException("C0200037","原文为空");
		}
		if (TextUtils.isEmpty(certPwd)) {
			throw new PNXCryptoException("C0200037","请输入密码");
		}
        if (TextUtils.isEmpty(digestAlg)) {
            throw new PNXCryptoException("C0200037","请设置摘要值");
        }
		if (servName == null) {
            throw new PNXCryptoException("C0200037","servName为空");
		}
		try {
			String p12Path = CertFileUtil
					.buildFilePathByChdir(ailas, ".p12");
			if (CertFileUtil.isFileExist(p12Path)) {
				keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, p12Path, context,
						bind);
			} else if (CertFileUtil.isSm2SplitFileExists(ailas)) {
				keyEntry = CertFileUtil.loadSM2SplitFile(ailas, certPwd, context,
						bind);
			} else {
				keyEntry = cryptoHandler.getKeyEntry(ailas, certPwd);
			}
		} catch (PNXClientException e) {
			MLog.e("mofsign", "PNXClientException", e);
			throw new PNXCryptoException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("mofsign", "Exception", e);
			throw new PNXCryptoException("C0200019");
		}
		try {
			// Only a key whose type is exactly RSA is refused. If reading the key type throws
			// PKIException, the exception is only printed and signing goes on.
			if(TextUtils.equals("RSA",keyEntry.getCert().getPublicKey().getKeyType())){
				throw new PNXCryptoException("C0200037","本功能只支持国密证书");
			}
		} catch (PKIException e) {
			e.printStackTrace();
		}
		
		return mofsignResult(keyEntry, plainData, servName);
	}

	/**
	 * Unlike signResult, this ignores signType and never calls setIsSMP7. It always passes the
	 * service name and two true flags to MOFPKCS7.genP7_Sign. digestAlg was already checked for
	 * emptiness by mofsign.
	 */
	private byte[] mofsignResult(KeyEntry keyEntry, byte[] originalData,
			byte[] serviceName) throws PNXCryptoException {
		byte[] signaturedData = null;
		if (keyEntry == null) {
			throw new PNXCryptoException("C0200004");
		}
		Session session = null;
		try {
			session = cryptoHandler.getSession();
		} catch (PKIException e) {
			throw new PNXCryptoException("C0200005");
		}
		X509Cert cert = keyEntry.getCert();

		X509Cert certArr[] = new X509Cert[] { cert };
		P7Param p7Param[] = new P7Param[1];
		p7Param[0] = new P7Param();
		String sigAlg = convertAlg(digestAlg.trim());
		Mechanism mechanism = new Mechanism(sigAlg);
		p7Param[0].SetSignParam(keyEntry.getKey(), mechanism, certArr, null,
				null, null);
		try {
			MOFPKCS7 mofpkcs7 = new MOFPKCS7(session);

			signaturedData = mofpkcs7.genP7_Sign(originalData, serviceName,
					p7Param, true, true);

		} catch (PKIException e) {

			MLog.e("signResult", "PKIException", e);
			throw new PNXCryptoException("C0200006", e);
		}
		return signaturedData;

	}

	/**
	 * Steps run in order: reject a missing key, get a session, validate and map digestAlg,
	 * configure one P7Param with the key, mechanism and a one-element cert chain, then sign
	 * attached or detached according to signType.
	 */
	private byte[] signResult(KeyEntry keyEntry, byte[] plainData,
			ICryptoHandler cryptoHandler) throws PNXCryptoException {
		byte[] signaturedData = null;
		if (keyEntry == null || keyEntry.equals("")) {
			throw new PNXCryptoException("C0200004");
		}
		Session session = null;
		try {
			session = cryptoHandler.getSession();
		} catch (PKIException e) {
			throw new PNXCryptoException("C0200005");
		}
		X509Cert cert = keyEntry.getCert();

		PKCS7 pkcs7 = new PKCS7(session);
		X509Cert certArr[] = new X509Cert[] { cert };
		P7Param p7Param[] = new P7Param[1];
		p7Param[0] = new P7Param();
		// This check comes after the session has been obtained, so an empty digestAlg still costs
		// a session request before it fails with C0200014.
		if (digestAlg == null || digestAlg.equals("")) {
			throw new PNXCryptoException("C0200014");
		}
		String sigAlg = convertAlg(digestAlg.trim());
		// Only the SM3withSM2Encryption mechanism switches the PKCS7 object into its SM mode; the
		// RSA mechanisms leave it as built.
		if (sigAlg.equals("SM3withSM2Encryption")) {
			pkcs7.setIsSMP7(true);
		}
		Mechanism mechanism = new Mechanism(sigAlg);
		p7Param[0].SetSignParam(keyEntry.getKey(), mechanism, certArr, null,
				null, null);
		// Encoding to Base64 and decoding straight back hands the library a byte array equal to
		// plainData.
		byte ascData[] = Base64.encode(plainData);
		try {
			if (signType.equalsIgnoreCase("ATTACH")) {
				signaturedData = pkcs7.genP7_Sign(Base64.decode(ascData),
						p7Param, true);
			} else {
				signaturedData = pkcs7.genP7_Sign(Base64.decode(ascData),
						p7Param, false);
			}

		} catch (PKIException e) {

			MLog.e("signResult", "PKIException", e);
			throw new PNXCryptoException("C0200006", e);
		}
		return signaturedData;

	}

	/**
	 * Identical to the three-argument signResult except that isMultisignInit and isLastSignature
	 * are forwarded to genP7_Sign.
	 */
	private byte[] signResult(KeyEntry keyEntry, byte[] plainData,
			ICryptoHandler cryptoHandler, boolean isMultisignInit,
			boolean isLastSignature) throws PNXCryptoException {

		byte[] signaturedData = null;
		if (keyEntry == null || keyEntry.equals("")) {
			throw new PNXCryptoException("C0200004");
		}
		Session session = null;
		try {
			session = cryptoHandler.getSession();
		} catch (PKIException e) {
			throw new PNXCryptoException("C0200005");
		}
		X509Cert cert = keyEntry.getCert();
		PKCS7 pkcs7 = new PKCS7(session);
		X509Cert certArr[] = new X509Cert[] { cert };
		P7Param p7Param[] = new P7Param[1];
		p7Param[0] = new P7Param();
		if (digestAlg == null || digestAlg.equals("")) {
			throw new PNXCryptoException("C0200014");
		}
		String sigAlg = convertAlg(digestAlg.trim());
		if (sigAlg.equals("SM3withSM2Encryption")) {
			pkcs7.setIsSMP7(true);
		}
		Mechanism mechanism = new Mechanism(sigAlg);
		p7Param[0].SetSignParam(keyEntry.getKey(), mechanism, certArr, null,
				null, null);
		byte ascData[] = Base64.encode(plainData);
		try {
			if (signType.equalsIgnoreCase("ATTACH")) {
				signaturedData = pkcs7.genP7_Sign(Base64.decode(ascData),
						p7Param, true, isMultisignInit, isLastSignature);
			} else {
				signaturedData = pkcs7.genP7_Sign(Base64.decode(ascData),
						p7Param, false, isMultisignInit, isLastSignature);
			}

		} catch (PKIException e) {

			MLog.e("signResult", "PKIException", e);
			throw new PNXCryptoException("C0200006", e);
		}
		return signaturedData;
	}

	/**
	 * For a HardHandler the session comes from getSoftSession rather than getSession. A session
	 * failure is reported before a null signedData is detected.
	 */
	public boolean verify(byte[] signedData, byte[] plainData)
			throws PNXCryptoException {

		Session session = null;
		if (cryptoHandler instanceof HardHandler) {
			HardHandler hardHandler = (HardHandler) cryptoHandler;
			try {
				session = hardHandler.getSoftSession();
			} catch (PKIException e1) {
				throw new PNXCryptoException("C0200005");
			}
		} else {
			try {
				session = cryptoHandler.getSession();
			} catch (PKIException e1) {
				throw new PNXCryptoException("C0200005");
			}
		}
		if (signedData == null) {
			throw new PNXCryptoException("C0200015");
		}
		PKCS7 pkcs7 = new PKCS7(session);
		boolean result = false;
		try {
			// load receives signedData after Base64 encoding, so callers pass the signature bytes
			// themselves, not text.
			pkcs7.load(Base64.encode(signedData));

		} catch (Exception e) {
			throw new PNXCryptoException("C0200007", e);
		}
		P7Param p7Cnt = null;
		try {
			p7Cnt = pkcs7.GetP7Cnt();
		} catch (PKIException e1) {
			throw new PNXCryptoException("C0200007", e1);
		}
		pkcs7.setSession(session);
		p7signInfo[] p7signInfo = p7Cnt.GetSignInfos();

		// The caller's plaintext is Base64-encoded here and decoded back in handlePlainData, so
		// the bytes compared are the caller's own.
		byte[] vplaindata = null;
		if (plainData != null) {
			vplaindata = Base64.encode(plainData);
		}
		vplaindata = handlePlainData(vplaindata, p7Cnt);
		result = verifyP7Signatures(vplaindata, p7signInfo, pkcs7, p7Cnt);

		return result;
	}

	/*******************************mofmerify************************************/
	public boolean mofverify(byte[] signedData, byte[] plainData)
			throws PNXCryptoException {
        // signedData is passed to load unencoded, unlike in verify. Any Throwable from loading or
        // verifying becomes C0200038 with its message, so a false result can only come from
        // verifyP7Sign itself. certEntry and vplaindata are left untouched.
        if (signedData==null){
            throw new PNXCryptoException("C0200038","签名数据为空");
        }
		if (plainData==null){
			throw new PNXCryptoException("C0200038","原文为空");
		}
		Session session = null;
		if (cryptoHandler instanceof HardHandler) {
			HardHandler hardHandler = (HardHandler) cryptoHandler;
			try {
				session = hardHandler.getSoftSession();
			} catch (PKIException e1) {
				MLog.e("mofverify", "getSession", e1);
				throw new PNXCryptoException("C0200038","获取会话失败");
			}
		} else {
			try {
				session = cryptoHandler.getSession();
			} catch (PKIException e1) {
				MLog.e("mofverify", "getSession", e1);
				throw new PNXCryptoException("C0200038","获取会话失败");
			}
		}
		try {
			MOFPKCS7 mofpkcs7 = new MOFPKCS7(session);
			mofpkcs7.load(signedData);
			return mofpkcs7.verifyP7Sign(plainData, null);
		} catch (Throwable e) {
			MLog.e("mofverify", "mofverify", e);
			throw new PNXCryptoException("C0200038",e.getMessage());
		}
	}
	/**
	 * Works like verify, except that every signer info is checked against the single certificate
	 * parsed from certData rather than the certificates carried in the message.
	 */
	public boolean verify(byte[] signedData, byte[] plainData,byte[] certData)
			throws PNXCryptoException {

		Session session = null;
		if (cryptoHandler instanceof HardHandler) {
			HardHandler hardHandler = (HardHandler) cryptoHandler;
			try {
				session = hardHandler.getSoftSession();
			} catch (PKIException e1) {
				MLog.e("verify", "PKIException", e1);
				throw new PNXCryptoException("C0200005");
			}
		} else {
			try {
				session = cryptoHandler.getSession();
			} catch (PKIException e1) {
				MLog.e("verify", "PKIException", e1);
				throw new PNXCryptoException("C0200005");
			}
		}
		if (signedData == null) {
			throw new PNXCryptoException("C0200015");
		}
		PKCS7 pkcs7 = new PKCS7(session);
		boolean result = false;
		try {
			pkcs7.load(Base64.encode(signedData));

		} catch (Exception e) {
			throw new PNXCryptoException("C0200007", e);
		}
		P7Param p7Cnt = null;
		try {
			p7Cnt = pkcs7.GetP7Cnt();
		} catch (PKIException e1) {
			MLog.e("verify", "PKIException", e1);
			throw new PNXCryptoException("C0200007", e1);
		}
		pkcs7.setSession(session);
		p7signInfo[] p7signInfo = p7Cnt.GetSignInfos();

		byte[] vplaindata = null;
		if (plainData != null) {
			vplaindata = Base64.encode(plainData);
		}
		vplaindata = handlePlainData(vplaindata, p7Cnt);
		result = verifyP7Signatures(vplaindata, p7signInfo, pkcs7, p7Cnt,certData);

		return result;
	}
	/**
	 * Returns the content embedded in the signed data without checking any signature. For a
	 * detached signature this is whatever GetSource yields, which handlePlainData treats as absent
	 * when null.
	 */
	public byte[] getDataFromVerifyP7(byte[] signedData)
			throws PNXCryptoException {

		Session session = null;
		if (cryptoHandler instanceof HardHandler) {
			HardHandler hardHandler = (HardHandler) cryptoHandler;
			try {
				session = hardHandler.getSoftSession();
			} catch (PKIException e1) {
				throw new PNXCryptoException("C0200005");
			}
		} else {
			try {
				session = cryptoHandler.getSession();
			} catch (PKIException e1) {
				throw new PNXCryptoException("C0200005");
			}
		}
		if (signedData == null) {
			throw new PNXCryptoException("C0200015");
		}
		PKCS7 pkcs7 = new PKCS7(session);
		try {
			pkcs7.load(Base64.encode(signedData));

		} catch (Exception e) {
			MLog.e("getDataFromVerifyP7", "Exception", e);
			throw new PNXCryptoException("C0200007", e);
		}
		P7Param p7Cnt = null;
		try {
			p7Cnt = pkcs7.GetP7Cnt();
		} catch (PKIException e1) {
			MLog.e("getDataFromVerifyP7", "PKIException", e1);
			throw new PNXCryptoException("C0200007", e1);
		}
		return p7Cnt.GetSource();
	}

	/**
	 * The plaintext is streamed from inputStream, and signedData goes to load without Base64
	 * encoding. Any load result other than 2 returns false without reading the stream. A
	 * HardHandler's normal session is used here, and neither certEntry nor vplaindata is updated.
	 */
	public boolean verifyPKCS7(byte[] signedData, InputStream inputStream)
			throws PNXCryptoException {
		boolean result = false;
		try {
			Session session = cryptoHandler.getSession();
			PKCS7 pkcs7 = new PKCS7(session);
			int code = pkcs7.load(signedData);
			if (code != 2) {
				return false;
			}
			result = pkcs7.verifyP7Sign_os(inputStream, null);

		} catch (Throwable e) {
			MLog.e("verifyPKCS7", "verifyPKCS7", e);
			throw new PNXCryptoException("C0200022",e.getMessage());
		}
		return result;
	}
	/**
	 * Every signer info must verify, because the first failure throws C0200009. With at least one
	 * signer a return is therefore true; with none the loop is skipped and false is returned. Each
	 * success overwrites the cert and plaintext fields, so with several signers they end up
	 * describing the last one.
	 */
	private boolean verifyP7Signatures(byte[] vplaindata,
			p7signInfo[] p7signInfo, PKCS7 pkcs7, P7Param p7Cnt)
			throws PNXCryptoException {
		boolean result = false;
		for (int i = 0; i < p7signInfo.length; i++) {
			p7signInfo p7Sign = p7Cnt.GetSignInfos()[i];

			try {
				result = pkcs7.verifyP7Sign(p7Sign, vplaindata, null);
				if (result) {

					// This is the fallback used when no certificate's serial matches the signer.
					X509Cert x509Cert = p7Cnt.GetCerts()[0];
					// the certificate of this signer's serial number, as verifyP7Sign takes it
					for (X509Cert cert : p7Cnt.GetCerts()) {
						if (p7Sign.getSn().equals(cert.getSerialNumber().toString(16))) {
							x509Cert = cert;
						}
					}

					certEntry = new CertEntry();
					certEntry.setIssuer(x509Cert.getIssuer());
					// This also writes a static shared field, so the last verified serial is
					// visible outside this instance.
					CryptoConfigConstant.CERT_SERIALNUM_P7 = x509Cert
							.getStringSerialNumber();
					certEntry.setStringSerialNumber(x509Cert
							.getStringSerialNumber());
					certEntry.setSubject(x509Cert.getSubject());
					certEntry.setNotBefore(x509Cert.getNotBefore());
					certEntry.setNotAfter(x509Cert.getNotAfter());
					certEntry.setBase64Cert(new String(Base64.encode(x509Cert
							.getEncoded())));
					// A null vplaindata means handlePlainData found embedded content, so that
					// content is what gets stored as the verified plaintext.
					if (vplaindata == null) {
						byte[] destchar= p7Cnt.GetSource();
						this.vplaindata = destchar;
					} else {
						this.vplaindata = vplaindata;
					}
				}

			} catch (PKIException e) {
				MLog.e("verifyP7Signatures", "PKIException", e);
				throw new PNXCryptoException("C0200009");
			}
			if (!result) {
				throw new PNXCryptoException("C0200009");
			}

		}
		return result;

	}
	/**
	 * certData is parsed again for each signer, and certEntry describes that supplied certificate,
	 * not any certificate inside the message.
	 */
	private boolean verifyP7Signatures(byte[] vplaindata,
	p7signInfo[] p7signInfo, PKCS7 pkcs7, P7Param p7Cnt,byte[] certData)
			throws PNXCryptoException {
		boolean result = false;
		for (int i = 0; i < p7signInfo.length; i++) {
			p7signInfo p7Sign = p7Cnt.GetSignInfos()[i];
			try {
				X509Cert x509Cert = new X509Cert(certData);
				X509Cert[] certs = new X509Cert[1];
				certs[0] = x509Cert;
				result = pkcs7.verifyP7Sign(p7Sign, vplaindata, certs);
				
				if (result) {

					certEntry = new CertEntry();
					certEntry.setIssuer(x509Cert.getIssuer());
					CryptoConfigConstant.CERT_SERIALNUM_P7 = x509Cert
							.getStringSerialNumber();
					certEntry.setStringSerialNumber(x509Cert
							.getStringSerialNumber());
					certEntry.setSubject(x509Cert.getSubject());
					certEntry.setNotBefore(x509Cert.getNotBefore());
					certEntry.setNotAfter(x509Cert.getNotAfter());
					certEntry.setBase64Cert(new String(Base64.encode(x509Cert
							.getEncoded())));
					if (vplaindata == null) {
					byte[] destchar = p7Cnt.GetSource();
					this.vplaindata = destchar;
					} else {
					this.vplaindata = vplaindata;
					}
				}

			} catch (PKIException e) {
				MLog.e("verifyP7Signatures", "PKIException", e);
				throw new PNXCryptoException("C0200009");
			}
			if (!result) {
				throw new PNXCryptoException("C0200009");
			}

		}
		return result;

	}

	/**
	 * Requires exactly one plaintext source. Embedded content with no caller data returns null,
	 * telling the verifier to use the embedded content. Caller data with no embedded content
	 * returns the decoded caller bytes. Having both throws C0200010, and having neither throws
	 * C0200011.
	 */
	private byte[] handlePlainData(byte[] vplaindata, P7Param p7Cnt)
			throws PNXCryptoException {
		byte[] pcntplaindata = p7Cnt.GetSource();
		if (pcntplaindata != null && vplaindata == null) {
			return null;
		} else if (pcntplaindata == null && vplaindata != null) {
			return Base64.decode(vplaindata);
		} else if (pcntplaindata != null && vplaindata != null) {
			throw new PNXCryptoException("C0200010");
		} else {
			throw new PNXCryptoException("C0200011");
		}

	}

	/**
	 * Returns null until a signature has been verified successfully through verify.
	 */
	public byte[] getPlainDta() {
		return vplaindata;
	}

	/**
	 * Returns null until verify has succeeded; verifyPKCS7 and mofverify never set it.
	 */
	public CertEntry getCertEntry() {
		return certEntry;
	}

	/**
	 * Callers trim the name first, so " sm3 " maps to SM3withSM2Encryption, while an unlisted name
	 * such as SHA512 throws C0200017.
	 */
	private String convertAlg(String alg) throws PNXCryptoException {

		String result = null;
		if (alg.equalsIgnoreCase("SHA1")) {
			result = "SHA1withRSAEncryption";
		} else if (alg.equalsIgnoreCase("SHA256")) {
			result = "SHA256withRSAEncryption";
		} else if (alg.equalsIgnoreCase("MD5")) {
			result = "MD5withRSAEncryption";
		} else if (alg.equalsIgnoreCase("SM3")) {
			result = "SM3withSM2Encryption";
		} else {
			throw new PNXCryptoException("C0200017");
		}
		return result;
	}
}
