package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1UniversalString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * UniversalString; getString gives the encoding as '#' and hex, as the string types cannot show it.
 */
public class DERUniversalString
    extends DERObject
    implements DERString
{
    final ASN1UniversalString value;

    /**
     * A DERUniversalString, the contents octets of an implicitly tagged one, or the object inside a tag.
     */
    public static DERUniversalString getInstance(Object obj)
    {
        if (obj == null || obj instanceof DERUniversalString)
        {
            return (DERUniversalString)obj;
        }
        if (obj instanceof ASN1OctetString)
        {
            return new DERUniversalString((ASN1UniversalString)BCBridge.fromContents(0x1c, ((ASN1OctetString)obj).getOctets()));
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static DERUniversalString getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(obj.getObject());
    }

    public DERUniversalString(byte[] string)
    {
        this.value = new org.bouncycastle.asn1.DERUniversalString(string);
    }

    DERUniversalString(ASN1UniversalString value)
    {
        this.value = value;
    }

    public String getString()
    {
        return value.getString();
    }

    public String toString()
    {
        return getString();
    }

    ASN1Primitive toBC()
    {
        return value;
    }
}
