/*
 * Signs a PDF with a visible image signature and verifies a PDF's signatures, reporting results on
 * standard output. sign appends a detached signature as a new revision. verifySignatures opens a
 * file and, for each signature, calls verifySignature, which checks integrity and prints each
 * chain certificate through showCertificateInfo. It then runs checkRevocation once for the signing
 * time and once for now. inspectSignature gives a more detailed report and returns the accumulated
 * permissions, so a caller can chain it across signatures. Exceptions from one check are caught
 * and printed so the remaining checks and signatures still run.
 */
package com.callelor.pdf.signatures;

import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfString;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.kernel.pdf.annot.PdfAnnotation;
import com.itextpdf.kernel.pdf.annot.PdfWidgetAnnotation;
import com.itextpdf.signatures.PdfSignatureAppearance;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.SignatureUtil;
import com.itextpdf.signatures.VerificationException;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.itextpdf.signatures.CRLVerifier;
import com.itextpdf.signatures.CertificateInfo;
import com.itextpdf.signatures.OCSPVerifier;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.PrivateKeySignature;
import com.itextpdf.signatures.SignaturePermissions;
import com.itextpdf.signatures.VerificationOK;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Signs PDF documents and verifies their signatures
 */
public class SignAndVerify {
    /**
     * Writes a signed copy of src to dest and returns dest. chain must start with the certificate
     * matching pk; digestAlgorithm and the provider name go to PrivateKeySignature, and subfilter
     * selects CMS or CAdES encoding.
     */
    public static String sign(String src, String dest,
                              Certificate[] chain, PrivateKey pk,
                              String digestAlgorithm, String provider, PdfSigner.CryptoStandard subfilter,
                              String signatureText, String reason, String location, String signatureImagePath)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        // Creating the reader and the signer
        try (PdfReader reader = new PdfReader(src); FileOutputStream os = new FileOutputStream(dest)) {
            StampingProperties properties = new StampingProperties();
            // Append mode writes the signature as an incremental update, leaving earlier bytes and
            // any existing signatures untouched.
            properties.useAppendMode();
            PdfSigner signer = new PdfSigner(reader, os, properties);


            // Creating the appearance
            PdfSignatureAppearance appearance = signer.getSignatureAppearance()
                    .setReason(reason)
                    .setLocation(location)
                    .setLayer2Text(signatureText)
                    .setSignatureGraphic(ImageDataFactory.create(signatureImagePath))
                    .setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC)
                    .setReuseAppearance(false);
            // Draws the signature image at a quarter of its size inside the field.
            appearance.setImageScale((float) 0.25);
            // Rectangle takes x, y, width, height, so the field spans llx 300, lly 400 to urx 400,
            // ury 475 on page 1.
            appearance.setPageRect(new Rectangle(300, 400, 100, 75)).setPageNumber(1);
            // Creating the signature
            String sigName = "sig";
            // Each call uses the same field name.
            signer.setFieldName(sigName);

