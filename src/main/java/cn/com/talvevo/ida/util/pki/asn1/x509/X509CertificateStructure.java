/*
 * Wraps a parsed certificate: a three-element sequence whose first element is decoded as a
 * TBSCertificateStructure, the second as the outer signature algorithm and the third as the
 * signature bits. Most getters delegate to the TBS part. The sequence as read is returned as the
 * encoding.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;

/**
 * <pre>
 *  Certificate ::= SEQUENCE {
 *      tbsCertificate          TBSCertificate,
 *      signatureAlgorithm      AlgorithmIdentifier,
 *      signature               BIT STRING }
 * </pre>
 */
public class X509CertificateStructure
    extends ASN1Encodable
{
    ASN1Sequence seq;
    TBSCertificateStructure tbsCert;
    AlgorithmIdentifier sigAlgId;
    DERBitString sig;

    /**
     * The tagged object is first unwrapped into a sequence, following the explicit flag, and then
     * built as from any sequence.
     */
    public static X509CertificateStructure getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public static X509CertificateStructure getInstance(Object obj)
    {
        if (obj == null || obj instanceof X509CertificateStructure)
        {
            return (X509CertificateStructure)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new X509CertificateStructure((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public X509CertificateStructure(ASN1Sequence seq)
    {
        this.seq = seq;
        // A certificate must have exactly three elements. The TBS part does its own checks on the
        // first one.
        if (seq.size() != 3)
        {
            throw new IllegalArgumentException("sequence wrong size for a certificate");
        }
        tbsCert = TBSCertificateStructure.getInstance(seq.getObjectAt(0));
        sigAlgId = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
        sig = DERBitString.getInstance(seq.getObjectAt(2));
    }

    public TBSCertificateStructure getTBSCertificate()
    {
        return tbsCert;
    }

    public int getVersion()
    {
        // Returns 1, 2 or 3; the TBS part has already converted the 0-based encoded value.
        return tbsCert.getVersion();
    }

    public DERInteger getSerialNumber()
    {
        return tbsCert.getSerialNumber();
    }

    public X509Name getIssuer()
    {
        return tbsCert.getIssuer();
    }

    public Time getStartDate()
    {
        return tbsCert.getStartDate();
    }

    public Time getEndDate()
    {
        return tbsCert.getEndDate();
    }

    public X509Name getSubject()
    {
        return tbsCert.getSubject();
    }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo()
    {
        return tbsCert.getSubjectPublicKeyInfo();
    }

    public DERBitString getIssuerUniqueId()
    {
        return tbsCert.getIssuerUniqueId();
    }

    public DERBitString getSubjectUniqueId()
    {
        return tbsCert.getSubjectUniqueId();
    }

    /**
     * This is the outer algorithm. It is kept apart from the signature field inside the TBS part,
     * which is reachable through getTBSCertificate().getSignature().
     */
    public AlgorithmIdentifier getSignatureAlgorithm()
    {
        return sigAlgId;
    }

    public DERBitString getSignature()
    {
        return sig;
    }

    public DERObject toASN1Object()
    {
        return seq;
    }
}
