/*
 * Algorithm names pass unchanged. The provider name goes to JitJCEInterface.provider, so null or
 * "BC" gets the full BouncyCastle provider and an unknown name throws NoSuchProviderException.
 */
package cn.com.talvevo.ida.util.pki.jce;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * javax.crypto.KeyGenerator from the provider JitJCEInterface picks.
 */
public class JitKeyGenerator {

    public static javax.crypto.KeyGenerator getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return javax.crypto.KeyGenerator.getInstance(algorithm, JitJCEInterface.provider(provider));
    }
}
