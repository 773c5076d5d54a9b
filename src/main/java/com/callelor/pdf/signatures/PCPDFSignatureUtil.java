/*
 * Wraps an iText PdfSigner so callers can set up a visible signature field step by step and then
 * sign a PDF once. Each constructor opens the source, makes a signer in append mode that keeps any
 * encryption, and takes the signer's document and appearance, which the chained setters then
 * change. All setters must run before a sign method, because signing writes the target and a
 * PdfSigner signs only one time. The signDetached overloads narrow down to PdfSigner.signDetached,
 * filling in BouncyCastleDigest and null revocation and timestamp clients where the caller gives
 * none.
 */
package com.callelor.pdf.signatures;

import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.signatures.PdfSignatureAppearance;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.itextpdf.signatures.ICrlClient;
import com.itextpdf.signatures.IExternalDigest;
import com.itextpdf.signatures.IExternalSignature;
import com.itextpdf.signatures.IExternalSignatureContainer;
import com.itextpdf.signatures.IOcspClient;
import com.itextpdf.signatures.ITSAClient;
import com.itextpdf.signatures.SignaturePolicyInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Collection;

import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;

public class PCPDFSignatureUtil {
    private Certificate subjectCertificate = null;
    private Certificate issuerCertificate = null;
    private final PdfReader reader;
    private final PdfSigner signer;
    private final PdfDocument document;
    /**
     * The signer's own appearance object, so changes made through it show in the signed output.
     */
    private final PdfSignatureAppearance appearance;

    public static final PCPDFSignatureUtil getInstance(String sourcePath, String targetPath) throws IOException {
        return new PCPDFSignatureUtil(sourcePath, targetPath);
    }

    public static final PCPDFSignatureUtil getInstance(File sourceFile, File targetFile) throws IOException {
        return new PCPDFSignatureUtil(sourceFile, targetFile);
    }

    public static final PCPDFSignatureUtil getInstance(InputStream inputStream, OutputStream outputStream) throws IOException {
        return new PCPDFSignatureUtil(inputStream, outputStream);
    }

    protected PCPDFSignatureUtil(String sourcePath, String targetPath) throws IOException {
        this.reader = new PdfReader(sourcePath);
        // Append mode writes the signature as an incremental update after the original bytes,
        // which leaves earlier signatures valid.
        StampingProperties properties = (new StampingProperties()).useAppendMode().preserveEncryption();
        this.signer = openSigner(this.reader, new File(targetPath), properties);
        this.document = this.signer.getDocument();
        this.appearance = this.signer.getSignatureAppearance();
    }

    protected PCPDFSignatureUtil(File sourceFile, File targetFile) throws IOException {
        this.reader = new PdfReader(sourceFile);
        StampingProperties properties = (new StampingProperties()).useAppendMode().preserveEncryption();
        this.signer = openSigner(this.reader, targetFile, properties);
        this.document = this.signer.getDocument();
        this.appearance = this.signer.getSignatureAppearance();
    }

    protected PCPDFSignatureUtil(InputStream inputStream, OutputStream outputStream) throws IOException {
        this.reader = new PdfReader(inputStream);
        StampingProperties properties = (new StampingProperties()).useAppendMode().preserveEncryption();
        // A null temp file path makes the signer build its output in memory.
        this.signer = new PdfSigner(this.reader, outputStream, null, properties);
        this.document = this.signer.getDocument();
        this.appearance = this.signer.getSignatureAppearance();
    }

    /**
     * The rectangle is in page user space with the origin at the lower-left corner, and pages
     * start at 1; x=36, y=36, width=200, height=100 on page 1 puts a 200 x 100 box 36 points from
     * the left and bottom edges. The field name names the new signature field.
     */
    public PCPDFSignatureUtil setPageRect(float x, float y, float width, float height, int pageNumber, String fieldName) {
        Rectangle rectangle = new Rectangle(x, y, width, height);
        this.appearance.setPageRect(rectangle);
        this.appearance.setPageNumber(pageNumber);
        this.signer.setFieldName(fieldName);
        return this;
    }

    public PCPDFSignatureUtil setRenderingMode(PdfSignatureAppearance.RenderingMode renderingMode) {
        this.appearance.setRenderingMode(renderingMode);
        return this;
    }

    /**
     * When true, the appearance already stored for the field is kept as the background layer.
     */
    public PCPDFSignatureUtil setReuseAppearance(boolean reuseAppearance) {
        this.appearance.setReuseAppearance(reuseAppearance);
        return this;
    }

    public PCPDFSignatureUtil setCertificate(Certificate certificate) {
        this.appearance.setCertificate(certificate);
        return this;
    }

    public PCPDFSignatureUtil setRemark(String reason, String location, String contact) {
        this.appearance.setReason(reason);
        this.appearance.setLocation(location);
        this.appearance.setContact(contact);
        return this;
    }

