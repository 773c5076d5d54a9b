/*
 * Wraps an X.509 CRL as its three parts: the to-be-signed list, the signature algorithm and the
 * signature bits. A three-element sequence is split into those parts through each part's
 * getInstance. The revoked entries, version, issuer and update times are read by delegating to the
 * TBSCertList. toASN1Object writes the three parts back in order.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;

/**
 * <pre>
 * CertificateList  ::=  SEQUENCE  {
 *      tbsCertList          TBSCertList,
 *      signatureAlgorithm   AlgorithmIdentifier,
 *      signatureValue       BIT STRING  }
 * </pre>
 */
public class CertificateList
    extends ASN1Encodable
{
    /**
     * These fields have package access, so classes in this package can read or replace them
     * directly.
     */
    TBSCertList tbsCertList;
    AlgorithmIdentifier sigAlgId;
    DERBitString sig;

    /**
     * With explicit true the tag wraps the sequence; with false the tag's content is read as the
     * sequence.
     */
    public static CertificateList getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public static CertificateList getInstance(Object obj)
    {
        if (obj == null || obj instanceof CertificateList)
        {
            return (CertificateList)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new CertificateList((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public CertificateList(ASN1Sequence seq)
    {
        // Exactly three elements are required; any other size throws before any part is parsed.
        if (seq.size() != 3)
        {
            throw new IllegalArgumentException("sequence wrong size for CertificateList");
        }
        tbsCertList = TBSCertList.getInstance(seq.getObjectAt(0));
        sigAlgId = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
        sig = DERBitString.getInstance(seq.getObjectAt(2));
    }

    public TBSCertList getTBSCertList()
    {
        return tbsCertList;
    }

    /**
     * Returns whatever TBSCertList reports; this and the getters below only forward to the parsed
     * list.
     */
    public TBSCertList.CRLEntry[] getRevokedCertificates()
    {
        return tbsCertList.getRevokedCertificates();
    }

    public AlgorithmIdentifier getSignatureAlgorithm()
    {
        return sigAlgId;
    }

    public DERBitString getSignature()
    {
        return sig;
    }

    public int getVersion()
    {
        return tbsCertList.getVersion();
    }

    public X509Name getIssuer()
    {
        return tbsCertList.getIssuer();
    }

    public Time getThisUpdate()
    {
        return tbsCertList.getThisUpdate();
    }

    public Time getNextUpdate()
    {
        return tbsCertList.getNextUpdate();
    }

    /**
     * Writes back the three stored parts unchanged, so a parsed CRL keeps its signed portion as
     * parsed.
     */
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbsCertList);
        v.add(sigAlgId);
        v.add(sig);
        return new DERSequence(v);
    }
}
