package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.Session;

/**
 * A handler that opens the crypto session of its key store.
 */
public interface ISessionHandler {
	Session getSession() throws PKIException;
}
