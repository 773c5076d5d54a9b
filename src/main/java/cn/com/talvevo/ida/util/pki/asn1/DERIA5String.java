/*
 * Wraps an ASN.1 IA5String in a BouncyCastle ASN1IA5String, which holds the value and does the
 * encoding. getInstance builds one from an existing instance, from the raw contents octets of an
 * implicitly tagged value, or from a tag's inner object.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * IA5String.
 */
public class DERIA5String
    extends DERObject
    implements DERString
{
    final ASN1IA5String value;

    /**
     * A DERIA5String, the contents octets of an implicitly tagged one, or the object inside a tag.
     */
    public static DERIA5String getInstance(Object obj)
    {
        if (obj == null || obj instanceof DERIA5String)
        {
            return (DERIA5String)obj;
        }
        if (obj instanceof ASN1OctetString)
        {
            // BCBridge.fromContents gets the universal IA5String tag number 0x16 with the octets,
            // and its result is cast, so anything other than an ASN1IA5String throws
            // ClassCastException.
            return new DERIA5String((ASN1IA5String)BCBridge.fromContents(0x16, ((ASN1OctetString)obj).getOctets()));
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static DERIA5String getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(obj.getObject());
    }

    public DERIA5String(String string)
    {
        this.value = new org.bouncycastle.asn1.DERIA5String(string);
    }

    /**
     * Package-private: keeps a parsed BouncyCastle value as it is.
     */
    DERIA5String(ASN1IA5String value)
    {
        this.value = value;
    }

    public String getString()
    {
        return value.getString();
    }

    /**
     * Overrides DERObject.toString, which would print BouncyCastle's form, so that the text itself
     * is returned.
     */
    public String toString()
    {
        return getString();
    }

    ASN1Primitive toBC()
    {
        return value;
    }
}
