// Stand-in for iText 7's signatures.IExternalSignature: signs the
// bytes it is given (the DER of the CMS signed attributes) with its own key or device.
package com.itextpdf.signatures;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

public interface IExternalSignature {
    String getHashAlgorithm();

    String getEncryptionAlgorithm();

    byte[] sign(byte[] message) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException;
}
