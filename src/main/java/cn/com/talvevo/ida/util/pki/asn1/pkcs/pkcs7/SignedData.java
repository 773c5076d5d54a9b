/*
 * Holds a PKCS #7 signed data structure: version, digest algorithms, encapsulated content,
 * optional certificates and CRLs, and signer infos. Parsing reads the first three elements by
 * position and then sorts the rest by form. Tagged [0] and [1] sets become certificates and CRLs,
 * and an untagged element becomes signerInfos. toASN1Object writes the fields back in schema order
 * as a BER sequence, with certificates and CRLs re-tagged implicitly and left out when null.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import java.util.Enumeration;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;

/**
 * <pre>
 * SignedData ::= SEQUENCE {
 *     version Version,
 *     digestAlgorithms DigestAlgorithmIdentifiers,
 *     contentInfo ContentInfo,
 *     certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *     crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *     signerInfos SignerInfos }
 * </pre>
 */
public class SignedData
    extends ASN1Encodable
{
    private DERInteger version;
    private ASN1Set digestAlgorithms;
    private ContentInfo contentInfo;
    /**
     * certificates and crls are null when absent from the parsed input or when passed as null.
     * Encoding then omits them.
     */
    private ASN1Set certificates;
    private ASN1Set crls;
    private ASN1Set signerInfos;

    public static SignedData getInstance(Object o)
    {
        if (o == null || o instanceof SignedData)
        {
            return (SignedData)o;
        }
        if (o instanceof ASN1Sequence)
        {
            return new SignedData((ASN1Sequence)o);
        }
        throw new IllegalArgumentException("unknown object in factory: " + o.getClass().getName());
    }

    /**
     * All parts are stored as given, without checks. Only certificates and crls may usefully be
     * null, since the other fields are added to the encoding unconditionally.
     */
    public SignedData(DERInteger version, ASN1Set digestAlgorithms, ContentInfo contentInfo,
        ASN1Set certificates, ASN1Set crls, ASN1Set signerInfos)
    {
        this.version = version;
        this.digestAlgorithms = digestAlgorithms;
        this.contentInfo = contentInfo;
        this.certificates = certificates;
        this.crls = crls;
        this.signerInfos = signerInfos;
    }

    public SignedData(ASN1Sequence seq)
    {
        Enumeration e = seq.getObjects();
        // The first three elements are read by position. version must already be a DERInteger and
        // digestAlgorithms an ASN1Set, or the casts fail.
        version = (DERInteger)e.nextElement();
        digestAlgorithms = (ASN1Set)e.nextElement();
        contentInfo = ContentInfo.getInstance(e.nextElement());
        // Tagged parts are recognised by tag number rather than position. For example, the
        // elements [0], [1] and a set fill certificates, crls and signerInfos in turn. If several
        // untagged elements appear, the last one becomes signerInfos.
        while (e.hasMoreElements())
        {
            DERObject o = (DERObject)e.nextElement();
            if (o instanceof ASN1TaggedObject)
            {
                ASN1TaggedObject tagged = (ASN1TaggedObject)o;
                switch (tagged.getTagNo())
                {
                case 0:
                    // false reads the set as implicitly tagged, its own SET tag having been
                    // replaced by [0], which matches how toASN1Object writes it.
                    certificates = ASN1Set.getInstance(tagged, false);
                    break;
                case 1:
                    crls = ASN1Set.getInstance(tagged, false);
                    break;
                default:
                    // Any tag other than 0 or 1 rejects the whole structure.
                    throw new IllegalArgumentException("unknown tag value " + tagged.getTagNo());
                }
            }
            else
            {
                signerInfos = (ASN1Set)o;
            }
        }
    }

    public DERInteger getVersion()
    {
        return version;
    }

    public ASN1Set getDigestAlgorithms()
    {
        return digestAlgorithms;
    }

    public ContentInfo getContentInfo()
    {
        return contentInfo;
    }

    public ASN1Set getCertificates()
    {
        return certificates;
    }

    public ASN1Set getCRLs()
    {
        return crls;
    }

    public ASN1Set getSignerInfos()
    {
        return signerInfos;
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(digestAlgorithms);
        v.add(contentInfo);
        if (certificates != null)
        {
            v.add(new DERTaggedObject(false, 0, certificates));
        }
        if (crls != null)
        {
            v.add(new DERTaggedObject(false, 1, crls));
        }
        // signerInfos comes after the optional tagged parts, matching the schema order, so parsing
        // the output finds it as the untagged element.
        v.add(signerInfos);
        return new BERSequence(v);
    }
}
