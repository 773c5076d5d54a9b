/*
 * Signs data with a private key and checks signatures with a certificate's public key, plus plain
 * digests, all through a Session taken from the attached ICryptoHandler. Signing first finds a key
 * entry: a per-user .p12 file, a split key file, or the handler itself. signResult then turns
 * digestAlg into a signature mechanism through convertAlg. The verify methods get a certificate,
 * verify against its public key, and on success store the certificate's details in certEntry.
 * setHandler must be called before any operation, since each public operation calls cryptoHandler;
 * certPwd, digestAlg and certEntry persist across calls.
 */
package cn.com.talvevo.mctk.crypto.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.crypto.constant.DigestEnum;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.HardHandler;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.log.config.MLog;

import java.util.List;

public class PKCS1SignerManager extends BaseManager {

	private static final long serialVersionUID = 2789722242009262725L;

	private String TAG = this.getClass().getSimpleName();

	/**
	 * Password used to load key entries; a null or empty value is replaced by a fixed default
	 * inside sign and verify, and that replacement is written back to this field.
	 */
	public String certPwd;

	/**
	 * Digest name fed to convertAlg, matched case-insensitively against SHA1, SHA256, MD5 and SM3;
	 * the verify methods trim it first but signResult does not, so " sha1 " passes verify yet
	 * fails signing with C0200017.
	 */
	public String digestAlg;

	/**
	 * Details of the last certificate that verified successfully; a failed verify leaves the
	 * earlier value (or null) in place.
	 */
	private CertEntry certEntry = null;

	private ICryptoHandler cryptoHandler = null;

	public PKCS1SignerManager() {
		digestAlg = "SHA1";
	}

	/**
	 * Unlike the no-arg constructor, this one does not fall back to SHA1, so a null digestAlg here
	 * makes later signing fail with C0200014.
	 */
	public PKCS1SignerManager(Context context, String bindBKSFile,
			String digestAlg) {
		this.digestAlg = digestAlg;
	}

	public void setHandler(ICryptoHandler cryptoHandler) {
		this.cryptoHandler = cryptoHandler;
	}

