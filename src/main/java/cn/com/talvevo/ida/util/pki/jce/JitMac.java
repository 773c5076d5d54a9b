/*
 * Each call resolves the provider through JitJCEInterface.provider, where null or "BC" gives the
 * full BouncyCastle provider. The algorithm name goes to Mac.getInstance as given.
 */
package cn.com.talvevo.ida.util.pki.jce;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * javax.crypto.Mac from the provider JitJCEInterface picks.
 */
public class JitMac {

    public static javax.crypto.Mac getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return javax.crypto.Mac.getInstance(algorithm, JitJCEInterface.provider(provider));
    }
}
