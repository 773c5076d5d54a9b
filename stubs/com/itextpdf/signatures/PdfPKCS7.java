// Stand-in for iText 7's signatures.PdfPKCS7, over BouncyCastle's ASN.1 and JCA
// classes. Sign side: builds a detached CMS SignedData around a signature value made elsewhere
// (signed attributes: contentType and messageDigest; signer identified by issuer and serial).
// Verify side: reads a /Contents CMS back (certificates, signer, digest and signature algorithms,
// signed attributes) and checks it against the signed byte ranges of the PDF.
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;

public class PdfPKCS7 {
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();
    /** Encryption algorithm name to the OID written in SignerInfo.signatureAlgorithm. */
    private static final Map<String, String> ENCRYPTION_OIDS = new HashMap<>();
    /** Signature algorithm OIDs read back, to their encryption algorithm name. */
    private static final Map<String, String> ENCRYPTION_NAMES = new HashMap<>();

    static {
        ENCRYPTION_OIDS.put("RSA", "1.2.840.113549.1.1.1");
        ENCRYPTION_OIDS.put("ECDSA", "1.2.840.10045.2.1");
        ENCRYPTION_OIDS.put("SM2", "1.2.156.10197.1.501");
        for (Map.Entry<String, String> entry : ENCRYPTION_OIDS.entrySet()) {
            ENCRYPTION_NAMES.put(entry.getValue(), entry.getKey());
        }
        for (String oid : new String[] {"1.2.840.113549.1.1.4", "1.2.840.113549.1.1.5", "1.2.840.113549.1.1.11",
                "1.2.840.113549.1.1.12", "1.2.840.113549.1.1.13", "1.2.840.113549.1.1.14"}) {
            ENCRYPTION_NAMES.put(oid, "RSA");
        }
        for (String oid : new String[] {"1.2.840.10045.4.1", "1.2.840.10045.4.3.1", "1.2.840.10045.4.3.2",
                "1.2.840.10045.4.3.3", "1.2.840.10045.4.3.4"}) {
            ENCRYPTION_NAMES.put(oid, "ECDSA");
        }
        ENCRYPTION_NAMES.put("1.2.156.10197.1.301.1", "SM2");
    }

    private final List<X509Certificate> certificates = new ArrayList<>();
    private X509Certificate signingCertificate;
    private String digestOid;
    private String encryptionAlgorithm;
    private byte[] signatureValue;

    // Verify side only
    private ASN1Set signedAttributes;
    private byte[] messageDigest;
    private Calendar signingTime;
    private final List<CRL> crls = new ArrayList<>();
    private PdfName filterSubtype;
    private byte[] signedContent;
    private Calendar signDate;
    private String signName;
    private String reason;
    private String location;

