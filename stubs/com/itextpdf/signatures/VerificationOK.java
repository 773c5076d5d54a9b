// Stand-in for iText 7's signatures.VerificationOK: a certificate found
// good by a verifier, with why.
package com.itextpdf.signatures;

import java.security.cert.X509Certificate;

public class VerificationOK {
    private final X509Certificate certificate;
    private final Class<?> verifierClass;
    private final String message;

    public VerificationOK(X509Certificate certificate, Class<?> verifierClass, String message) {
        this.certificate = certificate;
        this.verifierClass = verifierClass;
        this.message = message;
    }

    @Override
    public String toString() {
        return certificate.getSubjectX500Principal() + " verified with " + verifierClass.getSimpleName() + ": " + message;
    }
}
