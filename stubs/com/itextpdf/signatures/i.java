// Stand-in for iText 7's external digest interface (shortened name signatures.i): a message
// digest by algorithm name.
package com.itextpdf.signatures;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public interface i {
    MessageDigest a(String hashAlgorithm) throws NoSuchAlgorithmException;
}
