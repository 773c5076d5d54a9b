package cn.com.talvevo.mctk.auth.manager;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.auth.constant.MessageCodeDesc;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;

/**
 * Answers a gateway's challenge (the original it asks to be signed) with the key store's
 * certificate.
 */
public class AuthAskSupport extends PNXClientSupport<AuthenticationManager> {

	public AuthAskSupport() {
		super(new AuthenticationManager());
	}

	public void setAuthHandler(IAuthHandler authHandler) {
		pnxManager.setHandler(authHandler);
	}

	/** @return Base64 of the attached PKCS#7 signature over original */
	public String signOriginal(String alias, String pin, String original) throws PNXAuthClientException {
		return new String(Base64.encode(pnxManager.getCertSignData(alias, pin, original)));
	}

	@Override
	protected String getErrorInfo(String errorCode) {
		return MessageCodeDesc.getDesc(errorCode);
	}
}
