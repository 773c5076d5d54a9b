package cn.com.talvevo.mctk.auth.manager;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.auth.constant.MessageCodeDesc;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;

/**
 * Signed credentials for signing in to an application: an attached PKCS#7 signature with the key
 * store's certificate.
 */
public class AuthenticationSupport extends PNXClientSupport<AuthenticationManager> {

	public AuthenticationSupport() {
		super(new AuthenticationManager());
	}

	public void setAuthHandler(IAuthHandler authHandler) {
		pnxManager.setHandler(authHandler);
	}

	/**
	 * @param alias the signing key's alias
	 * @param appId the application the credential is for; it is signed with the data
	 * @param pin the key's PIN or password
	 * @param data the original to sign (a generated one when empty)
	 * @return the credential: Base64 of the attached PKCS#7 signature
	 */
	public String createAuthCredential(String alias, String appId, String pin, String data) throws PNXAuthClientException {
		String original = data == null || data.isEmpty() ? null : (appId == null ? "" : appId) + data;
		return new String(Base64.encode(pnxManager.getCertSignData(alias, pin, original)));
	}

	@Override
	protected String getErrorInfo(String errorCode) {
		return MessageCodeDesc.getDesc(errorCode);
	}
}
