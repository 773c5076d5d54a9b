/*
 * Base of the set types and a mirror of ASN1Sequence: an element list in insertion order,
 * getInstance lookups, and conversion of the elements for BouncyCastle encoding.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;

public abstract class ASN1Set
    extends DERObject
{
    Vector set = new Vector();

    /**
     * Unlike ASN1Sequence.getInstance(Object), this method has no branch that unwraps a tagged
     * object. It throws for any input that is not a set and is not a structure whose DER form is a
     * set.
     */
    public static ASN1Set getInstance(Object obj)
    {
        if (obj == null || obj instanceof ASN1Set)
        {
            return (ASN1Set)obj;
        }
        if (obj instanceof DEREncodable)
        {
            DERObject o = ((DEREncodable)obj).getDERObject();
            if (o instanceof ASN1Set)
            {
                return (ASN1Set)o;
            }
        }
        throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
    }

    /**
     * As ASN1Sequence.getInstance(tagged, explicit); with implicit tagging a sequence read
     * inside the tag is taken as the set's elements, in their order.
     */
    public static ASN1Set getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        if (explicit)
        {
            if (!obj.isExplicit())
            {
                throw new IllegalArgumentException("object implicit - explicit expected.");
            }
            return getInstance(obj.getObject());
        }
        if (obj.isExplicit())
        {
            return new DERSet(obj.getObject());
        }
        if (obj.getObject() instanceof ASN1Set)
        {
            return (ASN1Set)obj.getObject();
        }
        // For example, a [1] IMPLICIT SET that BouncyCastle read as a constructed tag yields a
        // sequence of the contents, and those elements are copied into a new DERSet.
        if (obj.getObject() instanceof ASN1Sequence)
        {
            return new DERSet(new DEREncodableVector((ASN1Sequence)obj.getObject()));
        }
        throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
    }

    public Enumeration getObjects()
    {
        return set.elements();
    }

    /**
     * Indexes follow insertion order; an index out of range throws from Vector.elementAt.
     */
    public DEREncodable getObjectAt(int index)
    {
        return (DEREncodable)set.elementAt(index);
    }

    public int size()
    {
        return set.size();
    }

    protected void addObject(DEREncodable obj)
    {
        set.addElement(obj);
    }

    /**
     * Turns each element into a BouncyCastle primitive through BCBridge.toBC, in stored order,
     * ready for building the BouncyCastle set.
     */
    ASN1EncodableVector bcElements()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i != set.size(); i++)
        {
            v.add(BCBridge.toBC((DEREncodable)set.elementAt(i)));
        }
        return v;
    }
}
