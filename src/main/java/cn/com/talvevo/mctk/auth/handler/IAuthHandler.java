package cn.com.talvevo.mctk.auth.handler;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.handler.ISessionHandler;

import java.io.IOException;

/**
 * The key store as the authentication sees it: the signing key and certificate, and the session.
 */
public interface IAuthHandler extends ILoadEnv, ISessionHandler {
	/**
	 * @param keySn the key's alias
	 * @param password its password or PIN
	 * @throws IOException when a soft key store cannot be read
	 */
	KeyEntry queryKeyEntry(String keySn, String password) throws PKIException, PNXClientException, PNXAuthClientException, IOException;
}
