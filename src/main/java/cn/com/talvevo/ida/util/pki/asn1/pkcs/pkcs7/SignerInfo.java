/*
 * Holds one PKCS#7 signer's fields and converts between them and an ASN.1 SEQUENCE. getInstance
 * passes null or an existing instance through and sends a sequence to the sequence constructor.
 * That constructor reads the elements by position and decides whether the optional [0] attributes
 * are present by checking whether the fourth element is tagged. toASN1Object writes the fields
 * back in the same order, wrapping each non-null attribute set in an implicit tag. The field
 * constructor stores its arguments as given, without checks.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import java.util.Enumeration;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;

/**
 * <pre>
 *  SignerInfo ::= SEQUENCE {
 *      version Version,
 *      issuerAndSerialNumber IssuerAndSerialNumber,
 *      digestAlgorithm DigestAlgorithmIdentifier,
 *      authenticatedAttributes [0] IMPLICIT Attributes OPTIONAL,
 *      digestEncryptionAlgorithm DigestEncryptionAlgorithmIdentifier,
 *      encryptedDigest EncryptedDigest,
 *      unauthenticatedAttributes [1] IMPLICIT Attributes OPTIONAL }
 * </pre>
 */
public class SignerInfo
    extends ASN1Encodable
{
    private DERInteger version;
    private IssuerAndSerialNumber issuerAndSerialNumber;
    private AlgorithmIdentifier digAlgorithm;
    /**
     * Null when the [0] element was absent; a null value here is what makes toASN1Object leave the
     * [0] element out.
     */
    private ASN1Set authenticatedAttributes;
    private AlgorithmIdentifier digEncryptionAlgorithm;
    private ASN1OctetString encryptedDigest;
    private ASN1Set unauthenticatedAttributes;

    /**
     * Returns null for null and the same object for a SignerInfo; any other type that is not a
     * sequence throws.
     */
    public static SignerInfo getInstance(Object o)
    {
        if (o == null || o instanceof SignerInfo)
        {
            return (SignerInfo)o;
        }
        if (o instanceof ASN1Sequence)
        {
            return new SignerInfo((ASN1Sequence)o);
        }
        throw new IllegalArgumentException("unknown object in factory: " + o.getClass().getName());
    }

    public SignerInfo(DERInteger version, IssuerAndSerialNumber issuerAndSerialNumber,
        AlgorithmIdentifier digAlgorithm, ASN1Set authenticatedAttributes,
        AlgorithmIdentifier digEncryptionAlgorithm, ASN1OctetString encryptedDigest,
        ASN1Set unauthenticatedAttributes)
    {
        this.version = version;
        this.issuerAndSerialNumber = issuerAndSerialNumber;
        this.digAlgorithm = digAlgorithm;
        this.authenticatedAttributes = authenticatedAttributes;
        this.digEncryptionAlgorithm = digEncryptionAlgorithm;
        this.encryptedDigest = encryptedDigest;
        this.unauthenticatedAttributes = unauthenticatedAttributes;
    }

    public SignerInfo(ASN1Sequence seq)
    {
        // The elements are consumed strictly in order, so each nextElement call below depends on
        // the earlier calls having taken exactly the preceding fields.
        Enumeration e = seq.getObjects();
        // A direct cast: the first element must already be a DERInteger object, otherwise a
        // ClassCastException is thrown.
        version = (DERInteger)e.nextElement();
        issuerAndSerialNumber = IssuerAndSerialNumber.getInstance(e.nextElement());
        digAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
        // The fourth element is either the optional [0] attributes or, when they are absent, the
        // digest encryption algorithm. Any tagged object is treated as the attributes, and its tag
        // number is not checked here.
        Object obj = e.nextElement();
        if (obj instanceof ASN1TaggedObject)
        {
            // false reads the tag implicitly, taking its content as the set; this matches the
            // implicit tag that toASN1Object writes.
            authenticatedAttributes = ASN1Set.getInstance((ASN1TaggedObject)obj, false);
            digEncryptionAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
        }
        else
        {
            authenticatedAttributes = null;
            digEncryptionAlgorithm = AlgorithmIdentifier.getInstance(obj);
        }
        encryptedDigest = ASN1OctetString.getInstance(e.nextElement());
        // A remaining element is taken as the [1] attributes and must be a tagged object, or the
        // cast throws; anything after it is ignored.
        if (e.hasMoreElements())
        {
            unauthenticatedAttributes = ASN1Set.getInstance((ASN1TaggedObject)e.nextElement(), false);
        }
    }

    public DERInteger getVersion()
    {
        return version;
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber()
    {
        return issuerAndSerialNumber;
    }

    public ASN1Set getAuthenticatedAttributes()
    {
        return authenticatedAttributes;
    }

    public AlgorithmIdentifier getDigestAlgorithm()
    {
        return digAlgorithm;
    }

    public ASN1OctetString getEncryptedDigest()
    {
        return encryptedDigest;
    }

    public AlgorithmIdentifier getDigestEncryptionAlgorithm()
    {
        return digEncryptionAlgorithm;
    }

    public ASN1Set getUnauthenticatedAttributes()
    {
        return unauthenticatedAttributes;
    }

    /**
     * The five mandatory fields are added unconditionally in schema order, and each attribute set
     * is inserted at its schema position only when it is non-null.
     */
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(issuerAndSerialNumber);
        v.add(digAlgorithm);
        if (authenticatedAttributes != null)
        {
            // Implicit [0], the same tagging the sequence constructor expects, so a parsed
            // SignerInfo encodes back with the same layout.
            v.add(new DERTaggedObject(false, 0, authenticatedAttributes));
        }
        v.add(digEncryptionAlgorithm);
        v.add(encryptedDigest);
        if (unauthenticatedAttributes != null)
        {
            v.add(new DERTaggedObject(false, 1, unauthenticatedAttributes));
        }
        return new DERSequence(v);
    }
}
