/*
 * Opens a signed PDF once, reads every signature's parsed PKCS#7 data into a name-keyed map, then
 * answers queries about those signatures and extracts their raw parts. The constructor builds the
 * reader, document, form and SignatureUtil and fills the map. The lookup methods consult that map
 * or the name list, and fall back to false, 0 or null for unknown names. getSignData returns a
 * field's raw Contents blob, which getSignValue parses to pull out the signer's signature bytes as
 * hex. getOriginData rereads the file through the signature's byte range to return exactly the
 * signed bytes. The print methods write readable reports to standard output.
 */
package com.callelor.pdf.signatures;

import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.io.source.RandomAccessFileOrArray;
import com.itextpdf.io.source.RandomAccessSourceFactory;
import com.itextpdf.io.source.RASInputStream;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfString;
import com.itextpdf.kernel.pdf.annot.PdfAnnotation;
import com.itextpdf.kernel.pdf.annot.PdfWidgetAnnotation;
import com.itextpdf.signatures.SignatureUtil;
import com.itextpdf.signatures.CertificateInfo;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.SignaturePermissions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;

public class PCPDFVerifySignatureUtil {
    /** A field name to signature data */
    private Map<String, PdfPKCS7> signatureData = new TreeMap<String, PdfPKCS7>();

    /** The reader of the document */
    private final PdfReader reader;

    /**
     * The parsed PDF, used by inspectSignature for page lookup and by SignatureUtil for everything
     * else.
     */
    private final PdfDocument document;

    /**
     * Looked up with createIfNotExist false, so no form is added to the document, and the result
     * can be null when the PDF has none.
     */
    private final PdfAcroForm acroForm;

    /** The signature utility class */
    private final SignatureUtil signUtil;

    /** The names of all the signatures in the document */
    private final List<String> signatureNames;

    /** The total number of revisions */
    private final int totalRevisions;

