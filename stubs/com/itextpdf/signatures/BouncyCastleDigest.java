// Stand-in for iText 7's signatures.BouncyCastleDigest: message digests from
// BouncyCastle's provider, which knows SM3 as well as the SHA family.
package com.itextpdf.signatures;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BouncyCastleDigest implements IExternalDigest {
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    @Override
    public MessageDigest getMessageDigest(String hashAlgorithm) throws NoSuchAlgorithmException {
        String oid = DigestAlgorithms.getAllowedDigest(hashAlgorithm);
        return MessageDigest.getInstance(oid == null ? hashAlgorithm : DigestAlgorithms.getDigest(oid), PROVIDER);
    }
}
