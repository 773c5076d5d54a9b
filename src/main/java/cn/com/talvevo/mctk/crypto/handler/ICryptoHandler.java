package cn.com.talvevo.mctk.crypto.handler;

import cn.com.talvevo.mctk.common.handler.ICommonExtHandler;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.handler.ISessionHandler;

/**
 * What the crypto managers need from a key store: its key entries, the private key password
 * (or PIN) and the session that computes with them.
 */
public interface ICryptoHandler extends ICommonExtHandler, ILoadEnv, ISessionHandler {
}