            PrivateKeySignature pks = new PrivateKeySignature(pk, digestAlgorithm, provider);
            // No CRL, OCSP or timestamp client is passed, so the signature embeds no revocation
            // data or timestamp; size 0 lets iText estimate the space reserved for the signature.
            signer.signDetached(new BouncyCastleDigest(), pks, chain, null, null, null, 0, subfilter);
        }
        return dest;
    }

    public static PdfPKCS7 verifySignature(SignatureUtil signUtil, String name) {
        System.out.println("Signature covers whole document: " + signUtil.signatureCoversWholeDocument(name));
        System.out.println("Document revision: " + signUtil.getRevision(name) + " of " + signUtil.getTotalRevisions());
        PdfPKCS7 pkcs7 = signUtil.readSignatureData(name);
        // isTsp tells whether this is a document timestamp rather than a signer's signature.
        System.out.println("Integrity check isTsp? " + pkcs7.isTsp());
        try {
            System.out.println("Integrity check OK? " + pkcs7.verifySignatureIntegrityAndAuthenticity());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Integrity check OK? Exception ex");
        }


        Certificate[] pkc = pkcs7.getSignCertificateChain();
        Calendar cal = pkcs7.getSignDate();
        for (int k = 0; k < pkc.length; ++k) {
            X509Certificate cert = (X509Certificate)pkc[k];
            System.out.println("=== Certificate " + k + " ===");
            showCertificateInfo(cert, cal.getTime());
        }
        // Treats the first chain entry as the signing certificate and the second, when present, as
        // its issuer; a one-certificate chain passes null as issuer.
        X509Certificate signCert = (X509Certificate)pkc[0];
        X509Certificate issuerCert = pkc.length > 1 ? (X509Certificate)pkc[1] : null;
        System.out.println("=== Checking validity of the document at the time of signing ===");
        try {
            // Revocation is checked at the signing time and again at the current time; an
            // exception from either is printed without stopping the other.
            checkRevocation(pkcs7, signCert, issuerCert, cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("=== Checking validity of the document today ===");
        try {
            checkRevocation(pkcs7, signCert, issuerCert, new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pkcs7;
    }

    /**
     * Verifies a signature and prints the result to the console.
     * @param name the signature field name
     */
    public static SignaturePermissions inspectSignature(PdfDocument document, SignatureUtil signUtil, PdfAcroForm acroForm,
                                          String name, SignaturePermissions lastFields) throws NoSuchAlgorithmException {
        // Only fields with a widget get a position report; break leaves just the inner page loop,
        // so the last page holding a matching signature annotation sets pageNum, and 0 means none
        // matched.
        if (acroForm.getField(name).getWidgets() != null && acroForm.getField(name).getWidgets().size() > 0) {
            PdfWidgetAnnotation annotation = acroForm.getField(name).getWidgets().get(0);
            Rectangle annotationBox = annotation.getRectangle().toRectangle();
            int pageNum = 0;
            for (int i = 1; i <= document.getNumberOfPages(); ++i) {
                PdfPage page = document.getPage(i);
                for (PdfAnnotation a : page.getAnnotations()) {
                    System.out.println();
                    if (PdfName.Sig.equals(a.getPdfObject().get(PdfName.FT)) && name.equals(a.getPdfObject().get(PdfName.T).toString())) {
                        pageNum = document.getPageNumber(page);
                        break;
                    }
                }
            }

            if (annotationBox.getWidth() == 0 || annotationBox.getHeight() == 0) {
                System.out.println("Invisible signature");
            } else {
                System.out.println(String.format("Field on page %s; llx: %s, lly: %s, urx: %s; ury: %s", pageNum, annotationBox.getLeft(), annotationBox.getBottom(), annotationBox.getRight(), annotationBox.getTop()));
            }
        }

        System.out.println("Signature covers whole document: " + signUtil.signatureCoversWholeDocument(name));
        System.out.println("Document revision: " + signUtil.getRevision(name) + " of " + signUtil.getTotalRevisions());
        PdfPKCS7 pkcs7 = signUtil.readSignatureData(name);
        try {
            // Verification errors are caught and printed so the rest of the report still appears.
            System.out.println("Integrity check OK? " + pkcs7.verifySignatureIntegrityAndAuthenticity());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Integrity check OK? Exception ex");
        }
        System.out.println("Integrity check isTsp? " + pkcs7.isTsp());
        System.out.println("Digest algorithm: " + pkcs7.getHashAlgorithm());
        System.out.println("Encryption algorithm: " + pkcs7.getEncryptionAlgorithm());
        System.out.println("Filter subtype: " + pkcs7.getFilterSubtype());
        X509Certificate cert = pkcs7.getSigningCertificate();
        System.out.println("Name of the signer: " + CertificateInfo.getSubjectFields(cert).getField("CN"));
        if (pkcs7.getSignName() != null)
            System.out.println("Alternative name of the signer: " + pkcs7.getSignName());
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
        System.out.println("Signed on: " + date_format.format(pkcs7.getSignDate().getTime()));
        if (pkcs7.getTimeStampDate() != null) {
            System.out.println("TimeStamp: " + date_format.format(pkcs7.getTimeStampDate().getTime()));
            TimeStampToken ts = pkcs7.getTimeStampToken();
            System.out.println("TimeStamp service: " + ts.getTimeStampInfo().getTsa());
            System.out.println("Timestamp verified? " + pkcs7.verifyTimestampImprint());
        }
        System.out.println("Location: " + pkcs7.getLocation());
        System.out.println("Reason: " + pkcs7.getReason());

        PdfDictionary sigDict = signUtil.getSignatureDictionary(name);
        PdfString contact = sigDict.getAsString(PdfName.ContactInfo);
        if (contact != null)
            System.out.println("Contact info: " + contact.toUnicodeString());

        // lastFields carries the restrictions of earlier signatures, so calls must follow signing
        // order with each returned value passed to the next call.
        SignaturePermissions fields = new SignaturePermissions(sigDict, lastFields);
        System.out.println("Signature type: " + (fields.isCertification() ? "certification" : "approval"));
        System.out.println("Filling out fields allowed: " + fields.isFillInAllowed());
        System.out.println("Adding annotations allowed: " + fields.isAnnotationsAllowed());
        for (SignaturePermissions.FieldLock lock : fields.getFieldLocks()) {
            System.out.println("Lock: " + lock.toString());
        }
        return fields;
    }

    public static void verifySignatures(String path) throws IOException {
        System.out.println(path);
        // The document is closed only after all signatures are processed; an exception from
        // opening the file propagates as IOException.
        PdfDocument document = new PdfDocument(new PdfReader(path));
        PdfAcroForm.getAcroForm(document, false);

        SignatureUtil signUtil = new SignatureUtil(document);
        List<String> names = signUtil.getSignatureNames();
        for (String name : names) {
            System.out.println("===== " + name + " =====");
            // Each signature is checked on its own, so a failure in one is printed and the loop
            // moves on.
            try {
                verifySignature(signUtil, name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        document.close();
        System.out.println();
    }

    public static void checkRevocation(PdfPKCS7 pkcs7, X509Certificate signCert, X509Certificate issuerCert, Date date)
            throws VerificationException, IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, CertificateException {
        // Only the OCSP response embedded in the signature is used; OCSPVerifier is given no
        // parent verifier to fall back on.
        List<BasicOCSPResp> ocsps = new ArrayList<BasicOCSPResp>();
        if (pkcs7.getOcsp() != null)
            ocsps.add(pkcs7.getOcsp());
        List<VerificationOK> result = new OCSPVerifier(null, ocsps).verify(signCert, issuerCert, date);

        // Fall back to CRLs when OCSP gave no result
        if (result.size() == 0) {
            List<X509CRL> crls = new ArrayList<X509CRL>();
            if (pkcs7.getCRLs() != null)
                for (CRL crl : pkcs7.getCRLs())
                    crls.add((X509CRL)crl);
            result.addAll(new CRLVerifier(null, crls).verify(signCert, issuerCert, date));
        }

        // An empty result means neither OCSP nor CRL data confirmed the certificate at the given
        // date.
        if (result.size() == 0)
            System.out.println("The signing certificate couldn't be verified");
        else {
            for (VerificationOK status : result)
                System.out.println(status);
        }
    }

    /**
     * Prints issuer, subject and validity bounds in UTC, then checks validity at signDate and at
     * the current time separately so both outcomes are shown.
     */
    public static void showCertificateInfo(X509Certificate cert, Date signDate) {
        System.out.println("Issuer: " + cert.getIssuerDN());
        System.out.println("Subject: " + cert.getSubjectDN());
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        date_format.setTimeZone(TimeZone.getTimeZone("Universal"));
        System.out.println("Valid from: " + date_format.format(cert.getNotBefore()));
        System.out.println("Valid to: " + date_format.format(cert.getNotAfter()));
        try {
            cert.checkValidity(signDate);
            System.out.println("The certificate was valid at the time of signing.");
        } catch (CertificateExpiredException e) {
            System.out.println("The certificate was expired at the time of signing.");
        } catch (CertificateNotYetValidException e) {
            System.out.println("The certificate wasn't valid yet at the time of signing.");
        }
        try {
            cert.checkValidity();
            System.out.println("The certificate is still valid.");
        } catch (CertificateExpiredException e) {
            System.out.println("The certificate has expired.");
        } catch (CertificateNotYetValidException e) {
            System.out.println("The certificate isn't valid yet.");
        }
    }
}
