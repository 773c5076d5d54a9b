/*
 * An ordered ASN.1 SEQUENCE. Each constructor appends elements in the order given through
 * addObject, and toBC hands the converted elements to a BouncyCastle DERSequence.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class DERSequence
    extends ASN1Sequence
{
    /**
     * An empty sequence, also used as the body of an empty tag.
     */
    public DERSequence()
    {
    }

    public DERSequence(DEREncodable obj)
    {
        this.addObject(obj);
    }

    public DERSequence(DEREncodableVector v)
    {
        for (int i = 0; i != v.size(); i++)
        {
            this.addObject(v.get(i));
        }
    }

    public DERSequence(ASN1Encodable[] a)
    {
        for (int i = 0; i != a.length; i++)
        {
            this.addObject(a[i]);
        }
    }

    ASN1Primitive toBC()
    {
        return new org.bouncycastle.asn1.DERSequence(bcElements());
    }
}
