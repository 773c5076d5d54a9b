package cn.com.talvevo.mctk.cert.support;

import android.content.Context;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.P10Enum;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Certificates of the key store: request a P10, import the issued certificates (P7B, single or
 * sign + encryption pair), list, delete, and the PIN (verify, change, unlock).
 */
public class CertSupport {
	private static final String TAG = "CertSupport";
	private static final long DAY = 24L * 3600 * 1000;
	private Context context;
	private String bind;
	private ICertHandler certHandler;

	public void setbind(Context context, String bind) {
		this.context = context;
		this.bind = bind;
	}

	public void setCertHandler(ICertHandler certHandler) {
		this.certHandler = certHandler;
	}

	/**
	 * Makes a key pair and its P10.
	 * @param dn the request's subject
	 * @param pin the key store's PIN
	 * @param keyLength key size (SM2 keys are 256 bits whatever is given)
	 * @param algorithm "SM2" or "RSA"
	 * @return the P10, Base64
	 */
	public String requestP10WitchCredential(String dn, String pin, int keyLength, String algorithm) throws PNXCertException {
		try {
			P10RequestData p10 = certHandler.genP10RequestWithSubject(dn, algorithm, keyLength, pin);
			if (p10 == null || p10.getP10Request() == null) {
				throw new PNXCertException("SM2".equalsIgnoreCase(algorithm) ? "C0100107" : "C0100108");
			}
			return p10.getP10Request();
		} catch (Exception e) {
			throw wrap("requestP10WitchCredential", e, "SM2".equalsIgnoreCase(algorithm) ? "C0100107" : "C0100108");
		}
	}

	/**
	 * A P10 for the certificate of alias: DELAY renews it on the same key, UPDATE makes a new key
	 * with the same subject.
	 */
	public String getP10ByAlias(P10Enum p10Enum, String alias, String pin) throws PNXCertException {
		try {
			KeyEntry entry = certHandler.getKeyEntry(alias, pin);
			if (entry == null) {
				throw new PNXCertException("C0100125");
			}
			X509Cert cert = entry.getCert();
			boolean sm2 = CommonUtil.isSM2Cert(cert);
			P10RequestData p10;
			if (p10Enum == P10Enum.DELAY) {
				p10 = certHandler.genUpdatedP10Request(cert.getSubject(), sm2 ? "SM2" : "RSA", entry);
			} else {
				p10 = certHandler.genP10RequestWithSubject(cert.getSubject(), sm2 ? "SM2" : "RSA", sm2 ? 256 : 2048, pin);
			}
			if (p10 == null || p10.getP10Request() == null) {
				throw new PNXCertException(sm2 ? "C0100107" : "C0100108");
			}
			return p10.getP10Request();
		} catch (Exception e) {
			throw wrap("getP10ByAlias", e, "C0100107");
		}
	}

	/**
	 * Imports the certificates issued for a waiting P10 request: the request is found by the
	 * certificate's public key.
	 * @param pin the key store's PIN
	 * @param algorithm "SM2" or "RSA"
	 * @param p7b the signing certificate (P7B or certificate, Base64)
	 * @param doubleP7b the encryption certificate, or empty for a single certificate
	 * @param encPrivKey the encryption key pair's envelope, Base64 (double only)
	 * @param sessionKeyAlg its symmetric algorithm (RSA double only)
	 * @param sessionKey the encrypted session key, Base64 (RSA double only)
	 */
	public boolean importCertWithP7b(String pin, String algorithm, String p7b, String doubleP7b, String encPrivKey,
			String sessionKeyAlg, String sessionKey) throws PNXCertException {
		try {
			X509Cert[] certs = new P7B().parseP7b(p7b);
			PubFileVo pub = certHandler.getPubCertFileWithP7b(certs, pin);
			save(pub.getAlias(), pin, algorithm, pub.getCert(), doubleP7b, encPrivKey, sessionKeyAlg, sessionKey);
			FileUtil.deleteFile(pub.getPath());
			return true;
		} catch (Exception e) {
			throw wrap("importCertWithP7b", e, "C0100103");
		}
	}

	/**
	 * Imports certificates for an existing key, named by alias (renewal).
	 */
	public boolean importCertbyAlias(String alias, String pin, String p7b, String doubleP7b, String encPrivKey,
			String sessionKeyAlg, String sessionKey) throws PNXCertException {
		try {
			KeyEntry entry = certHandler.getKeyEntry(alias, pin);
			if (entry == null) {
				throw new PNXCertException("C0100125");
			}
			X509Cert[] certs = new P7B().parseP7b(p7b);
			X509Cert signCert = null;
			byte[] keyPub = entry.getCert().getPublicKey().getKey();
			for (X509Cert c : certs) {
				if (java.util.Arrays.equals(keyPub, c.getPublicKey().getKey())) {
					signCert = c;
				}
			}
			if (signCert == null) {
				throw new PNXCertException("C0100111");
			}
			String algorithm = CommonUtil.isSM2Cert(signCert) ? "SM2" : "RSA";
			save(alias, pin, algorithm, signCert, doubleP7b, encPrivKey, sessionKeyAlg, sessionKey);
			return true;
		} catch (Exception e) {
			throw wrap("importCertbyAlias", e, "C0100103");
		}
	}

