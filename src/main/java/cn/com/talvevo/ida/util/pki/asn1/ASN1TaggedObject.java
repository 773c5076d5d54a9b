package cn.com.talvevo.ida.util.pki.asn1;

/**
 * A context-tagged object. Parsed ones hold what BouncyCastle read inside the tag: for an
 * explicit tag the single object, otherwise the contents as a sequence (constructed) or an
 * octet string (primitive), to be read again with the getInstance(tagged, false) of the type
 * expected.
 */
public abstract class ASN1TaggedObject
    extends DERObject
{
    int tagNo;
    boolean empty = false;
    boolean explicit = true;
    DEREncodable obj = null;

    public static ASN1TaggedObject getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        if (explicit)
        {
            return getInstance(obj.getObject());
        }
        throw new IllegalArgumentException("implicitly tagged tagged object");
    }

    public static ASN1TaggedObject getInstance(Object obj)
    {
        if (obj == null || obj instanceof ASN1TaggedObject)
        {
            return (ASN1TaggedObject)obj;
        }
        throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
    }

    public ASN1TaggedObject(int tagNo, DEREncodable obj)
    {
        this(true, tagNo, obj);
    }

    /**
     * A CHOICE is always tagged explicitly, whatever the flag says.
     */
    public ASN1TaggedObject(boolean explicit, int tagNo, DEREncodable obj)
    {
        this.explicit = (obj instanceof ASN1Choice) ? true : explicit;
        this.tagNo = tagNo;
        this.obj = obj;
    }

    public int getTagNo()
    {
        return tagNo;
    }

    public boolean isExplicit()
    {
        return explicit;
    }

    public boolean isEmpty()
    {
        return empty;
    }

    /**
     * The object inside the tag, or null if the tag is empty.
     */
    public DERObject getObject()
    {
        return obj == null ? null : obj.getDERObject();
    }
}
