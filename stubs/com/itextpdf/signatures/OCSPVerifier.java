// Stand-in for iText 7's signatures.OCSPVerifier: checks a signing certificate
// against OCSP responses signed by its issuer (or a responder certificate the issuer signed) and
// current at the date; results of the next verifier in the chain (if any) are added.
package com.itextpdf.signatures;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class OCSPVerifier {
    private final OCSPVerifier next;
    private final List<BasicOCSPResp> responses;

    public OCSPVerifier(OCSPVerifier next, List<BasicOCSPResp> responses) {
        this.next = next;
        this.responses = responses == null ? new ArrayList<>() : responses;
    }

    public List<VerificationOK> verify(X509Certificate signCert, X509Certificate issuerCert, Date signDate)
            throws VerificationException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, CertificateException {
        List<VerificationOK> result = new ArrayList<>();
        if (issuerCert != null) {
            for (BasicOCSPResp response : responses) {
                try {
                    if (!signedByIssuer(response, issuerCert)) {
                        continue;
                    }
                    for (SingleResp single : response.getResponses()) {
                        if (!single.getCertID().getSerialNumber().equals(signCert.getSerialNumber())
                                || !single.getCertID().matchesIssuer(new JcaX509CertificateHolder(issuerCert),
                                        new JcaDigestCalculatorProviderBuilder().build())) {
                            continue;
                        }
                        // A response without nextUpdate has no upper bound here, while iText
                        // treats it as current only until thisUpdate plus 180 seconds.
                        if (signDate.before(single.getThisUpdate())
                                || (single.getNextUpdate() != null && signDate.after(single.getNextUpdate()))) {
                            continue;
                        }
                        if (single.getCertStatus() != CertificateStatus.GOOD) {
                            throw new VerificationException(signCert, "The OCSP response does not say the certificate is good.");
                        }
                        // The stub adds one result per matching single response; iText's
                        // OCSPVerifier adds one result that counts the valid responses.
                        result.add(new VerificationOK(signCert, OCSPVerifier.class, "Valid OCSPs found: " + single.getThisUpdate()));
                    }
                } catch (OCSPException | OperatorCreationException e) {
                    // An unreadable response counts as no answer
                }
            }
        }
        // No OCSP request is sent here, unlike iText when no valid response was found and online
        // checking is allowed.
        if (next != null) {
            result.addAll(next.verify(signCert, issuerCert, signDate));
        }
        return result;
    }

    private static boolean signedByIssuer(BasicOCSPResp response, X509Certificate issuerCert)
            throws OCSPException, OperatorCreationException, CertificateException {
        JcaContentVerifierProviderBuilder builder = new JcaContentVerifierProviderBuilder();
        if (response.isSignatureValid(builder.build(issuerCert.getPublicKey()))) {
            return true;
        }
        for (X509CertificateHolder responder : response.getCerts()) {
            try {
                if (responder.isSignatureValid(builder.build(issuerCert.getPublicKey()))
                        && response.isSignatureValid(builder.build(responder))) {
                    return true;
                }
            } catch (org.bouncycastle.cert.CertException e) {
                // Not this one
            }
        }
        return false;
    }

}
