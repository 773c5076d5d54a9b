// Stand-in for iText 7's signatures.PdfSigner, over PDFBox's incremental external signing: adds a
// signature field (visible when the appearance has a rectangle) to the document read, reserves
// /Contents, writes the incremental update to the output, gets the CMS container for the signed
// byte ranges (an external container, or one built here around an external signature with PdfPKCS7) and
// puts it in. One signature per signer; the output stream is closed afterwards.
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.StampingProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;

/**
 * Signs one document once over PDFBox. sign marks the signer closed, rejects a clashing field,
 * fills a PDSignature, lets the container adjust it and sets certification. PDFBox then writes the
 * incremental update and the container's CMS is put into /Contents. Unlike iText, only a new field
 * is signed, and a policy, CRLs or OCSP responses make signDetached throw.
 */
public class PdfSigner {
    public enum CryptoStandard { CMS }

    /** Certification levels as iText numbers them (0 = approval signature). */
    public static final int NOT_CERTIFIED = 0;

    private final PdfDocument document;
    private final OutputStream outputStream;
    private final PdfSignatureAppearance appearance = new PdfSignatureAppearance();
    private String fieldName;
    private int certificationLevel = NOT_CERTIFIED;
    private boolean closed;

    public PdfSigner(PdfReader reader, OutputStream outputStream, StampingProperties properties) throws IOException {
        this(reader, outputStream, null, properties);
    }

    /** The temporary file path is not needed: the document is kept in memory. */
    public PdfSigner(PdfReader reader, OutputStream outputStream, String path, StampingProperties properties) throws IOException {
        // The StampingProperties are ignored, so the output is always an incremental update. iText
        // rewrites the whole file unless the properties ask for append mode.
        this.document = new PdfDocument(reader);
        this.outputStream = outputStream;
        this.fieldName = newFieldName();
    }

    private String newFieldName() {
        PDAcroForm form = document.getPDDocument().getDocumentCatalog().getAcroForm(null);
        int n = 1;
        while (form != null && form.getField("Signature" + n) != null) {
            n++;
        }
        return "Signature" + n;
    }

    public PdfDocument getDocument() {
        return document;
    }

    public PdfSignatureAppearance getSignatureAppearance() {
        return appearance;
    }

    /**
     * iText signs into an existing empty signature field of this name. Here checkField rejects any
     * signature field with the name, and a field of another type with the name passes unchecked,
     * where iText throws.
     */
    public void setFieldName(String fieldName) {
        if (fieldName != null) {
            this.fieldName = fieldName;
        }
    }

    /** 1 = no changes allowed, 2 = form filling, 3 = form filling and annotations. */
    public void setCertificationLevel(int certificationLevel) {
        this.certificationLevel = certificationLevel;
    }

