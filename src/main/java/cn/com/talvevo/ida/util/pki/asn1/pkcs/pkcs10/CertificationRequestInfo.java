/*
 * Holds the body of a PKCS #10 request that the request's signature is computed over: version,
 * subject name, public key and optional attributes. It can be built from subject, key and
 * attributes with the version fixed at 0, or parsed from a sequence, in which case the parsed
 * sequence is kept. getVerifyDERObject returns that kept sequence for parsed instances and a fresh
 * encoding for built ones.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs10;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;

/**
 * <pre>
 * CertificationRequestInfo ::= SEQUENCE {
 *   version             INTEGER { v1(0) },
 *   subject             Name,
 *   subjectPKInfo   SubjectPublicKeyInfo,
 *   attributes          [0] IMPLICIT Attributes }
 * </pre>
 * Null attributes are left out.
 */
public class CertificationRequestInfo
    extends ASN1Encodable
{
    /**
     * The building constructor keeps this default of 0, while the parsing constructor replaces it
     * with element 0 cast to DERInteger.
     */
    DERInteger version = new DERInteger(0);
    X509Name subject;
    SubjectPublicKeyInfo subjectPKInfo;
    ASN1Set attributes;
    /**
     * Only the parsing constructor sets this. It stays null for built instances, and that null is
     * exactly what getVerifyDERObject tests.
     */
    private ASN1Sequence seq;

    public static CertificationRequestInfo getInstance(Object obj)
    {
        if (obj == null || obj instanceof CertificationRequestInfo)
        {
            return (CertificationRequestInfo)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new CertificationRequestInfo((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public CertificationRequestInfo(X509Name subject, SubjectPublicKeyInfo pkInfo, ASN1Set attributes)
    {
        this.subject = subject;
        this.subjectPKInfo = pkInfo;
        this.attributes = attributes;
    }

    public CertificationRequestInfo(ASN1Sequence seq)
    {
        this.seq = seq;
        version = (DERInteger)seq.getObjectAt(0);
        subject = X509Name.getInstance(seq.getObjectAt(1));
        subjectPKInfo = SubjectPublicKeyInfo.getInstance(seq.getObjectAt(2));
        // A fourth element is optional. When present, it is cast to a tagged object and read as an
        // implicit set, with false meaning the tag replaced the set's own tag. A three-element
        // sequence leaves attributes null.
        if (seq.size() > 3)
        {
            attributes = ASN1Set.getInstance((ASN1TaggedObject)seq.getObjectAt(3), false);
        }
    }

    public X509Name getSubject()
    {
        return subject;
    }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo()
    {
        return subjectPKInfo;
    }

    public ASN1Set getAttributes()
    {
        return attributes;
    }

    /**
     * What the request's signature covers: the info as it was read, or as built.
     */
    public DERObject getVerifyDERObject()
    {
        // Returning the sequence as it was read keeps the signed bytes as received, instead of
        // relying on a re-encoding of the parsed fields to reproduce them.
        return seq != null ? seq : toASN1Object();
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(subject);
        v.add(subjectPKInfo);
        if (attributes != null)
        {
            // The tag is written implicit, mirroring how parsing reads it. With null attributes
            // the result has only three elements.
            v.add(new DERTaggedObject(false, 0, attributes));
        }
        return new DERSequence(v);
    }
}
