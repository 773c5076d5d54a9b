/*
 * A context tag. Its toBC converts the inner object through BCBridge and builds a BouncyCastle
 * DERTaggedObject with the same explicit flag and tag number.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class DERTaggedObject
    extends ASN1TaggedObject
{
    public DERTaggedObject(int tagNo, DEREncodable obj)
    {
        super(tagNo, obj);
    }

    public DERTaggedObject(boolean explicit, int tagNo, DEREncodable obj)
    {
        super(explicit, tagNo, obj);
    }

    /**
     * An empty tag: encoded as a constructed tag of length 0.
     */
    public DERTaggedObject(int tagNo)
    {
        // Implicit tagging of an empty SEQUENCE leaves only a constructed tag with no contents.
        super(false, tagNo, new DERSequence());
        this.empty = true;
    }

    ASN1Primitive toBC()
    {
        return new org.bouncycastle.asn1.DERTaggedObject(explicit, tagNo, BCBridge.toBC(obj));
    }
}
