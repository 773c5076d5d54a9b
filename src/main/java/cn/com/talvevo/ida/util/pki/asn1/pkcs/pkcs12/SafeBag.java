/*
 * Holds a PKCS #12 bag: a type identifier, a value carried inside an explicit [0] tag, and
 * optional attributes. Parsing reads the parts by position and unwraps the tag. toASN1Object puts
 * the value back inside a new explicit [0] tag and adds the attributes only when they are present.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs12;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;

/**
 * <pre>
 * SafeBag ::= SEQUENCE {
 *     bagId         BAG-TYPE.&amp;id ({PKCS12BagSet}),
 *     bagValue      [0] EXPLICIT BAG-TYPE.&amp;Type({PKCS12BagSet}{@bagId}),
 *     bagAttributes SET OF PKCS12Attribute OPTIONAL }
 * </pre>
 */
public class SafeBag
    extends ASN1Encodable
{
    private DERObjectIdentifier bagId;
    /**
     * The value is stored without its [0] wrapper, which is added again on encoding.
     */
    private DERObject bagValue;
    private ASN1Set bagAttributes;

    /**
     * Null and existing bags pass through unchanged, a sequence is parsed, and any other type
     * throws with its class name.
     */
    public static SafeBag getInstance(Object obj)
    {
        if (obj == null || obj instanceof SafeBag)
        {
            return (SafeBag)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new SafeBag((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory " + obj.getClass().getName());
    }

    public SafeBag(ASN1Sequence seq)
    {
        bagId = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
        // Element 1 must be a tagged object or the cast fails. getObject takes what is inside it,
        // and the tag number is not checked.
        bagValue = ((ASN1TaggedObject)seq.getObjectAt(1)).getObject();
        // Attributes are read only when there are exactly three elements. A two-element sequence
        // leaves bagAttributes null, which toASN1Object then omits.
        if (seq.size() == 3)
        {
            bagAttributes = ASN1Set.getInstance(seq.getObjectAt(2));
        }
    }

    public DERObjectIdentifier getBagId()
    {
        return bagId;
    }

    public DERObject getBagValue()
    {
        return bagValue;
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(bagId);
        // true marks the tag as explicit, so the value keeps its own tag inside [0], as the schema
        // above requires.
        v.add(new DERTaggedObject(true, 0, bagValue));
        if (bagAttributes != null)
        {
            v.add(bagAttributes);
        }
        return new DERSequence(v);
    }
}