    static {
        // Registers BouncyCastle at class load so the "BC" provider name given to
        // readSignatureData resolves; Security.addProvider returns -1 and changes nothing when the
        // provider is already installed, so the repeat in the constructor has no further effect.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Delegates to the protected constructor; any IOException from opening the file propagates to
     * the caller.
     */
    public static final PCPDFVerifySignatureUtil getInstance(File signedFile) throws IOException {
        return new PCPDFVerifySignatureUtil(signedFile);
    }

    protected PCPDFVerifySignatureUtil( File signedFile ) throws IOException {
        Security.addProvider(new BouncyCastleProvider());
        // The reader must stay open for the object's lifetime because getOriginData rereads raw
        // file bytes through it.
        reader = new PdfReader(signedFile);
        document = new PdfDocument(reader);
        acroForm = PdfAcroForm.getAcroForm(document, false);

        // 获取PDF签署工具
        signUtil = new SignatureUtil(document);
        // Names and revision count are captured once; later getters return these snapshots.
        signatureNames = signUtil.getSignatureNames();
        totalRevisions = signUtil.getTotalRevisions();
        // Each signature is parsed up front with the BC provider, so any exception thrown while
        // parsing one of them propagates out of the constructor.
        signatureNames.forEach(
                name -> signatureData.put(name, signUtil.readSignatureData(name, "BC"))
        );
    }

    public List<String> getSignatureNames() {
        return signatureNames;
    }

    public int getTotalRevisions() {
        return totalRevisions;
    }

    public Map<String, PdfPKCS7> getSignatureData() {
        return signatureData;
    }

    public boolean signatureCoversWholeDocument(String name) {
        // Names absent from the document yield false instead of being passed on to SignatureUtil.
        return signatureNames.contains(name) ? signUtil.signatureCoversWholeDocument(name) : false;
    }

    public int getRevision(String name) {
        // Returns 0 for a name not in the signature list.
        return signatureNames.contains(name) ? signUtil.getRevision(name) : 0;
    }

    public PdfPKCS7 readSignatureData(String name) {
        // Returns the object cached by the constructor, so repeated calls do not reparse the file;
        // null for unknown names.
        return signatureData.containsKey(name) ? signatureData.get(name) : null;
    }

    /**
     * 获取签名串
     *
     * @param signData PDF数字签名数据
     * @return 签名串
     */
    public String getSignValue( byte[] signData ) throws IOException {
        String signature;
        // Walks the CMS layout of the DER blob: element 1 of ContentInfo is the [0]-tagged
        // SignedData, whose element 4 is the signerInfos set when certificates are present and no
        // CRLs precede it; element 5 of the first SignerInfo is its signature octet string when
        // signed attributes are present. Other layouts end in ClassCastException or an index
        // error.
        ASN1OctetString encDigest = (ASN1OctetString) ((ASN1Sequence) ((ASN1Set) ((ASN1Sequence) ((ASN1TaggedObject) ASN1Sequence.getInstance(writeBytes2DERObj(signData)).getObjectAt(1)).getExplicitBaseObject()).getObjectAt(4)).getObjectAt(0)).getObjectAt(5);
        // The octet string prints as "#" followed by hex digits, so dropping the first character
        // leaves only the hex, e.g. "#a1b2" becomes "a1b2".
        signature = encDigest.toString().substring(1);

        return signature;
    }

    /**
     * 获取签名域中的签名数据
     *
     * @param field 域名
     * @return 签名数据
     */
    public byte[] getSignData( String field ) {
        // Contents holds the DER-encoded PKCS#7 blob padded with zero bytes to its reserved size;
        // getSignValue tolerates the padding because it reads only the first ASN.1 object.
        PdfDictionary v = signUtil.getSignatureDictionary(field);
        PdfString contents = v.getAsString(PdfName.Contents);
        return contents.getValueBytes();
    }

    /**
     * 获取原文数据
     *
     * @param field 域名
     * @return 原文的二进制
     */
    public byte[] getOriginData( String field ) {
        byte[] result;
        try {
            // ByteRange lists offset/length pairs around the Contents hole, e.g. [0, 1000, 9000,
            // 500] selects bytes 0–999 and 9000–9499, 1500 bytes in all.
            PdfArray byteRange = signUtil.getSignature(field).getByteRange();

            RandomAccessFileOrArray raf = reader.getSafeFile();
            // The ranged source joins those pieces in file order, so the stream yields exactly the
            // bytes the signature was computed over.
            InputStream rg = new RASInputStream(new RandomAccessSourceFactory()
                    .createRanged(raf.createSourceView(), SignatureUtil.asLongArray(byteRange)));

            // 利用ByteArrayOutputStream不断变长的效果，将数据进行收集
            ByteArrayOutputStream toSign = new ByteArrayOutputStream();
            // Copies in 8 KB chunks until read reports -1; the output buffer grows as needed.
            byte[] buf = new byte[8192];
            int rd;
            while ((rd = rg.read(buf)) != -1) {
                toSign.write(buf, 0, rd);
            }

            result = toSign.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // Read failures are printed to stderr and reported to the caller as null.
            result = null;
        }
        return result;
    }

    /**
     * Verifies the integrity and authenticity of a signature.
     *
     * @param name the signature field name
     */
    public boolean verifySignatureIntegrityAndAuthenticity( String name )
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        // Delegates to the cached PdfPKCS7, which recomputes the digest over the signed bytes and
        // checks it against the signature; unknown names give false.
        return signatureData.containsKey(name) ? signatureData.get(name).verifySignatureIntegrityAndAuthenticity() : false;
    }

    public Certificate[] getSignCertificateChain( String name) {
        return signatureData.containsKey(name) ? signatureData.get(name).getSignCertificateChain() : null;
    }

    public X509Certificate getSigningCertificate( String name) {
        return signatureData.containsKey(name) ? signatureData.get(name).getSigningCertificate() : null;
    }

    public Date getSignDate( String name) {
        // getTime turns the stored Calendar into a Date; unknown names give null.
        return signatureData.containsKey(name) ? signatureData.get(name).getSignDate().getTime() : null;
    }

    /**
     * For each signature in the order of the name list, prints coverage, revision, integrity and
     * every chain certificate, casting each to X509Certificate and checking it against that
     * signature's date.
     */
    public void printVerify() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        System.out.println();
        for (String name : signatureNames) {
            System.out.println("===== " + name + " =====");
            System.out.println("Signature covers whole document: " + signatureCoversWholeDocument(name));
            System.out.println("Document revision: " + getRevision(name) + " of " +  getTotalRevisions());
            PdfPKCS7 pkcs7 = readSignatureData(name);
            System.out.println("Integrity check OK? " + pkcs7.verifySignatureIntegrityAndAuthenticity());

            Certificate[] pkc = getSignCertificateChain(name);
            Date signDate = getSignDate(name);
            for (int k = 0; k < pkc.length; ++k) {
                X509Certificate cert = (X509Certificate)pkc[k];
                System.out.println("=== Certificate " + k + " ===");
                showCertificateInfo(cert, signDate);
            }
        }

