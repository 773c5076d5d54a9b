/*
 * Wraps a SEQUENCE of UTF8Strings as free text. Element types are checked when it is built from a
 * sequence, and the held sequence itself is returned for encoding. An instance comes from a tagged
 * object, a sequence, a single string, or an existing instance.
 */
package cn.com.talvevo.ida.util.pki.asn1.cms;

import java.util.Enumeration;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERUTF8String;

/**
 * PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF UTF8String (RFC 4210)
 */
public class PKIFreeText
    extends ASN1Encodable
{
    ASN1Sequence strings;

    public static PKIFreeText getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        // ASN1Sequence first turns the tagged form into a sequence, with explicit passed through,
        // and that sequence is then checked by the sequence constructor.
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public static PKIFreeText getInstance(Object obj)
    {
        if (obj == null || obj instanceof PKIFreeText)
        {
            return (PKIFreeText)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new PKIFreeText((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("Unknown object in factory: " + obj.getClass().getName());
    }

    /**
     * Every element must be a UTF8String.
     */
    public PKIFreeText(ASN1Sequence seq)
    {
        Enumeration e = seq.getObjects();
        while (e.hasMoreElements())
        {
            // Every element is checked before the sequence is kept, so a mixed sequence is
            // rejected as a whole and never stored.
            if (!(e.nextElement() instanceof DERUTF8String))
            {
                throw new IllegalArgumentException("attempt to insert non UTF8 STRING into PKIFreeText");
            }
        }
        // Kept by reference, not copied.
        strings = seq;
    }

    public PKIFreeText(DERUTF8String p)
    {
        strings = new DERSequence(p);
    }

    public int size()
    {
        return strings.size();
    }

    public DERUTF8String getStringAt(int i)
    {
        // The cast holds because each constructor admits only UTF8Strings.
        return (DERUTF8String)strings.getObjectAt(i);
    }

    public DERObject toASN1Object()
    {
        return strings;
    }
}
