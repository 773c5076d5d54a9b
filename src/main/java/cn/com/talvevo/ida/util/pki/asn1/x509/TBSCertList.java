/*
 * Wraps a parsed TBSCertList sequence. The constructor walks the elements with a moving position:
 * it fills the fixed fields in order, and fills an optional field only when the element at the
 * current position has the matching type. It keeps the sequence itself, so toASN1Object returns it
 * unchanged. Revoked entries stay as one undivided sequence until getRevokedCertificates wraps
 * each element in a CRLEntry, which it does again on every call. getInstance returns null and
 * existing instances as they are, and wraps any other ASN1Sequence.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERGeneralizedTime;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERUTCTime;

/**
 * <pre>
 * TBSCertList  ::=  SEQUENCE  {
 *      version                 Version OPTIONAL, -- if present, shall be v2
 *      signature               AlgorithmIdentifier,
 *      issuer                  Name,
 *      thisUpdate              Time,
 *      nextUpdate              Time OPTIONAL,
 *      revokedCertificates     SEQUENCE OF SEQUENCE  {
 *           userCertificate         CertificateSerialNumber,
 *           revocationDate          Time,
 *           crlEntryExtensions      Extensions OPTIONAL } OPTIONAL,
 *      crlExtensions           [0] EXPLICIT Extensions OPTIONAL }
 * </pre>
 * It encodes as the sequence it was read from.
 */
public class TBSCertList
    extends ASN1Encodable
{
    /**
     * One revoked-certificate entry. Only the serial number and the date are decoded; a third
     * element, the entry extensions, is accepted but stays inside seq.
     */
    public class CRLEntry
        extends ASN1Encodable
    {
        ASN1Sequence seq;
        DERInteger userCertificate;
        Time revocationDate;

        public CRLEntry(ASN1Sequence seq)
        {
            // An entry has two or three elements: serial and date, plus optional extensions. Any
            // other size throws before any field is set.
            if (seq.size() < 2 || seq.size() > 3)
            {
                throw new IllegalArgumentException("Bad sequence size: " + seq.size());
            }
            this.seq = seq;
            userCertificate = DERInteger.getInstance(seq.getObjectAt(0));
            revocationDate = Time.getInstance(seq.getObjectAt(1));
        }

        public DERInteger getUserCertificate()
        {
            return userCertificate;
        }

        public Time getRevocationDate()
        {
            return revocationDate;
        }

        public DERObject toASN1Object()
        {
            return seq;
        }
    }

    /**
     * The sequence this was built from. It is what gets encoded, so the decoded fields below are
     * read-only views of it.
     */
    ASN1Sequence seq;
    DERInteger version;
    AlgorithmIdentifier signature;
    X509Name issuer;
    Time thisUpdate;
    Time nextUpdate;
    ASN1Sequence revokedCertificates;
    X509Extensions crlExtensions;

    public static TBSCertList getInstance(Object obj)
    {
        if (obj == null || obj instanceof TBSCertList)
        {
            return (TBSCertList)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new TBSCertList((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public TBSCertList(ASN1Sequence seq)
    {
        // Three elements is the minimum (signature, issuer, thisUpdate). Seven is the maximum:
        // those three plus version, nextUpdate, the revoked list and the [0] extensions.
        if (seq.size() < 3 || seq.size() > 7)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }
        int seqPos = 0;
        this.seq = seq;
        // Version is the only optional leading field and the only INTEGER here, so its type
        // decides whether it is present. An absent version means v1 and is stored 0-based as 0.
        if (seq.getObjectAt(seqPos) instanceof DERInteger)
        {
            version = DERInteger.getInstance(seq.getObjectAt(seqPos++));
        }
        else
        {
            version = new DERInteger(0);
        }
        signature = AlgorithmIdentifier.getInstance(seq.getObjectAt(seqPos++));
        issuer = X509Name.getInstance(seq.getObjectAt(seqPos++));
        thisUpdate = Time.getInstance(seq.getObjectAt(seqPos++));
        // nextUpdate is optional, so this element is read as a time only if it is a time type.
        // Otherwise it is left for the revoked list or the extensions.
        if (seqPos < seq.size() && (seq.getObjectAt(seqPos) instanceof DERUTCTime
            || seq.getObjectAt(seqPos) instanceof DERGeneralizedTime || seq.getObjectAt(seqPos) instanceof Time))
        {
            nextUpdate = Time.getInstance(seq.getObjectAt(seqPos++));
        }
        // Any untagged element at this position is taken as the revoked list. The only tagged
        // element expected is the [0] extensions, which is tested next.
        if (seqPos < seq.size() && !(seq.getObjectAt(seqPos) instanceof DERTaggedObject))
        {
            revokedCertificates = ASN1Sequence.getInstance(seq.getObjectAt(seqPos++));
        }
        if (seqPos < seq.size() && seq.getObjectAt(seqPos) instanceof DERTaggedObject)
        {
            // X509Extensions.getInstance strips the tag itself, so the tagged object is passed in
            // as it is.
            crlExtensions = X509Extensions.getInstance(seq.getObjectAt(seqPos));
        }
    }

    /**
     * The version number: 1 or 2.
     */
    public int getVersion()
    {
        // The encoding is 0-based, so the stored value 0 gives 1 and 1 gives 2.
        return version.getValue().intValue() + 1;
    }

    public AlgorithmIdentifier getSignature()
    {
        return signature;
    }

    public X509Name getIssuer()
    {
        return issuer;
    }

    public Time getThisUpdate()
    {
        return thisUpdate;
    }

    /**
     * Null when the list has no next update.
     */
    public Time getNextUpdate()
    {
        return nextUpdate;
    }

    /**
     * The entries, an empty array for a list without.
     */
    public CRLEntry[] getRevokedCertificates()
    {
        // New CRLEntry objects are built on each call. An entry of the wrong size throws
        // IllegalArgumentException here, not in the TBSCertList constructor.
        if (revokedCertificates == null)
        {
            return new CRLEntry[0];
        }
        CRLEntry[] entries = new CRLEntry[revokedCertificates.size()];
        for (int i = 0; i < entries.length; i++)
        {
            entries[i] = new CRLEntry(ASN1Sequence.getInstance(revokedCertificates.getObjectAt(i)));
        }
        return entries;
    }

    public X509Extensions getExtensions()
    {
        return crlExtensions;
    }

    public DERObject toASN1Object()
    {
        return seq;
    }
}