	private void save(String alias, String pin, String algorithm, X509Cert signCert, String doubleP7b, String encPrivKey,
			String sessionKeyAlg, String sessionKey) throws Exception {
		boolean sm2 = "SM2".equalsIgnoreCase(algorithm);
		if (CommonUtil.isEmpty(doubleP7b)) {
			if (sm2) {
				certHandler.saveSm2SignleWithP7b(alias, pin, signCert, algorithm);
			} else {
				certHandler.saveRsaSignleWithP7b(alias, signCert, signCert.getSubject());
			}
			return;
		}
		X509Cert encCert = new P7B().parseP7b(doubleP7b)[0];
		CertResponse response = new CertResponse();
		response.setType(algorithm);
		response.setP7b(new String(Base64.encode(signCert.getEncoded())));
		response.setDoubleP7b(doubleP7b);
		response.setDoubleEncryptedPrivateKey(encPrivKey);
		response.setSessionKeyAlg(sessionKeyAlg);
		response.setDoubleEncryptedSessionKey(sessionKey);
		if (sm2) {
			certHandler.saveSm2DoubleWithP7b(alias, pin, signCert, encCert, response, sessionKey);
		} else {
			certHandler.saveRsaDoubleWithP7b(signCert, encCert, response, signCert.getSubject(), alias);
		}
	}

	public boolean deleteCert(String alias, String pin) throws PNXCertException {
		try {
			return certHandler.delKeyEntry(alias, pin);
		} catch (Exception e) {
			throw wrap("deleteCert", e, "C0100301");
		}
	}

	/** @throws PNXCertException with the key store's error as its cause when the PIN is wrong */
	public boolean verifyPwd(String alias, String pin) throws PNXCertException {
		try {
			if (certHandler.getKeyEntry(alias, pin) == null) {
				throw new PNXCertException("C0100125");
			}
			return true;
		} catch (Exception e) {
			throw wrap("verifyPwd", e, "C0100701");
		}
	}

	public boolean changeJHardPin(String oldPin, String newPin) throws PNXCertException {
		try {
			return certHandler.changePassword(null, oldPin, newPin);
		} catch (Exception e) {
			throw wrap("changeJHardPin", e, "C0100401");
		}
	}

	/** sets a new user PIN with the admin PIN set in PKIConstant */
	public boolean unLockUserPin(String newPin) throws PKIException {
		return certHandler.unblockpincode(newPin, PKIConstant.getJAdminPassword());
	}

	public List<CertEntry> getCertList() throws PNXCertException {
		List<CertEntry> out = new ArrayList<CertEntry>();
		try {
			List<KeyEntry> entries = certHandler.getKeyEntryList();
			if (entries == null) {
				return out;
			}
			for (KeyEntry e : entries) {
				X509Cert cert = e.getCert();
				if (cert == null) {
					continue;
				}
				CertEntry c = new CertEntry();
				c.setAilas(e.getAilas());
				c.setIssuer(cert.getIssuer());
				c.setSubject(cert.getSubject());
				c.setNotBefore(cert.getNotBefore());
				c.setNotAfter(cert.getNotAfter());
				c.setSerialNumber(cert.getSerialNumber());
				c.setStringSerialNumber(cert.getStringSerialNumber());
				c.setVersion(cert.getVersion());
				c.setSignalGid(cert.getSignatureAlgName());
				c.setKeyType(CommonUtil.isSM2Cert(cert) ? "SM2" : "RSA");
				c.setExpireFlag(expireFlag(cert.getNotAfter()));
				c.setBase64Cert(new String(Base64.encode(cert.getEncoded())));
				out.add(c);
			}
			return out;
		} catch (Exception e) {
			throw wrap("getCertList", e, "C0100001");
		}
	}

	/** "2" expired, "3" expiring within 30 days, "1" valid */
	private static String expireFlag(Date notAfter) {
		if (notAfter == null) {
			return "";
		}
		long left = notAfter.getTime() - System.currentTimeMillis();
		return left < 0 ? "2" : left <= 30 * DAY ? "3" : "1";
	}

	/**
	 * A PNXCertException keeps its code; a key store error (PNXClientException, PKIException)
	 * becomes the cause of a PNXCertException with its own code; anything else gets fallback.
	 */
	private static PNXCertException wrap(String where, Exception e, String fallback) {
		MLog.e(TAG, where, e);
		if (e instanceof PNXCertException) {
			return (PNXCertException) e;
		}
		if (e instanceof PNXClientException) {
			PNXClientException c = (PNXClientException) e;
			return new PNXCertException(c.getErrorCode(), c.getErrorDesc(), c);
		}
		if (e instanceof PKIException) {
			PKIException p = (PKIException) e;
			String code = CommonUtil.isEmpty(p.getErrCode()) ? fallback : p.getErrCode();
			return new PNXCertException(code, p.getErrDesc(), new PNXClientException(code, p.getErrDesc(), p));
		}
		return new PNXCertException(fallback, e);
	}
}
