// Stand-in for iText 7's signatures.VerificationException: a certificate failed a check.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class VerificationException extends GeneralSecurityException {
    public VerificationException(Certificate certificate, String message) {
        super("Certificate " + (certificate instanceof X509Certificate
                ? ((X509Certificate) certificate).getSubjectX500Principal().toString() : "unknown") + " failed: " + message);
    }
}
