/*
 * The algorithm is passed as given. The provider name resolves through JitJCEInterface.provider:
 * null or "BC" gets the full BouncyCastle provider, and other names must already be registered.
 */
package cn.com.talvevo.ida.util.pki.jce;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * javax.crypto.SecretKeyFactory from the provider JitJCEInterface picks.
 */
public class JitSecretKeyFactory {

    public static javax.crypto.SecretKeyFactory getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return javax.crypto.SecretKeyFactory.getInstance(algorithm, JitJCEInterface.provider(provider));
    }
}
