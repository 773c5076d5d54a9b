/*
 * Wraps a parsed TBSCertificate sequence. It first works out whether the optional [0] version is
 * present, then decodes each field by its position and keeps the sequence so that toASN1Object
 * returns it as read. The trailing optional unique IDs and extensions are told apart by tag
 * number, not by position. X509CertificateStructure builds one of these from the first element of
 * a certificate.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;

/**
 * <pre>
 * TBSCertificate ::= SEQUENCE {
 *      version          [ 0 ]  Version DEFAULT v1(0),
 *      serialNumber            CertificateSerialNumber,
 *      signature               AlgorithmIdentifier,
 *      issuer                  Name,
 *      validity                Validity,
 *      subject                 Name,
 *      subjectPublicKeyInfo    SubjectPublicKeyInfo,
 *      issuerUniqueID    [ 1 ] IMPLICIT UniqueIdentifier OPTIONAL,
 *      subjectUniqueID   [ 2 ] IMPLICIT UniqueIdentifier OPTIONAL,
 *      extensions        [ 3 ] Extensions OPTIONAL }
 * </pre>
 * It encodes as the sequence it was read from.
 */
public class TBSCertificateStructure
    extends ASN1Encodable
{
    ASN1Sequence seq;
    DERInteger version;
    DERInteger serialNumber;
    AlgorithmIdentifier signature;
    X509Name issuer;
    Time startDate, endDate;
    X509Name subject;
    SubjectPublicKeyInfo subjectPublicKeyInfo;
    DERBitString issuerUniqueId;
    DERBitString subjectUniqueId;
    X509Extensions extensions;

    public static TBSCertificateStructure getInstance(Object obj)
    {
        if (obj == null || obj instanceof TBSCertificateStructure)
        {
            return (TBSCertificateStructure)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new TBSCertificateStructure((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public TBSCertificateStructure(ASN1Sequence seq)
    {
        // seqStart shifts every later index. It is 0 when the version sits at index 0, and -1 when
        // the version is absent, so that serialNumber is read from index 0.
        int seqStart = 0;
        this.seq = seq;
        if (seq.getObjectAt(0) instanceof DERTaggedObject)
        {
            // The version is explicitly tagged [0], hence true.
            version = DERInteger.getInstance((ASN1TaggedObject)seq.getObjectAt(0), true);
        }
        else
        {
            seqStart = -1;
            // An absent version means v1, stored 0-based as 0.
            version = new DERInteger(0);
        }
        serialNumber = DERInteger.getInstance(seq.getObjectAt(seqStart + 1));
        signature = AlgorithmIdentifier.getInstance(seq.getObjectAt(seqStart + 2));
        issuer = X509Name.getInstance(seq.getObjectAt(seqStart + 3));
        // Validity is a two-element sequence of notBefore and notAfter. The cast throws
        // ClassCastException if this element is not a sequence.
        ASN1Sequence dates = (ASN1Sequence)seq.getObjectAt(seqStart + 4);
        startDate = Time.getInstance(dates.getObjectAt(0));
        endDate = Time.getInstance(dates.getObjectAt(1));
        subject = X509Name.getInstance(seq.getObjectAt(seqStart + 5));
        subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(seq.getObjectAt(seqStart + 6));
        // extras counts the elements after subjectPublicKeyInfo. Example with the version present
        // and size 10: extras = 10 - 6 - 1 = 3, so the loop visits indexes 9, 8 and 7, last
        // element first.
        for (int extras = seq.size() - (seqStart + 6) - 1; extras > 0; extras--)
        {
            // Every trailing element must be a DERTaggedObject, or the cast fails.
            DERTaggedObject extra = (DERTaggedObject)seq.getObjectAt(seqStart + 6 + extras);
            switch (extra.getTagNo())
            {
            case 1:
                // The unique IDs are IMPLICIT, hence false: the tag replaces the BIT STRING's own
                // tag.
                issuerUniqueId = DERBitString.getInstance(extra, false);
                break;
            case 2:
                subjectUniqueId = DERBitString.getInstance(extra, false);
                break;
            case 3:
                // Tag [3] wraps the extensions, and X509Extensions.getInstance strips it.
                extensions = X509Extensions.getInstance(extra);
                break;
            // Unknown tag numbers are ignored. If a tag repeats, the element at the lowest index
            // wins, because the loop runs backwards and later assignments overwrite earlier ones.
            default:
                break;
            }
        }
    }

    /**
     * The version number: 1, 2 or 3.
     */
    public int getVersion()
    {
        // The encoding is 0-based, so the stored value 0 gives 1 and 2 gives 3.
        return version.getValue().intValue() + 1;
    }

    public DERInteger getSerialNumber()
    {
        return serialNumber;
    }

    public AlgorithmIdentifier getSignature()
    {
        return signature;
    }

    public X509Name getIssuer()
    {
        return issuer;
    }

    public Time getStartDate()
    {
        return startDate;
    }

    public Time getEndDate()
    {
        return endDate;
    }

    public X509Name getSubject()
    {
        return subject;
    }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo()
    {
        return subjectPublicKeyInfo;
    }

    public DERBitString getIssuerUniqueId()
    {
        return issuerUniqueId;
    }

    public DERBitString getSubjectUniqueId()
    {
        return subjectUniqueId;
    }

    /**
     * The extensions, or null for a certificate without.
     */
    public X509Extensions getExtensions()
    {
        return extensions;
    }

    public DERObject toASN1Object()
    {
        return seq;
    }
}
