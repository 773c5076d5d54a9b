/*
 * Exposes UIAS certificate operations by forwarding each call to the UIASCertManager that the
 * constructor hands to PNXClientSupport, which keeps it as pnxManager. setCertHandler passes a
 * handler on to that manager. An SMS code is requested with sendSmsWithIdentifyCode and then given
 * to genCerts as mCode. Listing, deletion and password change forward the same way, and
 * getErrorInfo resolves codes through PNXClientException's description table.
 */
package cn.com.talvevo.mctk.cert.support;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.manager.UIASCertManager;
import cn.com.talvevo.mctk.cert.pojo.ApplyResult;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.net.exception.NetException;

import java.util.List;

/**
 * Certificates from the UIAS CA: ask for an SMS code, then apply and download the certificates
 * for a new key (SM2, RSA or both), and manage them.
 */
public class UIASCertSupport extends PNXClientSupport<UIASCertManager> {

	/**
	 * Each support builds its own manager, so separate instances share no manager state.
	 */
	public UIASCertSupport() {
		super(new UIASCertManager());
	}

	public void setCertHandler(ICertHandler certHandler) {
		pnxManager.setCertHandler(certHandler);
	}

	public ApplyResult sendSmsWithIdentifyCode(String mId, String ip, int port) throws PNXCertException, NetException {
		return pnxManager.sendSmsWithIdentifyCode(mId, ip, port);
	}

	/**
	 * @param certType "SM2", "RSA" or "RSA-SM2"
	 */
	public boolean genCerts(String mCode, String password, String ip, int port, int size, String certType)
			throws PNXCertException, NetException {
		return pnxManager.genCerts(mCode, password, ip, port, size, certType);
	}

	public List<CertEntry> getCertList() throws PNXCertException {
		return pnxManager.getCertList();
	}

	public boolean deleteCert(String alias) throws PNXCertException {
		return pnxManager.deleteCert(alias);
	}

	/**
	 * Unlike the other operations this declares no exception; the caller sees only the boolean.
	 */
	public boolean changeCertPwd(String alias, String oldPwd, String newPwd) {
		return pnxManager.changeCertPwd(alias, oldPwd, newPwd);
	}

	@Override
	protected String getErrorInfo(String errorCode) {
		// Unlisted codes come back as the code itself, and null gives null.
		return PNXClientException.ClientCodeDesc.getDesc(errorCode);
	}
}