        System.out.println();
        System.out.println();
    }

    /**
     * Shows certificate info.
     * @param cert the certificate
     * @param signDate the signing date
     */
    private void showCertificateInfo(X509Certificate cert, Date signDate) {
        System.out.println("Issuer: " + cert.getIssuerDN());
        System.out.println("Subject: " + cert.getSubjectDN());
        // "Universal" is a time zone ID for UTC, so the printed validity bounds do not depend on
        // the host's zone.
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        date_format.setTimeZone(TimeZone.getTimeZone("Universal"));
        System.out.println("Valid from: "
                + date_format.format(cert.getNotBefore()));
        System.out.println("Valid to: " + date_format.format(cert.getNotAfter()));
        try {
            // The first check uses the signing time and the second the current time, so a
            // certificate can be reported valid at signing yet expired now.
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

    /**
     * Verifies a signature and prints the result to the console.
     *
     * @param name the signature field name
     * @param lastFields the lock state of the previous signature
     */
    private SignaturePermissions inspectSignature(String name, SignaturePermissions lastFields) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        // Only a field with at least one widget gets a position report; the first widget's
        // rectangle is taken as the signature box.
        if (acroForm.getField(name).getWidgets() != null && acroForm.getField(name).getWidgets().size() > 0) {
            PdfWidgetAnnotation annotation = acroForm.getField(name).getWidgets().get(0);
            Rectangle annotationBox = annotation.getRectangle().toRectangle();
            int pageNum = 0;
            // Scans every page for an annotation that is itself a signature field with this name;
            // break leaves only the inner loop, so a match on a later page overwrites pageNum, and
            // 0 remains when nothing matches.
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

            // A zero width or height means nothing is drawn, so the field is reported as
            // invisible.
            if (annotationBox.getWidth() == 0 || annotationBox.getHeight() == 0) {
                System.out.println("Invisible signature");
            } else {
                System.out.println(String.format("Field on page %s; llx: %s, lly: %s, urx: %s; ury: %s", pageNum, annotationBox.getLeft(), annotationBox.getBottom(), annotationBox.getRight(), annotationBox.getTop()));
            }
        }

        System.out.println("Signature covers whole document: " + signatureCoversWholeDocument(name));
        System.out.println("Document revision: " + signUtil.getRevision(name) + " of " + signUtil.getTotalRevisions());
        PdfPKCS7 pkcs7 = readSignatureData(name);
        System.out.println("Integrity check OK? " + verifySignatureIntegrityAndAuthenticity(name));
        System.out.println("Digest algorithm: " + pkcs7.getHashAlgorithm());
        System.out.println("Encryption algorithm: " + pkcs7.getEncryptionAlgorithm());
        System.out.println("Filter subtype: " + pkcs7.getFilterSubtype());
        X509Certificate cert = getSigningCertificate(name);
        System.out.println("Name of the signer: " + CertificateInfo.getSubjectFields(cert).getField("CN"));
        if (pkcs7.getSignName() != null)  System.out.println("Alternative name of the signer: " + pkcs7.getSignName());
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

        // Passing the previous signature's permissions folds its restrictions into this one, so
        // signatures must be inspected in document order with each returned value fed into the
        // next call.
        SignaturePermissions fields = new SignaturePermissions(sigDict, lastFields);
        System.out.println("Signature type: " + (fields.isCertification() ? "certification" : "approval"));
        System.out.println("Filling out fields allowed: " + fields.isFillInAllowed());
        System.out.println("Adding annotations allowed: " + fields.isAnnotationsAllowed());
        for (SignaturePermissions.FieldLock lock : fields.getFieldLocks()) {
            System.out.println("Lock: " + lock.toString());
        }
        return fields;
    }

    /**
     * 将二进制数据解析为ASN.1对象
     *
     * @param derObj 签名二进制数据
     * @return 解析得到的ASN.1对象
     */
    private static ASN1Encodable writeBytes2DERObj(byte[] derObj) throws IOException {
        // Reads only the first ASN.1 object from the bytes; anything after it, such as Contents
        // padding, is ignored.
        ByteArrayInputStream bIn = new ByteArrayInputStream(derObj);
        ASN1InputStream aIn = new ASN1InputStream(bIn);
        ASN1Encodable content = aIn.readObject();
        return content;
    }

    /**
     * Serialises an ASN.1 object back to bytes using the output stream's default encoding.
     */
    private static byte[] writeDERObj2Bytes(ASN1Encodable encodable) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ASN1OutputStream out = ASN1OutputStream.create(baos);
        out.writeObject(encodable);
        return baos.toByteArray();
    }
}
