/*
 * Reads certificates and keys from a software key store file at
 * CertConfigConstant.KEYSTOREFILEPATH() through a KeyStoreManager, serving the ICommonExtHandler
 * interface. Every store read uses one fixed store password, while private keys are unlocked with
 * a password set on the manager beforehand, optionally transformed by CommonUtil.genPassWord
 * depending on bind. The manager, context and bind must all be set, by constructor or setter,
 * before any lookup, because the methods dereference them directly. queryKeyEntry tries a .p12
 * file first, then SM2 split files, then the key store.
 */
package cn.com.talvevo.mctk.cert.handler;

import android.content.Context;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.constant.CertConfigConstant;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ICommonExtHandler;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

public class SoftCertExtHandler implements ICommonExtHandler {

	/**
	 * Log tag used by the outer failure branch of getKeyEntry.
	 */
	private String TAG = getClass().getSimpleName();

	/**
	 * Store-level password passed on every key store read; private keys are unlocked separately
	 * with the password set on ksm.
	 */
	private static final String KEYSTOREPASSWORD = "jitbks";

	private KeyStoreManager ksm;

	private Context context;

	/**
	 * Only ever compared against "1"; a null value makes getKeyEntry and setPrivateKeyPassWord
	 * throw NullPointerException.
	 */
	private String bind;

	/**
	 * Leaves ksm, context and bind null, so the setters must run before any lookup.
	 */
	public SoftCertExtHandler() {
		super();
	}

	public SoftCertExtHandler(Context context, String bind) {
		super();
		this.context = context;
		this.bind = bind;
	}

