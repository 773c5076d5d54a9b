/*
 * Holds an other-name entry as its type OID and its value, which is kept still wrapped in its tag.
 * It converts to and from an ASN.1 SEQUENCE. Because the tagged wrapper is stored, getValue
 * unwraps it on each call and toASN1Object writes the wrapper back unchanged. GeneralName's string
 * form relies on getValue to reach the inner object.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;

/**
 * <pre>
 * OtherName ::= SEQUENCE {
 *      type-id    OBJECT IDENTIFIER,
 *      value      [0] EXPLICIT ANY DEFINED BY type-id }
 * </pre>
 */
public class OtherName
    extends ASN1Encodable
{
    private DERObjectIdentifier typeID;
    /**
     * Kept with its tag, so the tag number read from input or given by the caller is encoded as it
     * is.
     */
    private ASN1TaggedObject value;

    public static OtherName getInstance(Object obj)
    {
        if (obj == null || obj instanceof OtherName)
        {
            return (OtherName)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new OtherName((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    /**
     * The value is given already tagged as [0].
     */
    public OtherName(DERObjectIdentifier typeID, ASN1TaggedObject value)
    {
        this.typeID = typeID;
        this.value = value;
    }

    /**
     * There is no size check. The first element must convert to an OID, the second must already be
     * a tagged object or the cast throws, and any further elements are ignored.
     */
    public OtherName(ASN1Sequence seq)
    {
        this.typeID = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
        this.value = (ASN1TaggedObject)seq.getObjectAt(1);
    }

    public DERObjectIdentifier getTypeID()
    {
        return typeID;
    }

    /**
     * The value inside the [0] tag.
     */
    public DEREncodable getValue()
    {
        // Unwraps the tag on each call; the tag number is not checked against [0].
        return value.getObject();
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(typeID);
        v.add(value);
        return new DERSequence(v);
    }
}