    /**
     * Sign side. The private key must be null: the signature value comes from outside, through
     * setExternalDigest(byte[], byte[], String).
     */
    public PdfPKCS7(PrivateKey privateKey, Certificate[] chain, String hashAlgorithm, String provider, IExternalDigest digest, boolean hasRSAdata)
            throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
        if (privateKey != null) {
            throw new UnsupportedOperationException("Only external signatures: pass a null private key");
        }
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("No signing certificate");
        }
        this.digestOid = DigestAlgorithms.getAllowedDigest(hashAlgorithm);
        if (digestOid == null) {
            throw new NoSuchAlgorithmException("Unknown hash algorithm: " + hashAlgorithm);
        }
        for (Certificate certificate : chain) {
            certificates.add((X509Certificate) certificate);
        }
        this.signingCertificate = certificates.get(0);
    }

    /** Verify side: the /Contents of a signature dictionary. */
    PdfPKCS7(byte[] contents, PdfName filterSubtype) {
        this.filterSubtype = filterSubtype;
        try {
            ContentInfo contentInfo = ContentInfo.getInstance(new ASN1InputStream(contents).readObject());
            if (!CMSObjectIdentifiers.signedData.equals(contentInfo.getContentType())) {
                throw new IllegalArgumentException("Not a CMS SignedData: " + contentInfo.getContentType());
            }
            SignedData signedData = SignedData.getInstance(contentInfo.getContent());
            CertificateFactory factory = CertificateFactory.getInstance("X.509", PROVIDER);
            if (signedData.getCertificates() != null) {
                for (ASN1Encodable certificate : signedData.getCertificates()) {
                    certificates.add((X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(certificate.toASN1Primitive().getEncoded(ASN1Encoding.DER))));
                }
            }
            if (signedData.getCRLs() != null) {
                for (ASN1Encodable crl : signedData.getCRLs()) {
                    crls.add(factory.generateCRL(new ByteArrayInputStream(crl.toASN1Primitive().getEncoded(ASN1Encoding.DER))));
                }
            }
            // Only the first SignerInfo is read and any others are ignored, while iText refuses a
            // container with more than one.
            SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
            digestOid = signerInfo.getDigestAlgorithm().getAlgorithm().getId();
            String signatureOid = signerInfo.getDigestEncryptionAlgorithm().getAlgorithm().getId();
            encryptionAlgorithm = ENCRYPTION_NAMES.getOrDefault(signatureOid, signatureOid);
            signatureValue = signerInfo.getEncryptedDigest().getOctets();
            signingCertificate = findSigner(signerInfo.getSID());
            // Only messageDigest and signingTime are taken from the signed attributes; iText also
            // reads embedded revocation data from the adbe-revocationInfoArchival attribute and a
            // timestamp token from the unsigned attributes, and neither is read here.
            signedAttributes = signerInfo.getAuthenticatedAttributes();
            if (signedAttributes != null) {
                for (ASN1Encodable element : signedAttributes) {
                    Attribute attribute = Attribute.getInstance(element);
                    ASN1Encodable value = attribute.getAttrValues().getObjectAt(0);
                    if (CMSAttributes.messageDigest.equals(attribute.getAttrType())) {
                        messageDigest = ASN1OctetString.getInstance(value).getOctets();
                    } else if (CMSAttributes.signingTime.equals(attribute.getAttrType())) {
                        signingTime = Calendar.getInstance();
                        signingTime.setTime(Time.getInstance(value).getDate());
                    }
                }
            }
        } catch (IOException | CertificateException | CRLException e) {
            throw new IllegalArgumentException("Cannot read the signature's CMS container: " + e, e);
        }
    }

    private X509Certificate findSigner(SignerIdentifier sid) {
        if (!sid.isTagged()) {
            IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(sid.getId());
            for (X509Certificate certificate : certificates) {
                if (certificate.getSerialNumber().equals(issuerAndSerial.getSerialNumber().getValue())
                        && Arrays.equals(certificate.getIssuerX500Principal().getEncoded(), encoded(issuerAndSerial.getName()))) {
                    return certificate;
                }
            }
        }
        // With no issuer-and-serial match, or with a tagged SID, this falls back to the first
        // certificate, where iText throws that it cannot find the signing certificate.
        return certificates.isEmpty() ? null : certificates.get(0);
    }

    private static byte[] encoded(ASN1Encodable value) {
        try {
            return value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** Verify side: the bytes the /ByteRange selects, and the signature dictionary's entries. */
    void setSignedContent(byte[] content, Calendar signDate, String signName, String reason, String location) {
        this.signedContent = content;
        this.signDate = signDate;
        this.signName = signName;
        this.reason = reason;
        this.location = location;
    }

    private DERSet signedAttributes(byte[] hash) {
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
        attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash))));
        return new DERSet(attributes);
    }

    /**
     * The DER of the signed attributes for this content digest: the bytes the external signature
     * signs. No OCSP responses or CRLs are embedded.
     */
    public byte[] getAuthenticatedAttributeBytes(byte[] secondDigest, PdfSigner.CryptoStandard sigtype, Collection<byte[]> ocsp, Collection<byte[]> crlBytes) throws IOException {
        refuseRevocationData(ocsp, crlBytes);
        // The sigtype argument is ignored, so no signing-certificate attribute is written for
        // CAdES as iText would write.
        return signedAttributes(secondDigest).getEncoded(ASN1Encoding.DER);
    }

    /** Sets the signature value made outside and the encryption algorithm that made it. */
    public void setExternalDigest(byte[] digest, byte[] rsaData, String digestEncryptionAlgorithm) {
        if (digest == null) {
            throw new IllegalArgumentException("The external signature gave no signature value");
        }
        // Only RSA, ECDSA and SM2 are accepted; iText also accepts DSA.
        if (!ENCRYPTION_OIDS.containsKey(digestEncryptionAlgorithm)) {
            throw new IllegalArgumentException("Unknown encryption algorithm: " + digestEncryptionAlgorithm);
        }
        // The rsaData argument is dropped here, whereas iText keeps it as the RSA data.
        this.signatureValue = digest.clone();
        this.encryptionAlgorithm = digestEncryptionAlgorithm;
    }

    /** The encoded CMS ContentInfo (detached SignedData) for the /Contents entry. */
    public byte[] getEncodedPKCS7(byte[] secondDigest, PdfSigner.CryptoStandard sigtype, ITSAClient tsaClient, Collection<byte[]> ocsp, Collection<byte[]> crlBytes) throws IOException {
        // A TSA client makes this throw; iText would request a timestamp and add the token as an
        // unsigned attribute.
        if (tsaClient != null) {
            throw new UnsupportedOperationException("Timestamps are not supported");
        }
        refuseRevocationData(ocsp, crlBytes);
        if (signatureValue == null) {
            throw new IllegalStateException("No signature value set");
        }
        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid), DERNull.INSTANCE);
        ASN1EncodableVector certs = new ASN1EncodableVector();
        try {
            for (X509Certificate certificate : certificates) {
                certs.add(org.bouncycastle.asn1.x509.Certificate.getInstance(certificate.getEncoded()));
            }
        } catch (CertificateException e) {
            throw new IOException(e);
        }
        org.bouncycastle.asn1.x509.Certificate signer = org.bouncycastle.asn1.x509.Certificate.getInstance(certs.get(0));
        ASN1ObjectIdentifier encryptionOid = new ASN1ObjectIdentifier(ENCRYPTION_OIDS.get(encryptionAlgorithm));
        AlgorithmIdentifier signatureAlgorithm = "RSA".equals(encryptionAlgorithm)
                ? new AlgorithmIdentifier(encryptionOid, DERNull.INSTANCE) : new AlgorithmIdentifier(encryptionOid);
        SignerInfo signerInfo = new SignerInfo(
                new SignerIdentifier(new IssuerAndSerialNumber(signer.getIssuer(), signer.getSerialNumber().getValue())),
                digestAlgorithm, signedAttributes(secondDigest), signatureAlgorithm, new DEROctetString(signatureValue), null);
        SignedData signedData = new SignedData(new DERSet(digestAlgorithm), new ContentInfo(CMSObjectIdentifiers.data, null),
                new DERSet(certs), null, new DERSet(signerInfo));
        return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
    }

    private static void refuseRevocationData(Collection<byte[]> ocsp, Collection<byte[]> crlBytes) {
        if ((ocsp != null && !ocsp.isEmpty()) || (crlBytes != null && !crlBytes.isEmpty())) {
            throw new UnsupportedOperationException("Embedding OCSP responses or CRLs is not supported");
        }
    }

    /**
     * Integrity and authenticity: the digest of the signed byte ranges equals the messageDigest
     * attribute, and the signature over the signed attributes verifies with the signing
     * certificate's key.
     */
    public boolean verifySignatureIntegrityAndAuthenticity() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        if (signedContent == null || signingCertificate == null) {
            return false;
        }
        String hashName = getHashAlgorithm();
        MessageDigest md = new BouncyCastleDigest().getMessageDigest(hashName);
        byte[] contentDigest = md.digest(signedContent);
        byte[] toVerify;
        boolean digestMatches;
        if (signedAttributes != null) {
            digestMatches = messageDigest != null && MessageDigest.isEqual(contentDigest, messageDigest);
            try {
                toVerify = signedAttributes.getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                throw new SignatureException(e);
            }
        } else {
            digestMatches = true;
            toVerify = signedContent;
        }
        Signature signature = Signature.getInstance(hashName.replace("-", "") + "with" + encryptionAlgorithm, PROVIDER);
        signature.initVerify(signingCertificate.getPublicKey());
        signature.update(toVerify);
        boolean signatureValid;
        try {
            signatureValid = signature.verify(signatureValue);
        } catch (SignatureException e) {
            // A value that is not even well formed (e.g. a broken DER SM2/ECDSA signature)
            signatureValid = false;
        }
        return digestMatches && signatureValid;
    }

    /** Whether this is a document timestamp (ETSI.RFC3161); never the case for what is read here. */
    public boolean isTsp() {
        return filterSubtype != null && "ETSI.RFC3161".equals(filterSubtype.getValue());
    }

    /** The timestamp imprint check; false without a timestamp (timestamps are not read). */
    public boolean verifyTimestampImprint() throws NoSuchAlgorithmException {
        return false;
    }

    /** The certificates in the container, the signing certificate first. */
    public Certificate[] getSignCertificateChain() {
        List<Certificate> chain = new ArrayList<>();
        if (signingCertificate != null) {
            chain.add(signingCertificate);
        }
        // All other certificates follow in container order, whether or not they chain to the
        // signer; iText builds the chain by following issuers from the signing certificate.
        for (X509Certificate certificate : certificates) {
            if (certificate != signingCertificate) {
                chain.add(certificate);
            }
        }
        return chain.toArray(new Certificate[0]);
    }

    public X509Certificate getSigningCertificate() {
        return signingCertificate;
    }

    /** The signing time attribute, or else the signature dictionary's /M. */
    public Calendar getSignDate() {
        return signingTime != null ? signingTime : signDate;
    }

    /** The timestamp's date; null, timestamps are not read. */
    public Calendar getTimeStampDate() {
        return null;
    }

    public String getHashAlgorithm() {
        return DigestAlgorithms.getDigest(digestOid);
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public PdfName getFilterSubtype() {
        return filterSubtype;
    }

    /** The signer's name from the signature dictionary (/Name), or null. */
    public String getSignName() {
        return signName;
    }

    public String getReason() {
        return reason;
    }

    public String getLocation() {
        return location;
    }

    /**
     * This is always null, even when the container carries a timestamp token; iText returns the
     * token read from the unsigned attributes.
     */
    public TimeStampToken getTimeStampToken() {
        return null;
    }

    /**
     * This is always null here; iText returns the OCSP response read from the revocation-info
     * attribute.
     */
    public BasicOCSPResp getOcsp() {
        return null;
    }

    public Collection<CRL> getCRLs() {
        return crls;
    }

}
