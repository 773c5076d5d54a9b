/*
 * Manages file-based certificates and keys: it builds PKCS#10 requests, saves single and double
 * (signing plus encryption) RSA certificates into one shared keystore file, and saves SM2
 * certificates into per-name files whose paths come from CertFileUtil. Most methods delegate to
 * the KeyStoreManager field, so setStorageManager must run before them, and destory clears that
 * field again. init must run before setStorageManager, because setStorageManager casts and
 * configures the extension handler that init creates. All RSA methods share the keystore path from
 * PNXConfigConstant and one store password, and an encryption entry is kept under the signing
 * alias plus "_dle".
 */
package cn.com.talvevo.mctk.cert.handler;

import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * 实现了基于本地文件方式实现的证书下载的公用接口
 * 
 */
public class SoftHandler extends AbstractCardHandler implements ICertHandler {
	/**
	 * Manager behind most keystore and P10 operations here; it is null until setStorageManager
	 * runs and null again after destory, so calls made outside that window fail with
	 * NullPointerException.
	 */
	private KeyStoreManager ksm;
	/**
	 * Password of the shared keystore file, passed with each RSA keystore call; it is separate
	 * from the per-entry private-key password the caller supplies.
	 */
	private static final String KEYSTOREPASSWORD = "jitbks";

	public SoftHandler(PNXClientContext mContext) {
		super(mContext);
	}

	/**
	 * 初始化扩展类
	 */
	@Override
	public void init() {
		// 用软证书的扩展类初始化公共扩展类
		this.extHandler = new SoftCertExtHandler(this.mContext, this.bind);
	}

	/**
	 * 释放该类中申请到的资源
	 */
	@Override
	public void destory() {
		// Only the reference is cleared and no session or file is closed here, so any later
		// keystore call needs setStorageManager again.
		this.ksm = null;
	}

	/**
	 * 生成p10请求文件
	 * 
	 * @param alias
	 *            别名
	 * @param password
	 *            口令/密码
	 * @param keyLength
	 *            秘钥长度
	 * @return p10请求文件
	 * @throws Exception
	 *             异常时抛出异常
	 */
	@Override
	public P10RequestData genP10Request(String alias, String password,
			int keyLength) throws Exception {
		P10RequestData prd = new P10RequestData();
		String p10RequestBase64;
		// Three paths: a password equal to the literal "SM2" uses the soft library with empty
		// strings in place of the keystore path and store password; a null list from
		// getKeyEntryList (reported in genUpdatedP10Request as a missing bks file) uses the plain
		// request; otherwise the update variant runs against the existing keystore.
		if ("SM2".equals(password)) {
			// 生成国密P10请求文件
			p10RequestBase64 = this.ksm.genP10RequestWithSoftLib("", "", alias,
					password, keyLength);
		} else if (getKeyEntryList() == null) {
			p10RequestBase64 = this.ksm.genP10RequestWithSoftLib(
					PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD,
					alias, password, keyLength);
		} else {
			p10RequestBase64 = this.ksm.genP10Request4UpdateWithSoftLib(
					PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD,
					alias, password, keyLength);
		}
		// Only the Base64 request text returned by the manager is set on the result object.
		prd.setP10Request(p10RequestBase64);
		return prd;
	}

	/**
	 * 删除密钥
	 * 
	 * @param alias
	 *            密钥别名
	 * @return true或false
	 * @throws Exception
	 *             异常时抛出异常
	 */
	@Override
	public boolean delKeyEntry(String alias) throws Exception {
		// The same "_dle" suffix that changePassword and saveDoubleCert use for encryption entries
		// is passed to the manager together with the alias.
		return this.ksm.delAlias(PNXConfigConstant.KEYSTOREFILEPATH(),
				KEYSTOREPASSWORD, alias, "_dle");
	}

	@Override
	public boolean delKeyEntry(String alias, String password) throws Exception {
		// The loaded entry is discarded; the call is there so that a failure of getKeyEntry for
		// this alias and password stops the method before the delete runs.
		this.getKeyEntry(alias, password);
		return this.delKeyEntry(alias);
	}

