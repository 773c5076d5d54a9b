/*
 * Constructors append elements through addObject in the order given. toBC passes the converted
 * elements to BouncyCastle's DERSet, so the order held here can differ from the order encoded.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A set; its DER encoding puts the elements in DER order.
 */
public class DERSet
    extends ASN1Set
{
    public DERSet()
    {
    }

    public DERSet(DEREncodable obj)
    {
        this.addObject(obj);
    }

    public DERSet(DEREncodableVector v)
    {
        for (int i = 0; i != v.size(); i++)
        {
            this.addObject(v.get(i));
        }
    }

    public DERSet(ASN1Encodable[] a)
    {
        for (int i = 0; i != a.length; i++)
        {
            this.addObject(a[i]);
        }
    }

    ASN1Primitive toBC()
    {
        return new org.bouncycastle.asn1.DERSet(bcElements());
    }
}
