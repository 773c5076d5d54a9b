/*
 * Wraps an ASN.1 UTF8String in BouncyCastle's ASN1UTF8String, which stores and encodes it. An
 * instance comes from a String, from the contents octets of an implicitly tagged value, or from a
 * tag's inner object.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * UTF8String.
 */
public class DERUTF8String
    extends DERObject
    implements DERString
{
    final ASN1UTF8String value;

    /**
     * A DERUTF8String, the contents octets of an implicitly tagged one, or the object inside a tag.
     */
    public static DERUTF8String getInstance(Object obj)
    {
        if (obj == null || obj instanceof DERUTF8String)
        {
            return (DERUTF8String)obj;
        }
        if (obj instanceof ASN1OctetString)
        {
            // 0x0c is the universal UTF8String tag number; the cast requires BCBridge.fromContents
            // to return an ASN1UTF8String, or ClassCastException is thrown.
            return new DERUTF8String((ASN1UTF8String)BCBridge.fromContents(0x0c, ((ASN1OctetString)obj).getOctets()));
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static DERUTF8String getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(obj.getObject());
    }

    public DERUTF8String(String string)
    {
        this.value = new org.bouncycastle.asn1.DERUTF8String(string);
    }

    /**
     * Package-private: keeps an already parsed value without copying it.
     */
    DERUTF8String(ASN1UTF8String value)
    {
        this.value = value;
    }

    public String getString()
    {
        return value.getString();
    }

    /**
     * Gives the text itself rather than DERObject's BouncyCastle printout.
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
