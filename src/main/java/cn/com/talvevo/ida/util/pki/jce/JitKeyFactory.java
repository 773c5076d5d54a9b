package cn.com.talvevo.ida.util.pki.jce;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * java.security.KeyFactory from the provider JitJCEInterface picks. SM2 and ECIES keys are EC keys
 * (X.509 SPKI / PKCS#8 with id-ecPublicKey), so "SM2" and "ECIES" are asked for as "EC".
 */
public class JitKeyFactory {

    public static KeyFactory getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        if ("SM2".equalsIgnoreCase(algorithm) || "ECIES".equalsIgnoreCase(algorithm)) {
            algorithm = "EC";
        }
        return KeyFactory.getInstance(algorithm, JitJCEInterface.provider(provider));
    }
}
