// Stand-in for iText 7's signatures.PrivateKeySignature: signs with a local
// private key through JCA ("<hash>with<RSA|ECDSA|SM2>"); an EC key on the SM2 curve signs as SM2.
package com.itextpdf.signatures;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;

import org.bouncycastle.asn1.gm.GMNamedCurves;

/**
 * iText names the encryption algorithm after the key's own algorithm and calls any EC key ECDSA.
 * Here only RSA, EC/ECDSA and SM2 keys are accepted, so a DSA key throws IllegalArgumentException.
 */
public class PrivateKeySignature implements IExternalSignature {
    private final PrivateKey privateKey;
    private final String hashAlgorithm;
    private final String encryptionAlgorithm;
    private final String provider;

    public PrivateKeySignature(PrivateKey privateKey, String hashAlgorithm, String provider) {
        this.privateKey = privateKey;
        String oid = DigestAlgorithms.getAllowedDigest(hashAlgorithm);
        this.hashAlgorithm = oid == null ? hashAlgorithm : DigestAlgorithms.getDigest(oid);
        this.provider = provider;
        String algorithm = privateKey.getAlgorithm();
        if ("RSA".equalsIgnoreCase(algorithm)) {
            encryptionAlgorithm = "RSA";
        } else if ("SM2".equalsIgnoreCase(algorithm) || (privateKey instanceof ECPrivateKey
                && ((ECPrivateKey) privateKey).getParams().getOrder().equals(GMNamedCurves.getByName("sm2p256v1").getN()))) {
            encryptionAlgorithm = "SM2";
        } else if ("EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)) {
            encryptionAlgorithm = "ECDSA";
        } else {
            throw new IllegalArgumentException("Unsupported key algorithm: " + algorithm);
        }
    }

    @Override
    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    @Override
    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    @Override
    public byte[] sign(byte[] message) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        String algorithm = hashAlgorithm.replace("-", "") + "with" + encryptionAlgorithm;
        Signature signature = provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
        signature.initSign(privateKey);
        signature.update(message);
        return signature.sign();
    }
}
