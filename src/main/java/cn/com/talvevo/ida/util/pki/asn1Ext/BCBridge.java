/*
 * Works in both directions: toBC asks any encodable for its DER object and then for that object's
 * BouncyCastle primitive, and fromBC rebuilds a parsed primitive as this package's objects,
 * recursing into sequences and context tags. Kinds without a class here are wrapped in
 * DERUnknownTag.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;

/**
 * Converts between this package's objects and BouncyCastle's primitives.
 */
final class BCBridge
{
    private BCBridge()
    {
    }

    static ASN1Primitive toBC(DEREncodable e)
    {
        return e.getDERObject().toBC();
    }

    static DERObject fromBC(ASN1Primitive p)
    {
        if (p instanceof ASN1Sequence)
        {
            DERSequence s = new DERSequence();
            for (Enumeration e = ((ASN1Sequence)p).getObjects(); e.hasMoreElements();)
            {
                // Each element is converted to a primitive first, so nested sequences and tags are
                // rebuilt the same way.
                s.addObject(fromBC(((org.bouncycastle.asn1.ASN1Encodable)e.nextElement()).toASN1Primitive()));
            }
            return s;
        }
        if (p instanceof ASN1TaggedObject)
        {
            ASN1TaggedObject t = (ASN1TaggedObject)p;
            // Application and private tags are kept whole, so they encode back with their own
            // class.
            if (t.getTagClass() != BERTags.CONTEXT_SPECIFIC)
            {
                return new DERUnknownTag(p);
            }
            // The tag's explicit flag is kept and the base object is converted recursively, so [0]
            // around an INTEGER becomes a DERTaggedObject around a DERInteger.
            return new DERTaggedObject(t.isExplicit(), t.getTagNo(), fromBC(t.getBaseObject().toASN1Primitive()));
        }
        if (p instanceof ASN1Integer)
        {
            return new DERInteger(((ASN1Integer)p).getValue());
        }
        if (p instanceof ASN1ObjectIdentifier)
        {
            return new DERObjectIdentifier(((ASN1ObjectIdentifier)p).getId());
        }
        if (p instanceof ASN1OctetString)
        {
            return new DEROctetString(((ASN1OctetString)p).getOctets());
        }
        if (p instanceof ASN1BitString)
        {
            ASN1BitString b = (ASN1BitString)p;
            return new DERBitString(b.getBytes(), b.getPadBits());
        }
        if (p instanceof ASN1Null)
        {
            return DERNull.INSTANCE;
        }
        return new DERUnknownTag(p);
    }
}