    /**
     * The text is always set; font, size and colour replace iText's defaults only when non-null,
     * so a null keeps the default for that one setting.
     */
    public PCPDFSignatureUtil setLayer2(String text, PdfFont font, Float fontSize, Color fontColor) {
        this.appearance.setLayer2Text(text);
        if (font != null) {
            this.appearance.setLayer2Font(font);
        }

        if (fontSize != null) {
            this.appearance.setLayer2FontSize(fontSize.floatValue());
        }

        if (fontColor != null) {
            this.appearance.setLayer2FontColor(fontColor);
        }

        return this;
    }

    /**
     * imageScale is unboxed, so a null scale throws NullPointerException after the image is
     * already set; the path goes through ImageDataFactory, which can throw MalformedURLException.
     */
    public PCPDFSignatureUtil setImage(String imagePath, Float imageScale) throws MalformedURLException {
        this.appearance.setImage(ImageDataFactory.create(imagePath));
        this.appearance.setImageScale(imageScale.floatValue());
        return this;
    }

    public PCPDFSignatureUtil setImage(byte[] imageBytes, Float imageScale) {
        this.appearance.setImage(ImageDataFactory.create(imageBytes));
        this.appearance.setImageScale(imageScale.floatValue());
        return this;
    }

    /**
     * The graphic is drawn only in rendering modes that use one, chosen with setRenderingMode.
     */
    public PCPDFSignatureUtil setSignatureGraphic(String imagePath) throws MalformedURLException {
        this.appearance.setSignatureGraphic(ImageDataFactory.create(imagePath));
        return this;
    }

    public PCPDFSignatureUtil setSignatureGraphic(byte[] imageBytes) {
        this.appearance.setSignatureGraphic(ImageDataFactory.create(imageBytes));
        return this;
    }

    /** Opens the signer on target; if that fails, the target stream and the reader are closed. */
    private static PdfSigner openSigner(PdfReader reader, File target, StampingProperties properties) throws IOException {
        // Declared before the try so the catch can close a stream that opened before PdfSigner
        // failed.
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(target);
            // A null temp file path makes the signer build its output in memory.
            return new PdfSigner(reader, outputStream, null, properties);
        } catch (IOException | RuntimeException e) {
            closeQuietly(outputStream);
            closeQuietly(reader);
            // The original exception is rethrown; closeQuietly swallows close errors so they
            // cannot replace it.
            throw e;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void setSigningCertificate(Certificate certificate) {
        this.setSigningCertificate(certificate, null);
    }

    private void setSigningCertificate(Certificate subjectCertificate, Certificate issuerCertificate) {
        this.subjectCertificate = subjectCertificate;
        this.issuerCertificate = issuerCertificate;
    }

    /**
     * Takes one of PdfSigner's certification level constants, such as NOT_CERTIFIED or
     * CERTIFIED_NO_CHANGES_ALLOWED.
     */
    public PCPDFSignatureUtil setCertificationLevel(int certificationLevel) {
        this.signer.setCertificationLevel(certificationLevel);
        return this;
    }

    /**
     * estimatedSize is the number of bytes reserved in the file for the container's output; output
     * larger than that makes signing fail.
     */
    public void signExternalContainer(IExternalSignatureContainer externalSignatureContainer, int estimatedSize) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        this.signer.signExternalContainer(externalSignatureContainer, estimatedSize);
    }

    public void signDetached(IExternalSignature externalSignature, Certificate[] chain, int estimatedSize, PdfSigner.CryptoStandard cryptoStandard) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        // An estimatedSize of 0 lets iText choose its own reservation size.
        this.signDetached(new BouncyCastleDigest(), externalSignature, chain, null, null, null, estimatedSize, cryptoStandard);
    }

    public void signDetached(IExternalDigest externalDigest, IExternalSignature externalSignature, Certificate[] chain, Collection<ICrlClient> crlClients, IOcspClient ocspClient, ITSAClient tsaClient, int estimatedSize, PdfSigner.CryptoStandard cryptoStandard) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        // The cast picks the SignaturePolicyIdentifier overload, since a bare null would match
        // both nine-argument overloads and not compile.
        this.signDetached(externalDigest, externalSignature, chain, crlClients, ocspClient, tsaClient, estimatedSize, cryptoStandard, (SignaturePolicyIdentifier)null);
    }

    public void signDetached(IExternalDigest externalDigest, IExternalSignature externalSignature, Certificate[] chain, Collection<ICrlClient> crlClients, IOcspClient ocspClient, ITSAClient tsaClient, int estimatedSize, PdfSigner.CryptoStandard cryptoStandard, SignaturePolicyInfo signaturePolicy) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        this.signer.signDetached(externalDigest, externalSignature, chain, crlClients, ocspClient, tsaClient, estimatedSize, cryptoStandard, signaturePolicy);
    }

    public void signDetached(IExternalDigest externalDigest, IExternalSignature externalSignature, Certificate[] chain, Collection<ICrlClient> crlClients, IOcspClient ocspClient, ITSAClient tsaClient, int estimatedSize, PdfSigner.CryptoStandard cryptoStandard, SignaturePolicyIdentifier signaturePolicy) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        this.signer.signDetached(externalDigest, externalSignature, chain, crlClients, ocspClient, tsaClient, estimatedSize, cryptoStandard, signaturePolicy);
    }
}