	public SoftCertExtHandler(Context context, String bind,
			KeyStoreManager keyStoreManager) {
		this.ksm = keyStoreManager;
		this.context = context;
		this.bind = bind;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setBind(String bind) {
		this.bind = bind;
	}

	/**
	 * 
	 * @see cn.com.talvevo.mctk.common.handler.ICommonExtHandler#getKeyEntryList()
	 */
	@SuppressWarnings("deprecation")
	@Override
	public List<KeyEntry> getKeyEntryList() throws PKIException, IOException,
			KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, CertificateException {
		// Returns null, not an empty list, when the key store file is absent, so callers must
		// check for null.
		if (!FileUtil.isFileExist(CertConfigConstant.KEYSTOREFILEPATH()))
			return null;
		return ksm.getKeyEntryList(CertConfigConstant.KEYSTOREFILEPATH(),
				KEYSTOREPASSWORD);
	}

	/**
	 * 
	 * @see cn.com.talvevo.mctk.common.handler.ICommonExtHandler#getKeyEntry(String
	 *      name, String password)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public KeyEntry getKeyEntry(String name, String password)
			throws PNXClientException {
		boolean flag = false;

		KeyEntry keyEntry = new KeyEntry();
		X509Cert x509Cert = null;
		JKey jKey = null;

		try {

			String tempPassword = password;

			// The two attempts use opposite password forms. With bind "1" the derived password is
			// tried first and the raw one on retry; otherwise the raw one is tried first and the
			// derived one on retry.
			if (this.bind.equals("1")) {
				password = CommonUtil.genPassWord(context, password);
			} else {
				tempPassword = CommonUtil.genPassWord(context, password);
			}

			// getJKey takes only the store password and alias, so the private key password has to
			// be set on ksm before the call.
			this.ksm.setPrivateKeyPassWord(password);

			// The certificate needs only the store password, so it is read before any private key
			// password is tried.
			x509Cert = ksm.getCertEntry(CertConfigConstant.KEYSTOREFILEPATH(),
					KEYSTOREPASSWORD, name);

			try {

				jKey = ksm.getJKey(CertConfigConstant.KEYSTOREFILEPATH(),
						KEYSTOREPASSWORD, name);

			} catch (Exception e) {

				MLog.e("getKeyEntry", "Exception", e);
				// The first failure is logged and swallowed, and the flag triggers a second
				// attempt with the other password form.
				flag = true;
			}

			// Retry with the alternative password form
			if (flag) {
				try {

					// If this retry also fails, the exception is rethrown and the outer catch
					// wraps it.
					this.ksm.setPrivateKeyPassWord(tempPassword);

					jKey = ksm.getJKey(CertConfigConstant.KEYSTOREFILEPATH(),
							KEYSTOREPASSWORD, name);

				} catch (Exception e) {
					MLog.e("getKeyEntry", "Exception", e);
					throw e;
				}
			}

			keyEntry.setAilas(name);
			keyEntry.setCert(x509Cert);
			keyEntry.setKey(jKey);
			return keyEntry;

		} catch (Exception e) {
			// Any failure, whether from genPassWord, the certificate read or both key attempts,
			// surfaces as PNXClientException "C0000202".
			MLog.e(TAG, "Read keyStorage fail,May be a wrong password", e);
			throw new PNXClientException("C0000202", e);
		}
	}

	/**
	 * 
	 * @see cn.com.talvevo.mctk.common.handler.ICommonExtHandler#setPrivateKeyPassWord(String
	 *      password)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setPrivateKeyPassWord(String password)
			throws PNXClientException {
		// Only bind "1" transforms the password here, and there is no fallback to the other form
		// as in getKeyEntry.
		if (this.bind.equals("1")) {

			try {
				password = CommonUtil.genPassWord(context, password);
			} catch (PNXClientException e) {
				e.printStackTrace();
				throw new PNXClientException("C0000202", e);
			}
		}

		this.ksm.setPrivateKeyPassWord(password);

	}

	/**
	 * 
	 * @see cn.com.talvevo.mctk.common.handler.ICommonExtHandler#getPublicKeyEntry(String
	 *      name)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public KeyEntry getPublicKeyEntry(String name) throws PNXClientException {

		KeyEntry keyEntry = new KeyEntry();
		X509Cert x509Cert = null;
		JKey jKey = null;

		try {

			x509Cert = ksm.getCertEntry(CertConfigConstant.KEYSTOREFILEPATH(),
					KEYSTOREPASSWORD, name);

			// If getCertEntry returns null, the NullPointerException raised here is caught and
			// reported as "C0000202".
			jKey = x509Cert.getPublicKey();

			keyEntry.setAilas(name);
			keyEntry.setCert(x509Cert);
			keyEntry.setKey(jKey);
			return keyEntry;

		} catch (Exception e) {
			MLog.e("getPublicKeyEntry",
					"Read keyStorage fail May be a wrong password", e);
			throw new PNXClientException("C0000202", e);
		}
	}

	/**
	 * 
	 * @see cn.com.talvevo.mctk.common.handler.ICommonExtHandler#getPublicEncKeyEntry(String
	 *      name)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public KeyEntry getPublicEncKeyEntry(String name) throws PNXClientException {

		KeyEntry keyEntry = new KeyEntry();
		X509Cert x509Cert = null;
		JKey jKey = null;

		try {

			x509Cert = ksm.getCertEntry(CertConfigConstant.KEYSTOREFILEPATH(),
					KEYSTOREPASSWORD, name);

			// A missing certificate yields null instead of an exception, unlike getPublicKeyEntry.
			if (x509Cert == null) {
				MLog.i("getPublicEncKeyEntry", "x509Cert  cert is null......");
				return null;
			}

			jKey = x509Cert.getPublicKey();

			keyEntry.setAilas(name);
			keyEntry.setCert(x509Cert);
			keyEntry.setKey(jKey);
			return keyEntry;

		} catch (Exception e) {
			MLog.e("getPublicEncKeyEntry",
					"Read keyStorage fail May be a wrong password", e);
			throw new PNXClientException("C0000202", e);
		}
	}

	@Override
	public KeyEntry queryKeyEntry(String name, String password)
			throws PNXCertException, PNXClientException {
		// Lookup order: a .p12 file named after the alias in the working directory, then SM2 split
		// files, then the shared key store.
		String filePath = FileUtil.buildFilePathByChdir(name, ".p12");
		if (FileUtil.isFileExist(filePath)) {
			return CertFileUtil.loadSM2File(filePath, password, context, bind);
		} else if (CertFileUtil.isSm2SplitFileExists(name))
			return CertFileUtil
					.loadSM2SplitFile(name, password, context, bind);
		return getKeyEntry(name, password);
	}

	/**
	 * Supplies the KeyStoreManager that every lookup uses.
	 */
	public void setSoftCardManager(KeyStoreManager keyStoreManager) {
		this.ksm = keyStoreManager;
	}
}
