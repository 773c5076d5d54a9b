// Stand-in for iText 7's signatures.IExternalDigest: a message
// digest by algorithm name.
package com.itextpdf.signatures;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public interface IExternalDigest {
    MessageDigest getMessageDigest(String hashAlgorithm) throws NoSuchAlgorithmException;
}
