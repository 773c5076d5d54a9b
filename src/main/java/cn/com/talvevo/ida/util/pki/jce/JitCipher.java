/*
 * Gets a javax.crypto.Cipher by the standard JCE lookup, using the provider JitJCEInterface gives
 * back instead of the name passed in.
 */
package cn.com.talvevo.ida.util.pki.jce;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * javax.crypto.Cipher from the provider JitJCEInterface picks.
 */
public class JitCipher {

    public static javax.crypto.Cipher getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, javax.crypto.NoSuchPaddingException {
        // The algorithm is passed on unchanged. Any NoSuchAlgorithm, NoSuchProvider or
        // NoSuchPadding exception reaches the caller as it is.
        return javax.crypto.Cipher.getInstance(algorithm, JitJCEInterface.provider(provider));
    }
}