    public void signExternalContainer(IExternalSignatureContainer externalSignatureContainer, int estimatedSize)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        sign(externalSignatureContainer, estimatedSize);
    }

    public void signDetached(IExternalDigest externalDigest, IExternalSignature externalSignature, Certificate[] chain, Collection<ICrlClient> crlList, IOcspClient ocspClient, ITSAClient tsaClient,
                  int estimatedSize, CryptoStandard sigtype)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        signDetached(externalDigest, externalSignature, chain, crlList, ocspClient, tsaClient, estimatedSize, sigtype, (SignaturePolicyIdentifier) null);
    }

    public void signDetached(IExternalDigest externalDigest, IExternalSignature externalSignature, Certificate[] chain, Collection<ICrlClient> crlList, IOcspClient ocspClient, ITSAClient tsaClient,
                  int estimatedSize, CryptoStandard sigtype, SignaturePolicyInfo signaturePolicy)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        // iText builds the given policy into the signed attributes. Here any policy is refused.
        if (signaturePolicy != null) {
            throw new UnsupportedOperationException("Signature policies are not supported");
        }
        signDetached(externalDigest, externalSignature, chain, crlList, ocspClient, tsaClient, estimatedSize, sigtype, (SignaturePolicyIdentifier) null);
    }

    public void signDetached(IExternalDigest externalDigest, IExternalSignature externalSignature, Certificate[] chain, Collection<ICrlClient> crlList, IOcspClient ocspClient, ITSAClient tsaClient,
                  int estimatedSize, CryptoStandard sigtype, SignaturePolicyIdentifier signaturePolicy)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        if (signaturePolicy != null) {
            throw new UnsupportedOperationException("Signature policies are not supported");
        }
        // iText embeds CRLs and OCSP responses in the CMS. Here only the chain and an optional
        // timestamp go in.
        if ((crlList != null && !crlList.isEmpty()) || ocspClient != null) {
            throw new UnsupportedOperationException("Embedding CRLs or OCSP responses is not supported");
        }
        if (appearance.getCertificate() == null && chain != null && chain.length > 0) {
            appearance.setCertificate(chain[0]);
        }
        sign(new IExternalSignatureContainer() {
            @Override
            public byte[] sign(InputStream data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
                String hashAlgorithm = externalSignature.getHashAlgorithm();
                try {
                    PdfPKCS7 cms = new PdfPKCS7(null, chain, hashAlgorithm, null, externalDigest, false);
                    byte[] hash = DigestAlgorithms.digest(data, externalDigest.getMessageDigest(hashAlgorithm));
                    byte[] signedAttributes = cms.getAuthenticatedAttributeBytes(hash, sigtype, null, null);
                    cms.setExternalDigest(externalSignature.sign(signedAttributes), null, externalSignature.getEncryptionAlgorithm());
                    return cms.getEncodedPKCS7(hash, sigtype, tsaClient, null, null);
                } catch (IOException e) {
                    throw new SignatureException(e);
                }
            }

            @Override
            public void modifySigningDictionary(PdfDictionary signDic) {
                signDic.getCOSDictionary().setItem(COSName.FILTER, COSName.ADOBE_PPKLITE);
                signDic.getCOSDictionary().setItem(COSName.SUB_FILTER, COSName.ADBE_PKCS7_DETACHED);
            }
        }, estimatedSize);
    }

    private void sign(IExternalSignatureContainer container, int estimatedSize)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        if (closed) {
            throw new IllegalStateException("This instance of PdfSigner has been already closed.");
        }
        closed = true;
        PDDocument doc = document.getPDDocument();
        try {
            checkField(doc);
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            container.modifySigningDictionary(new PdfDictionary(signature.getCOSObject()));
            if (appearance.getCertificate() instanceof X509Certificate) {
                signature.setName(CertificateInfo.getSubjectFields((X509Certificate) appearance.getCertificate()).getField("CN"));
            }
            signature.setReason(appearance.getReason());
            signature.setLocation(appearance.getLocation());
            signature.setContactInfo(appearance.getContact());
            signature.setSignDate(Calendar.getInstance());
            if (certificationLevel > NOT_CERTIFIED) {
                certify(doc, signature);
            }

            SignatureOptions options = new SignatureOptions();
            // An estimatedSize of 0 leaves PDFBox's default reserve for /Contents. iText instead
            // computes an estimate from the chain, CRLs, OCSP and timestamp client.
            options.setPreferredSignatureSize(Math.max(estimatedSize, 0));
            options.setPage(appearance.getPageNumber() - 1);
            if (!appearance.isInvisible()) {
                options.setVisualSignature(appearance.template(doc.getPage(appearance.getPageNumber() - 1)));
            }
            try {
                doc.addSignature(signature, options);
                for (PDField field : doc.getDocumentCatalog().getAcroForm(null).getFieldTree()) {
                    if (field instanceof PDSignatureField && ((PDSignatureField) field).getSignature() != null
                            && ((PDSignatureField) field).getSignature().getCOSObject() == signature.getCOSObject()) {
                        field.setPartialName(fieldName);
                    }
                }
                ExternalSigningSupport external = doc.saveIncrementalForExternalSigning(outputStream);
                external.setSignature(container.sign(external.getContent()));
            } finally {
                options.close();
            }
        } finally {
            document.close();
            outputStream.close();
        }
    }

    /**
     * The field name must be new, and a visible signature must not overlap the widget of a field
     * that is already signed on the same page.
     */
    private void checkField(PDDocument doc) throws IOException {
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
        if (form == null) {
            return;
        }
        Set<COSDictionary> signedWidgets = new HashSet<>();
        for (PDField field : form.getFieldTree()) {
            if (!(field instanceof PDSignatureField)) {
                continue;
            }
            boolean signed = ((PDSignatureField) field).getSignature() != null;
            if (fieldName.equals(field.getFullyQualifiedName())) {
                throw new IllegalArgumentException(signed ? "Field " + fieldName + " has been already signed."
                        : "Field " + fieldName + " already exists; only new fields are signed.");
            }
            if (signed) {
                for (PDAnnotationWidget widget : field.getWidgets()) {
                    signedWidgets.add(widget.getCOSObject());
                }
            }
        }
        if (appearance.isInvisible()) {
            return;
        }
        PDPage page = doc.getPage(appearance.getPageNumber() - 1);
        for (PDAnnotation annotation : page.getAnnotations()) {
            COSArray rect = annotation.getCOSObject().getCOSArray(COSName.RECT);
            if (signedWidgets.contains(annotation.getCOSObject()) && rect != null
                    && new com.itextpdf.kernel.pdf.PdfArray(rect).toRectangle().overlaps(appearance.getPageRect())) {
                throw new IllegalArgumentException("The signature area overlaps an area that has been already signed.");
            }
        }
    }

    /** A certification (DocMDP) signature: /Reference with the permissions, and /Perms in the catalog. */
    private void certify(PDDocument doc, PDSignature signature) {
        COSDictionary params = new COSDictionary();
        params.setItem(COSName.TYPE, COSName.getPDFName("TransformParams"));
        params.setInt(COSName.P, certificationLevel);
        params.setName(COSName.V, "1.2");
        COSDictionary reference = new COSDictionary();
        reference.setItem(COSName.TYPE, COSName.getPDFName("SigRef"));
        reference.setItem(COSName.getPDFName("TransformMethod"), COSName.DOCMDP);
        reference.setItem(COSName.getPDFName("DigestMethod"), COSName.getPDFName("SHA1"));
        reference.setItem(COSName.getPDFName("TransformParams"), params);
        COSArray references = new COSArray();
        references.add(reference);
        signature.getCOSObject().setItem(COSName.getPDFName("Reference"), references);
        COSDictionary perms = new COSDictionary();
        perms.setItem(COSName.DOCMDP, signature);
        doc.getDocumentCatalog().getCOSObject().setItem(COSName.PERMS, perms);
    }

}