	/**
	 * 修改密码
	 * 
	 * @param alias
	 * @param oldPassword
	 * @param newPassword
	 * @throws Exception
	 */
	@Override
	public boolean changePassword(String alias, String oldPassword,
			String newPassword) throws Exception {
		// Both entries are read with the old password before anything is deleted, because after
		// delKeyEntry the keys exist only in these in-memory copies.
		if (TextUtils.isEmpty(alias))
			throw new NullPointerException("cert alias con't be null.");
		KeyEntry entry = this.getKeyEntry(alias, oldPassword);
		String dleAlias = alias + "_dle";
		KeyEntry encEntry = null;
		// An encryption entry counts as present only when a certificate is stored under
		// alias+"_dle"; for alias "a" the lookup uses "a_dle".
		if (this.ksm.getCertEntry(PNXConfigConstant.KEYSTOREFILEPATH(),
				KEYSTOREPASSWORD, dleAlias) != null) {
			encEntry = this.getKeyEntry(dleAlias, oldPassword);
			MLog.i("changePassword", "alias==>" + encEntry.getAilas()
					+ ",dle is exist");
		}
		// Order matters: delete, then set the new private-key password, then re-save, so the new
		// password is in place before saveKeyCert writes the entry back.
		this.delKeyEntry(alias);
		this.setPrivateKeyPassWord(newPassword);
		this.saveKeyCert(entry);
		// A single-certificate entry is finished here; otherwise the encryption entry is written
		// back under its "_dle" alias.
		if (encEntry == null)
			return true;
		this.ksm.saveEnvCertToKeyStore(PNXConfigConstant.KEYSTOREFILEPATH(),
				KEYSTOREPASSWORD, encEntry, dleAlias);
		MLog.e("changepwdenckeyEntry",
				"alias==>" + encEntry.getAilas() + "   save success");
		return true;
	}

	/**
	 * 保存证书进bks密钥库
	 */
	@Override
	public void saveCert(String alias, X509Cert userCert) throws Exception {
		this.ksm.setKeyCertWithSoftLib(PNXConfigConstant.KEYSTOREFILEPATH(),
				KEYSTOREPASSWORD, userCert);
	}

	/**
	 * 保存密钥和证书到bks中
	 */
	@Override
	public void saveKeyCert(KeyEntry keyEntry) throws PKIException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {
		// The single certificate is wrapped as a one-element chain, using the key and certificate
		// exactly as held in the entry, such as the copy read in changePassword.
		this.ksm
				.addKeyCertWithPfx(PNXConfigConstant.KEYSTOREFILEPATH(),
						KEYSTOREPASSWORD, keyEntry.getKey(),
						new X509Cert[] { keyEntry.getCert() });
	}