	/**
	 * Signs with the key for userName; a null data array fails at once with C0200013 before any
	 * key is loaded.
	 */
	public byte[] sign(byte[] data, String userName) throws PNXCryptoException {
		if (data == null) {
			throw new PNXCryptoException("C0200013");
		}
		if (certPwd == null || certPwd.equals("")) {
			certPwd = "jitbks";
		}
		KeyEntry keyEntry = null;
		try{
			// Lookup order: a .p12 file in the user's directory first, then SM2 split files, and
			// only if neither exists the handler's key store.
			String filePath = CertFileUtil.buildFilePathByChdir(userName, ".p12");
			if (CertFileUtil.isFileExist(filePath)) {
				keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, filePath, context,bind);
			} else if (CertFileUtil.isSm2SplitFileExists(userName)) {
				keyEntry = CertFileUtil.loadSM2SplitFile(userName, certPwd, context,bind);
			} else {
				keyEntry = cryptoHandler.getKeyEntry(userName, certPwd);
			}
		}catch (PNXClientException e) {
			MLog.e("sign", "PNXClientException", e);
			// Client errors keep their own code and description; any other failure becomes the
			// generic C0200019.
			throw new PNXCryptoException(e.getErrorCode(), e.getErrorDesc());
		}catch (Exception e) {
			MLog.e("sign", "Exception", e);
			throw new PNXCryptoException("C0200019");
		}
		if (keyEntry == null || keyEntry.equals("")) {
			MLog.e("sign", "keyEntry is null");
			throw new PNXCryptoException("C0200004");
		}
		return signResult(keyEntry, data);
	}
	
	/**
	 * Wraps the certificate from SMFileTool in a new key entry; no private key is set on it.
	 */
	private KeyEntry loadSM2CertEntry(String userName, String certPwd){
		KeyEntry keyEntry = new KeyEntry();
		X509Cert cert = SMFileTool.getCert();
		keyEntry.setCert(cert);
		return keyEntry;
	}

	/**
	 * Signs with whichever key entry the handler lists first, fetched again by its alias with
	 * certPwd.
	 */
	public byte[] sign(byte[] data) throws PNXCryptoException {
		if (data == null) {
			throw new PNXCryptoException("C0200013");
		}
		if (certPwd == null || certPwd.equals("")) {
			certPwd = "jitbks";
		}
		KeyEntry keyEntry = null;
		try{
  		List<KeyEntry> keyEntryList = cryptoHandler.getKeyEntryList();
  		// An empty list fails with C0200004; the PNXCryptoException catch below rethrows it so
  		// this code is not replaced by C0200019.
  		if(keyEntryList.isEmpty()){
  			throw new PNXCryptoException("C0200004");
  		}
  		keyEntry= cryptoHandler.getKeyEntry(keyEntryList.get(0)
  		    .getAilas(), certPwd);
		}catch (PNXCryptoException e) {
			throw e;
		}catch (Exception e) {
			MLog.e("sign", "Exception", e);
			throw new PNXCryptoException("C0200019");
		}
		return signResult(keyEntry, data);
	}

	/**
	 * Shared signing step for both sign overloads; the session always comes from
	 * cryptoHandler.getSession(), with no HardHandler special case as in the verify methods.
	 */
	private byte[] signResult(KeyEntry keyEntry, byte[] data)
			throws PNXCryptoException {
		if (keyEntry == null || keyEntry.equals("")) {
			throw new PNXCryptoException("C0200019");
		}
		Session session = null;
		try {
			session = cryptoHandler.getSession();
		} catch (PKIException e) {
			MLog.e("signResult", "PKIException", e);
			throw new PNXCryptoException("C0200005");
		}
		// TextUtils.isEmpty rejects both null and a zero-length name.
		if (TextUtils.isEmpty(digestAlg)) {
			throw new PNXCryptoException("C0200014");
		}
		// For example "sm3" maps to SM3withSM2Encryption, so the key entry must hold an SM2 key
		// for the session to sign.
		String alg = convertAlg(digestAlg);
		Mechanism mechanism = new Mechanism(alg);
		byte[] signData;
		try {
			signData = session.sign(mechanism, keyEntry.getKey(), data);
		} catch (PKIException e) {
			MLog.e("signResult", "PKIException", e);
			throw new PNXCryptoException("C0200012", e);
		}
		return signData;
	}

	/**
	 * Returns true or throws; a signature that does not match raises C0200016 rather than
	 * returning false.
	 */
	public boolean verify(byte[] data, byte[] signValue, String userName)
			throws PNXCryptoException {
		if (data == null) {
			throw new PNXCryptoException("C0200013");
		}
		if (certPwd == null || certPwd.equals("")) {
			certPwd = "jitbks";
		}
		KeyEntry keyEntry = null;
		try{
			// Both file branches call getSm2CertEntry, which needs no password; the file checks
			// only decide whether the handler is consulted instead.
			String filePath = CertFileUtil.buildFilePathByChdir(userName, ".p12");
			if (CertFileUtil.isFileExist(filePath)) {
				keyEntry = CertFileUtil.getSm2CertEntry(userName);
			} else if (CertFileUtil.isSm2SplitFileExists(userName)) {
				keyEntry = CertFileUtil.getSm2CertEntry(userName);
			} else {
			   keyEntry = cryptoHandler.getKeyEntry(userName, certPwd);
			}
		}catch (Exception e) {
			MLog.e("verify", "Exception", e);
			throw new PNXCryptoException("C0200019");
		}
		if (keyEntry == null || keyEntry.equals("")) {
			MLog.e("verify", "keyEntry is null");
			throw new PNXCryptoException("C0200004");
		}
		Session session = null;
		// With a HardHandler the check runs on its soft session, so verification uses the
		// certificate's public key in software rather than the hardware session.
		if (cryptoHandler instanceof HardHandler) {
			HardHandler handler = (HardHandler) cryptoHandler;
			try {
				session = handler.getSoftSession();
			} catch (PKIException e) {
				MLog.e("verify", "PKIException", e);
				throw new PNXCryptoException("C0200005", e);
			}
		} else {
			try {
				session = cryptoHandler.getSession();
			} catch (PKIException e) {
				MLog.e("verify", "PKIException", e);
				throw new PNXCryptoException("C0200005", e);
			}
		}
		if (digestAlg == null || digestAlg.equals("")) {
			throw new PNXCryptoException("C0200014");
		}
		String alg = convertAlg(digestAlg.trim());

		// Only the certificate's public key is used here; the key entry's private key plays no
		// part in verification.
		X509Cert certTmp = keyEntry.getCert();
		boolean verifyResult = false;
		try {
			verifyResult = session.verifySign(new Mechanism(alg),
					certTmp.getPublicKey(), data, signValue);
			// Copies issuer, serial number, subject and validity dates so callers can read them
			// through getCertEntry.
			if (verifyResult == true) {
				certEntry = new CertEntry();
				certEntry.setIssuer(certTmp.getIssuer());
				certEntry.setStringSerialNumber(certTmp.getStringSerialNumber());
				certEntry.setSubject(certTmp.getSubject());
				certEntry.setNotBefore(certTmp.getNotBefore());
				certEntry.setNotAfter(certTmp.getNotAfter());
			}
		} catch (PKIException e) {
			MLog.e("verify", "PKIException", e);
			throw new PNXCryptoException("C0200016", e);
		}
		// Reached only when the session returned false without throwing.
		if (verifyResult == false) {
			throw new PNXCryptoException("C0200016");
		}
		
		return verifyResult;
	}

	/**
	 * verify Sign Without Token
	 * 
	 * @param data
	 *            - sign data source
	 * @param signValue
	 *            - sign data
	 * @param pubkey
	 *            - sign Cert
	 * @return
	 * @throws PKIException
	 * @throws PNXCryptoException
	 */
	@SuppressWarnings("deprecation")
  public boolean verifyByPubkey(byte[] data, byte[] signValue, byte[] pubkey)
			throws PKIException, PNXCryptoException {
		// Verifies against a certificate passed as bytes; despite the name, pubkey is parsed as a
		// full X509 certificate.
		if (data == null) {
			throw new PNXCryptoException("C0200013");
		}
		if (certPwd == null || certPwd.equals("")) {
			certPwd = "jitbks";
		}
		Session session = null;
		if (cryptoHandler instanceof HardHandler) {
			HardHandler handler = (HardHandler) cryptoHandler;
			try {
				session = handler.getSoftSession();
			} catch (PKIException e) {
				throw new PNXCryptoException("C0200005", e);
			}
		} else {
			try {
				session = cryptoHandler.getSession();
			} catch (PKIException e) {
				throw new PNXCryptoException("C0200005", e);
			}
		}
		if (digestAlg == null || digestAlg.equals("")) {
			throw new PNXCryptoException("C0200014");
		}
		String alg = convertAlg(digestAlg.trim());

		// Parsing happens outside the try, so a malformed certificate surfaces as the declared
		// PKIException instead of C0200016.
		X509Cert certTmp = new X509Cert(pubkey);
		boolean verifyResult = false;
		try {
			verifyResult = session.verifySign(new Mechanism(alg),
					certTmp.getPublicKey(), data, signValue);
			if (verifyResult == true) {
				certEntry = new CertEntry();
				certEntry.setIssuer(certTmp.getIssuer());
				certEntry.setStringSerialNumber(certTmp.getStringSerialNumber());
				certEntry.setSubject(certTmp.getSubject());
				certEntry.setNotBefore(certTmp.getNotBefore());
				certEntry.setNotAfter(certTmp.getNotAfter());
			}
		} catch (PKIException e) {
			MLog.e("verifyByPubkey", "PKIException", e);
			throw new PNXCryptoException("C0200016", e);
		}
		if (verifyResult == false) {
			throw new PNXCryptoException("C0200016");
		}
		return verifyResult;
	}

	/**
	 * verify Sign Without Token
	 * 
	 * @param data
	 *            - sign data source
	 * @param signValue
	 *            - sign data
	 * @param encCert
	 *            - sign Cert
	 * @return
	 * @throws PNXCryptoException
	 */
	@SuppressWarnings("deprecation")
  public boolean verifyByCert(byte[] data, byte[] signValue, byte[] encCert)
			throws PNXCryptoException {
		if (data == null) {
			throw new PNXCryptoException("C0200013");
		}
		if (certPwd == null || certPwd.equals("")) {
			certPwd = "jitbks";
		}
		Session session = null;
		if (cryptoHandler instanceof HardHandler) {
			HardHandler handler = (HardHandler) cryptoHandler;
			try {
				session = handler.getSoftSession();
			} catch (PKIException e) {
				MLog.e("verifyByCert", "PKIException", e);
				throw new PNXCryptoException("C0200005", e);
			}
		} else {
			try {
				session = cryptoHandler.getSession();
			} catch (PKIException e) {
				MLog.e("verifyByCert", "PKIException", e);
				throw new PNXCryptoException("C0200005", e);
			}
		}
		if (digestAlg == null || digestAlg.equals("")) {
			throw new PNXCryptoException("C0200014");
		}
		String alg = convertAlg(digestAlg.trim());

		boolean verifyResult = false;
		X509Cert certTmp = null;
		try {
			// Parsing inside the try means a malformed encCert is reported as C0200016, the same
			// code as a failed signature.
			certTmp = new X509Cert(encCert);
			verifyResult = session.verifySign(new Mechanism(alg),
					certTmp.getPublicKey(), data, signValue);
			if (verifyResult == true) {
				certEntry = new CertEntry();
				certEntry.setIssuer(certTmp.getIssuer());
				certEntry.setStringSerialNumber(certTmp.getStringSerialNumber());
				certEntry.setSubject(certTmp.getSubject());
				certEntry.setNotBefore(certTmp.getNotBefore());
				certEntry.setNotAfter(certTmp.getNotAfter());
			}
		} catch (PKIException e) {
			MLog.e("verifyByCert", "PKIException", e);
			throw new PNXCryptoException("C0200016", e);
		}
		if (verifyResult == false) {
			throw new PNXCryptoException("C0200016");
		}
		return verifyResult;
	}

	/**
	 * Hashes data with the mechanism named by digestEnum directly, bypassing digestAlg and
	 * convertAlg.
	 */
	public byte[] digest(DigestEnum digestEnum, byte[] data)
			throws PNXCryptoException {
		Mechanism mechanism = new Mechanism(digestEnum.getDigest());
		Session session = null;
		// As in the verify methods, a HardHandler's soft session is used so hashing is done in
		// software.
		if (cryptoHandler instanceof HardHandler) {
			HardHandler handler = (HardHandler) cryptoHandler;
			try {
				session = handler.getSoftSession();
			} catch (PKIException e) {
				MLog.e("digest", "PKIException", e);
				throw new PNXCryptoException("C0200005", e);
			}
		} else {
			try {
				session = cryptoHandler.getSession();
			} catch (PKIException e) {
				MLog.e("digest", "PKIException", e);
				throw new PNXCryptoException("C0200005", e);
			}
		}

		try {
			// Digest failures map to C0200017, the same code convertAlg uses for an unknown digest
			// name.
			byte[] digestData = session.digest(mechanism, data);
			return digestData;
		} catch (PKIException e) {
			MLog.e("digest", "PKIException", e);
			throw new PNXCryptoException("C0200017", e);
		}
	}

	/**
	 * Maps a digest name to the matching signature algorithm name.
	 */
	private String convertAlg(String digestAlg) throws PNXCryptoException {
		String alg;
		// SHA1, SHA256 and MD5 pair with RSA while SM3 pairs with SM2; any other name, including
		// one with surrounding spaces, fails with C0200017.
		if (digestAlg.equalsIgnoreCase("SHA1")) {
			alg = "SHA1withRSAEncryption";
		} else if (digestAlg.equalsIgnoreCase("SHA256")) {
			alg = "SHA256withRSAEncryption";
		} else if (digestAlg.equalsIgnoreCase("MD5")) {
			alg = "MD5withRSAEncryption";
		} else if(digestAlg.equalsIgnoreCase("SM3")) {
			alg = "SM3withSM2Encryption";
		} else {
			throw new PNXCryptoException("C0200017");
		}
		return alg;
	}

	/**
	 * Null until a verify method succeeds; otherwise the result of the most recent successful
	 * verification.
	 */
	public CertEntry getCertEntry() {
		return certEntry;
	}

	/**
	 * Takes effect on the next sign or verify call, because convertAlg reads this field each time.
	 */
	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

}
