/*
 * Provider lookup goes through JitJCEInterface.provider, so null or "BC" means the full
 * BouncyCastle provider even on Android. Signature algorithm names are passed through untouched.
 */
package cn.com.talvevo.ida.util.pki.jce;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * java.security.Signature from the provider JitJCEInterface picks.
 */
public class JitSignature {

    public static java.security.Signature getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return java.security.Signature.getInstance(algorithm, JitJCEInterface.provider(provider));
    }
}
