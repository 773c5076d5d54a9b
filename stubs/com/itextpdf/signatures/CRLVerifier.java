// Stand-in for iText 7's signatures.CRLVerifier: checks a signing certificate
// against CRLs its issuer signed and that were current at the date; results of the next verifier
// in the chain (if any) are added.
package com.itextpdf.signatures;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CRLVerifier {
    private final CRLVerifier next;
    private final List<X509CRL> crls;

    public CRLVerifier(CRLVerifier next, List<X509CRL> crls) {
        this.next = next;
        this.crls = crls == null ? new ArrayList<>() : crls;
    }

    public List<VerificationOK> verify(X509Certificate signCert, X509Certificate issuerCert, Date signDate)
            throws VerificationException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, CertificateException {
        List<VerificationOK> result = new ArrayList<>();
        for (X509CRL crl : crls) {
            if (!crl.getIssuerX500Principal().equals(signCert.getIssuerX500Principal())) {
                continue;
            }
            if (issuerCert != null) {
                try {
                    crl.verify(issuerCert.getPublicKey());
                } catch (GeneralSecurityException e) {
                    continue;
                }
            }
            if (signDate.before(crl.getThisUpdate()) || (crl.getNextUpdate() != null && signDate.after(crl.getNextUpdate()))) {
                continue;
            }
            if (crl.isRevoked(signCert)) {
                throw new VerificationException(signCert, "The certificate has been revoked.");
            }
            // The stub adds one result per matching CRL, naming its thisUpdate; iText's
            // CRLVerifier adds a single result that counts the valid CRLs.
            result.add(new VerificationOK(signCert, CRLVerifier.class, "Valid CRLs found: " + crl.getThisUpdate()));
        }
        // Nothing is fetched online here, unlike iText when no CRL was found and online checking
        // is allowed.
        if (next != null) {
            result.addAll(next.verify(signCert, issuerCert, signDate));
        }
        return result;
    }
}
