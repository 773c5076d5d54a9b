/*
 * Base of the octet string kinds: it holds the octets and gets them either as given or as another
 * object's DER encoding, and getInstance unwraps tags until an octet string is found.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

public abstract class ASN1OctetString
    extends DERObject
{
    byte[] string;

    public static ASN1OctetString getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        // The explicit flag is not consulted: the tagged object's content is taken either way.
        return getInstance(obj.getObject());
    }

    /**
     * An octet string, or the one inside a tag; anything else throws.
     */
    public static ASN1OctetString getInstance(Object obj)
    {
        if (obj == null || obj instanceof ASN1OctetString)
        {
            return (ASN1OctetString)obj;
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public ASN1OctetString(byte[] string)
    {
        if (string == null)
        {
            throw new NullPointerException("string cannot be null");
        }
        this.string = string;
    }

    /**
     * The DER encoding of the object as the octets.
     */
    public ASN1OctetString(DEREncodable obj)
    {
        this.string = obj.getDERObject().getDEREncoded();
    }

    /**
     * The held array itself is returned, not a copy.
     */
    public byte[] getOctets()
    {
        return string;
    }
}