	/**
	 * Same as saveKeyCert but writes to the given keystore file, which is still opened with the
	 * shared store password.
	 */
	public void saveKeyCert(KeyEntry keyEntry, String filename)
			throws PKIException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		this.ksm.addKeyCertWithPfx(filename, KEYSTOREPASSWORD,
				keyEntry.getKey(), new X509Cert[] { keyEntry.getCert() });
	}

	@Override
	public void finalizes() {

		try {
			// Closes the named provider session in the crypto library; any exception is logged and
			// not rethrown, so callers never see a failure from this method.
			boolean isTF = JCrypto.getInstance().finalize("JHARD_ANDROID",
					"PKITOOL");
			MLog.i("Softfinalizes", "isTF:" + isTF);
		} catch (Exception e) {
			MLog.e("finalizes", "in softHandler .Finalize hard card exception.",
					e);

		}
	}

	/**
	 * 软件证书更新时生成新的P10请求文件
	 * 
	 * @param alias
	 * @param password
	 * @param oldkeyEntry
	 *            生成原有P10请求文件所使用的keyEntry
	 * @return
	 * @throws Exception
	 */
	@Override
	public P10RequestData genUpdatedP10Request(String alias, String password,
			KeyEntry oldkeyEntry) throws Exception {
		P10RequestData prd = new P10RequestData();
		String p10RequestBase64;
		// An existing keystore is required; a null entry list is reported as a missing bks file
		// before the manager derives the new request from oldkeyEntry.
		if (this.getKeyEntryList() == null) {
			throw new Exception("不存在bks文件");
		}
		p10RequestBase64 = this.ksm.genUpdatedP10Request(alias, password,
				oldkeyEntry, PNXConfigConstant.KEYSTOREFILEPATH(),
				KEYSTOREPASSWORD);
		prd.setP10Request(p10RequestBase64);
		return prd;
	}

	/**
	 * 存储双证书时，调用该接口
	 */
	@Override
	public void saveDoubleCert(String alias, X509Cert signCert,
			X509Cert enCert, String sftInfo, String password,
			String devlopmentPersonCode, boolean isSaveImmdiately,
			JKeyPair jkeyPair) throws Exception {
		// The immediate path passes the session info, password, code and key pair to the manager;
		// the delayed path passes only the two certificates and the "_dle" suffix.
		if (isSaveImmdiately) {
			this.ksm.setDoubleKeyCertWithSoftLib(
					PNXConfigConstant.KEYSTOREFILEPATH(), "_dle",
					KEYSTOREPASSWORD, signCert, enCert, sftInfo, password,
					devlopmentPersonCode, jkeyPair);
		} else {
			this.ksm.setDoubleKeyCertWithSoftLibByDelay(
					PNXConfigConstant.KEYSTOREFILEPATH(), "_dle",
					KEYSTOREPASSWORD, signCert, enCert);
		}
	}

	/**
	 * 获取国密证书
	 * 
	 * @throws PNXClientException
	 * @throws PNXCertException
	 */
	@Override
	public KeyEntry getSm2KeyEntry(String alias, String password)
			throws PNXCertException, PNXClientException {
		// Lookup order: a "<alias>.p12" file wins and its load errors propagate; otherwise the
		// shared keystore is tried, and split files are loaded only if that gives nothing and the
		// split verify check passes. The result can be null when every source fails.
		String path = CertFileUtil.buildFilePathByChdir(alias, ".p12");
		KeyEntry keyEntry;
		if (CertFileUtil.isFileExist(path)) {
			try {
				keyEntry = CertFileUtil.loadSM2KeyEntry(password, path,
						this.mContext, this.bind);
			} catch (PNXCertException e) {
				MLog.i("getSm2KeyEntry", " sm2 key entry exception", e);
				throw e;
			}
		} else {
			try {
				keyEntry = this.getKeyEntry(alias, password);
			} catch (Throwable e) {
				e.printStackTrace();
				keyEntry = null;
			}

			// 如果entry为空,且verify文件存在，则进行通用加载
			if (keyEntry == null && CertFileUtil.isSm2SplitFileVerify(alias)) {
				keyEntry = CertFileUtil.loadSM2SplitFile(alias, password,
						this.mContext, this.bind);
			}
		}
		return keyEntry;
	}

	/**
	 * 生成国密P10请求文件
	 */
	@Override
	public P10RequestData genSM2P10Request(String alias, String password,
			int isReplaceSymbol) throws PKIException, IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException {
		P10RequestData prd = new P10RequestData();
		String p10RequestBase64;
		// Unlike genP10Request, no keystore file or store password is involved, and
		// isReplaceSymbol is passed on as given.
		p10RequestBase64 = this.ksm.genSM2P10RequestWithSoftLib("", alias,
				password, isReplaceSymbol);
		prd.setP10Request(p10RequestBase64);
		return prd;
	}

	/**
	 * 保存软证书，双证的情况
	 * 
	 * @throws PNXCertException
	 */
	@Override
	public void saveSM2DoubleCert(String alias, X509Cert signCert,
			X509Cert encCert, byte[] sftInfo, String password,
			String keyStoreName, boolean isSaveImmdiately) throws Exception {
		// The name is converted first so that every derived path (.cer, .doublecer, .jit,
		// .doublejit, .p12, .doublep12) uses the same converted base name.
		keyStoreName = FileUtil.convertBase64Biagonal(keyStoreName);

		String cerPath = CertFileUtil.buildFilePathByChdir(keyStoreName, ".cer");
		String doubleCerPath = CertFileUtil.buildFilePathByChdir(keyStoreName,
				".doublecer");

		// Three cases: an immediate save writes both .jit stores; a delayed save with both .p12
		// files present completes them and then deletes those two files; any other case reloads
		// the keys from the split .jit and .doublejit files.
		if (isSaveImmdiately) {
			String keyStorePath = CertFileUtil.buildFilePathByChdir(keyStoreName,
					".jit");
			String doubleKeyStorePath = CertFileUtil.buildFilePathByChdir(
					keyStoreName, ".doublejit");

			this.ksm.setDoubleSM2KeyCertWithSoftLib(keyStorePath, cerPath,
					doubleKeyStorePath, doubleCerPath, password, signCert,
					encCert, sftInfo);
		} else if (CertFileUtil.isFileExist(CertFileUtil
				.buildFilePathByChdir(keyStoreName, ".p12"))
				&& CertFileUtil.isFileExist(CertFileUtil.buildFilePathByChdir(
						keyStoreName, ".doublep12"))) {
			String keyStorePath = CertFileUtil.buildFilePathByChdir(keyStoreName,
					".p12");
			String doubleKeyStorePath = CertFileUtil.buildFilePathByChdir(
					keyStoreName, ".doublep12");
			this.ksm.setDoubleSM2KeyCertWithSoftLibByDelay(keyStorePath,
					cerPath, doubleKeyStorePath, doubleCerPath, password,
					signCert, encCert);

			// The .p12 files are deleted only after the manager call returns, so if that call
			// throws they stay on disk for a retry.
			FileUtil.deleteFile(keyStorePath);
			FileUtil.deleteFile(doubleKeyStorePath);

		} else {
			String keyStorePath = CertFileUtil.buildFilePathByChdir(keyStoreName,
					".jit");
			String doubleKeyStorePath = CertFileUtil.buildFilePathByChdir(
					keyStoreName, ".doublejit");

			// The signing key comes from the default split file and the encryption key from the
			// ".doublejit" one, both opened with the same password.
			KeyEntry keyEntry = CertFileUtil.loadSM2SplitFile(keyStoreName,
					password, this.mContext, this.bind);
			KeyEntry doubleEntry = CertFileUtil.loadSM2SplitFile(keyStoreName,
					password, this.mContext, this.bind, ".doublejit");
			this.ksm.setSplitDoubleSM2KeyCertWithDelay(keyEntry.getKey(),
					doubleEntry.getKey(), keyStorePath, cerPath,
					doubleKeyStorePath, doubleCerPath, password, signCert,
					encCert);

		}

	}

	/**
	 * 存储国密证书的入口
	 */
	@Override
	public void saveSM2Cert(String alias, X509Cert signCert, String password,
			String keyStoreName, boolean isSaveImmdiately) throws PKIException,
			PNXCertException, PNXClientException, IOException {
		keyStoreName = FileUtil.convertBase64Biagonal(keyStoreName);

		String cerPath = CertFileUtil.buildFilePathByChdir(keyStoreName, ".cer");

		// This is the single-certificate form of saveSM2DoubleCert; in a delayed save where
		// neither a .p12 file nor a verified split .jit file exists, nothing is saved and no error
		// is raised.
		if (isSaveImmdiately) {
			String keyStorePath = CertFileUtil.buildFilePathByChdir(keyStoreName,
					".jit");
			this.ksm.setSM2KeyCertWithSoftLib(keyStorePath, cerPath, password,
					signCert, null, null);
		} else if (CertFileUtil.isFileExist(CertFileUtil
				.buildFilePathByChdir(keyStoreName, ".p12"))) {
			String keyStorePath = CertFileUtil.buildFilePathByChdir(keyStoreName,
					".p12");
			
			this.ksm.setSM2KeyCertWithSoftLibByDelay(keyStorePath,
					cerPath, password, signCert);
			// The temporary .p12 file is removed only after the delayed save has returned.
			FileUtil.deleteFile(keyStorePath);
		} else if (CertFileUtil.isSm2SplitFileVerify(keyStoreName, ".jit")) {
			KeyEntry keyEntry = CertFileUtil.loadSM2SplitFile(keyStoreName,
					password, this.mContext, this.bind);

			this.ksm.setSplitSM2KeyCertByDelay(
					CertFileUtil.buildFilePathByChdir(keyStoreName, ".jit"),
					keyEntry.getKey(), cerPath, password, signCert);
		}
	}

	/**
	 * 国密软证书修改密码
	 * 
	 * @throws PKIException
	 * @throws IOException
	 */
	@Override
	public boolean updateSM2Pwd(KeyEntry keyEntry, String tmpPath,
			String newPassWord) throws PKIException, IOException {
		// When bind is "1" the new password is first transformed by CommonUtil.genPassWord; if
		// that step throws, the error is logged and the password is used as given.
		if (this.bind.equals("1"))
			try {
				newPassWord = CommonUtil
						.genPassWord(this.mContext, newPassWord);
			} catch (PNXClientException e) {
				MLog.e("updateSM2Pwd", "PNXClientException", e);
			}
		// The SM2 file is built in memory from the entry's certificate and key under the new
		// password, then written to tmpPath; the finally block closes the stream even if the write
		// fails.
		byte[] soft = SMFileTool.genSM2FileFromJIT(newPassWord,
				keyEntry.getCert(), keyEntry.getKey());
		FileOutputStream fos = new FileOutputStream(tmpPath);
		try {
			fos.write(soft);
		} finally {
			fos.close();
		}
		MLog.i("updatePwd", "sm2 update pwd success");
		// Every path that does not throw returns true.
		return true;
	}

	@Override
	public void saveKeyCertWithAlias(KeyEntry keyEntry, String alias)
			throws PKIException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		// Like saveKeyCert, but the entry is stored under the given alias.
		this.ksm.addKeyCertWithPfxWithalias(
				PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD,
				keyEntry.getKey(), new X509Cert[] { keyEntry.getCert() }, alias);

	}

	/**
	 * Card-only queries get fixed answers here: zero error counts, false for unblocking and a null
	 * certificate.
	 */
	@Override
	public int getPinErrNum() {
		return 0;
	}

	@Override
	public int getAdminErrNum() {
		return 0;
	}

	@Override
	public boolean unblockpincode(String oldPin, String newPin) {
		return false;
	}

	@Override
	public X509Certificate getCert() {
		return null;
	}

	/**
	 * Builds the alias a certificate is matched by: a SHA1 digest of the given bytes from the soft
	 * library, Base64-encoded, so a 20-byte digest becomes a 28-character string. Library failures
	 * are rethrown as PNXCertException "C0100109".
	 */
	private String getAlias(byte[] encoded) throws PNXCertException {
		try {
			// The library is initialised on each call, before the session that computes the digest
			// is opened.
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			byte[] sha1Bytes = JCrypto.getInstance().openSession("JSOFT_LIB")
					.digest(new Mechanism("SHA1"), encoded);
			return new String(Base64.encode(sha1Bytes));
		} catch (PKIException e) {
			MLog.e("getAlias", "generate Cert pubkey digest error", e);
			throw new PNXCertException("C0100109", e);
		}
	}

	@Override
	public P10RequestData genP10RequestWithSubject(String alias,
			String password, int keyLength, String subject)
			throws PKIException, IOException {
		// Both paths are fixed on the base name "tmp", so each call passes the same two file paths
		// to the manager.
		String pubPath = CertFileUtil.buildFilePathByChdir("tmp", ".softpri");
		String priPath = CertFileUtil.buildFilePathByChdir("tmp", ".softpub");
		P10RequestData prd = new P10RequestData();
		String p10RequestBase64;
		p10RequestBase64 = this.ksm.genP10RequestWithSubject(priPath, pubPath,
				subject, alias, password, keyLength);
		prd.setP10Request(p10RequestBase64);
		return prd;
	}

	@Override
	public void saveRsaSignleWithP7b(String alias, X509Cert signCert,
			String p7b) throws PNXCertException {
		// Any failure is logged and replaced by PNXCertException "C0100103" without the cause; the
		// other P7b save methods below follow the same pattern.
		try {
			ksm.setKeyCertWithP7b(PNXConfigConstant.KEYSTOREFILEPATH(),
					KEYSTOREPASSWORD, alias, signCert, p7b);
		} catch (Exception e) {
			MLog.e("saveRsaSignleWithP7b", e.toString());
			throw new PNXCertException("C0100103");
		}
	}

	@Override
	public void saveSm2SignleWithP7b(String socket, String password,
			X509Cert signCert, String p7b) throws PNXCertException {
		// socket serves as the base file name for both the .jit keystore and the .cer file.
		String keyStorePath = CertFileUtil.buildFilePathByChdir(socket, ".jit");
		String cerPath = CertFileUtil.buildFilePathByChdir(socket, ".cer");
		try {
			ksm.setSM2KeyCertWithP7b(keyStorePath, cerPath, p7b, signCert,
					password);
		} catch (Exception e) {
			MLog.e("saveSm2SignleWithP7b", "Exception", e);
			throw new PNXCertException("C0100103");
		}
	}

	@Override
	public void saveRsaDoubleWithP7b(X509Cert signCert, X509Cert enCert,
			CertResponse resp, String alias, String password)
			throws PNXCertException {
		try {
			// The encrypted session key, its algorithm and the encrypted private key from the
			// response are passed unchanged, together with the "_dle" suffix.
			ksm.setDoubleKeyCertWithP7b(PNXConfigConstant.KEYSTOREFILEPATH(),
					"_dle", KEYSTOREPASSWORD, signCert, enCert,
					resp.getDoubleEncryptedSessionKey(),
					resp.getSessionKeyAlg(),
					resp.getDoubleEncryptedPrivateKey(), alias, password);
		} catch (Exception e) {
			MLog.e("saveRsaDoubleWithP7b", "Exception", e);
			throw new PNXCertException("C0100103");
		}
	}

	@Override
	public void saveSm2DoubleWithP7b(String socket, String password,
			X509Cert signCert, X509Cert encCert, CertResponse resp, String p7b)
			throws PNXCertException {
		String keyStorePath = CertFileUtil.buildFilePathByChdir(socket, ".jit");
		String cerPath = CertFileUtil.buildFilePathByChdir(socket, ".cer");

		String doubleKeyStorePath = CertFileUtil.buildFilePathByChdir(socket,
				".doublejit");
		String doubleCerPath = CertFileUtil.buildFilePathByChdir(socket,
				".doublecer");
		try {
			// Unlike the RSA variant, the wrapped encryption key is Base64-decoded here, so a
			// malformed string also ends in "C0100103".
			byte[] wrapKeyEntroy = Base64.decode(resp
					.getDoubleEncryptedPrivateKey());
			this.ksm.setDoubleSM2KeyCertWithP7b(keyStorePath, cerPath,
					doubleKeyStorePath, doubleCerPath, password, signCert,
					encCert, wrapKeyEntroy, p7b);
		} catch (Exception e) {
			MLog.e("saveSm2DoubleWithP7b", "exception", e);
			throw new PNXCertException("C0100103");
		}
	}

	@Override
	public PubFileVo getPubCertFileWithP7b(X509Cert[] certs, String password) {
		// Matching walks each certificate in order and compares the P10 alias of every cached
		// ".softpub" file with getAlias of that certificate's public key; the first match wins.
		PubFileVo pubFileVo = null;

		boolean isMatch = false;
		try {
			List<PubFileVo> pubFiles = CertFileUtil.getPubFileContent(
					PNXConfigConstant.CACHEDIR, ".softpub");
			for (X509Cert signCert : certs) {
				for (PubFileVo pubFile : pubFiles) {
					try {
						if (pubFile.getP10Alias().equals(
								getAlias(signCert.getPublicKey().getKey()))) {
							System.out.println("pubFileAlias:"
									+ pubFile.getP10Alias() + "isMatch");
							// A wrong password on the matched file is the only error rethrown from
							// the inner loop; any other exception for a file is logged and the
							// scan moves on.
							if (!pubFile.isEquals(password)) {
								MLog.e("getPubCertFileWithP7b", "pubFile:"
										+ pubFile + ",pwd error");
								throw new PNXCertException("C0100701", "密码错误");
							}
							pubFileVo = pubFile;
							// The matched file object is updated in place and returned; its
							// replace alias swaps "/" for "-", so "ab/c=" becomes "ab-c=".
							pubFile.setCert(signCert);
							pubFile.setAlias(pubFile.getP10Alias());
							pubFile.setRepacleAlias(pubFile.getAlias()
									.replaceAll("/", "-"));
							isMatch = true;
							break;
						} else {
							continue;
						}
					} catch (Exception e) {
						MLog.e("getPubCertFileWithP7b", "exception", e);
						if (e instanceof PNXCertException
								&& "C0100701".equals(((PNXCertException) e)
										.getErrorCode()))
							throw (PNXCertException) e;
					}

				}
				// This ends the outer loop after a match, since the inner break only stops the
				// scan of files.
				if (isMatch)
					break;
			}

			// An empty certs array, no cached files or no alias match all end here with
			// "C0100111".
			if (pubFileVo == null)
				throw new PNXCertException("C0100111", "导入证书失败,导入证书与p10不匹配");
		} catch (Throwable t) {
			// Rethrows any throwable unchanged, checked ones included, without declaring them on
			// the method.
			throw sneakyThrow(t);
		}
		return pubFileVo;
	}

	@Override
	public void setStorageManager(StorageManager man) {
		// The cast requires a KeyStoreManager, and extHandler must be the SoftCertExtHandler
		// created in init; the same manager, bind and context are passed on so both handlers work
		// with one store.
		this.ksm = (KeyStoreManager) man;
		((SoftCertExtHandler) this.extHandler).setSoftCardManager(this.ksm);

		((SoftCertExtHandler) this.extHandler).setBind(this.bind);
		((SoftCertExtHandler) this.extHandler).setContext(this.mContext);
	}

	/**
	 * 不声明受检异常而直接抛出
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown as it is; the
		// declared RuntimeException return type lets callers write "throw sneakyThrow(t)" to end a
		// branch.
		throw (T) thrown;
	}
}
