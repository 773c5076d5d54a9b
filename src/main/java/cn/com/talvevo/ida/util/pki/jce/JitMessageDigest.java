/*
 * Unlike JitKeyFactory, no algorithm name is remapped. The provider comes from
 * JitJCEInterface.provider, which throws NoSuchProviderException for a name other than null or
 * "BC" that is not registered.
 */
package cn.com.talvevo.ida.util.pki.jce;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * java.security.MessageDigest from the provider JitJCEInterface picks.
 */
public class JitMessageDigest {

    public static java.security.MessageDigest getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return java.security.MessageDigest.getInstance(algorithm, JitJCEInterface.provider(provider));
    }
}
