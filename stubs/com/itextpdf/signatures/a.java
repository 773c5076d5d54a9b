// Stand-in for iText 7's BouncyCastle digest (shortened name signatures.a): message digests from
// BouncyCastle's provider, which knows SM3 as well as the SHA family.
package com.itextpdf.signatures;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class a implements i {
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    @Override
    public MessageDigest a(String hashAlgorithm) throws NoSuchAlgorithmException {
        String oid = f.c(hashAlgorithm);
        return MessageDigest.getInstance(oid == null ? hashAlgorithm : f.a(oid), PROVIDER);
    }
}
