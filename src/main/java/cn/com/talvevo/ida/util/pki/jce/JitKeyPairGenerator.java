/*
 * The provider is resolved on each call by JitJCEInterface.provider: null or "BC" selects the full
 * BouncyCastle provider, and any other name must be registered. The algorithm name is not
 * rewritten.
 */
package cn.com.talvevo.ida.util.pki.jce;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * java.security.KeyPairGenerator from the provider JitJCEInterface picks.
 */
public class JitKeyPairGenerator {

    public static java.security.KeyPairGenerator getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return java.security.KeyPairGenerator.getInstance(algorithm, JitJCEInterface.provider(provider));
    }
}
