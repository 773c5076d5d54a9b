/*
 * Base of the sequence kinds: elements are kept in a Vector in insertion order, read back by index
 * or enumeration, and converted to BouncyCastle elements when a subclass encodes. getInstance
 * accepts sequences, tagged objects and structures whose ASN.1 form is a sequence.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;

public abstract class ASN1Sequence
    extends DERObject
{
    /**
     * Elements, each a DEREncodable; the casts in getObjectAt and bcElements rely on that.
     */
    Vector seq = new Vector();

    /**
     * A sequence as is, or the sequence inside a tagged object or a structure; anything else
     * throws.
     */
    public static ASN1Sequence getInstance(Object obj)
    {
        if (obj == null || obj instanceof ASN1Sequence)
        {
            return (ASN1Sequence)obj;
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        // A structure such as PrivateKeyInfo is accepted here through the object its toASN1Object
        // gives.
        if (obj instanceof DEREncodable)
        {
            DERObject o = ((DEREncodable)obj).getDERObject();
            if (o instanceof ASN1Sequence)
            {
                return (ASN1Sequence)o;
            }
        }
        throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
    }

    /**
     * With explicit tagging the tagged object must hold the sequence. With implicit tagging an
     * object read as explicitly tagged is the single element of the sequence.
     */
    public static ASN1Sequence getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        if (explicit)
        {
            if (!obj.isExplicit())
            {
                throw new IllegalArgumentException("object implicit - explicit expected.");
            }
            return getInstance(obj.getObject());
        }
        // An implicit tag parsed as explicit held a single element, so it is wrapped: [0] over an
        // INTEGER gives a one-element sequence holding that INTEGER.
        if (obj.isExplicit())
        {
            return new DERSequence(obj.getObject());
        }
        if (obj.getObject() instanceof ASN1Sequence)
        {
            return (ASN1Sequence)obj.getObject();
        }
        throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
    }

    public Enumeration getObjects()
    {
        return seq.elements();
    }

    public DEREncodable getObjectAt(int index)
    {
        return (DEREncodable)seq.elementAt(index);
    }

    public int size()
    {
        return seq.size();
    }

    protected void addObject(DEREncodable obj)
    {
        seq.addElement(obj);
    }

    /**
     * Converts each element through BCBridge in order; DERSequence.toBC builds its BouncyCastle
     * sequence from this vector.
     */
    ASN1EncodableVector bcElements()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i != seq.size(); i++)
        {
            v.add(BCBridge.toBC((DEREncodable)seq.elementAt(i)));
        }
        return v;
    }
}
