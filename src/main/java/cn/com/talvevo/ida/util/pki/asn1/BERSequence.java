package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A sequence whose own encoding (getEncoded) has indefinite length; its DER encoding is
 * definite.
 */
public class BERSequence
    extends DERSequence
{
    public BERSequence()
    {
    }

    public BERSequence(DEREncodable obj)
    {
        super(obj);
    }

    public BERSequence(DEREncodableVector v)
    {
        super(v);
    }

    ASN1Primitive toBC()
    {
        return new org.bouncycastle.asn1.BERSequence(bcElements());
    }
}
