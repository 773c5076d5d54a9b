/*
 * Wraps a TeletexString in BouncyCastle's ASN1T61String, which stores and encodes it. An instance
 * comes from a String, from raw octets, from the contents octets of an implicitly tagged value, or
 * from a tag's inner object.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1T61String;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * TeletexString (T61), one octet a character.
 */
public class DERT61String
    extends DERObject
    implements DERString
{
    final ASN1T61String value;

    /**
     * A DERT61String, the contents octets of an implicitly tagged one, or the object inside a tag.
     */
    public static DERT61String getInstance(Object obj)
    {
        if (obj == null || obj instanceof DERT61String)
        {
            return (DERT61String)obj;
        }
        if (obj instanceof ASN1OctetString)
        {
            // 0x14 is the universal TeletexString tag number; the result is cast, so
            // BCBridge.fromContents must return an ASN1T61String or ClassCastException follows.
            return new DERT61String((ASN1T61String)BCBridge.fromContents(0x14, ((ASN1OctetString)obj).getOctets()));
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static DERT61String getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(obj.getObject());
    }

    public DERT61String(String string)
    {
        this.value = new org.bouncycastle.asn1.DERT61String(string);
    }

    /**
     * The octets as they are, one a character.
     */
    public DERT61String(byte[] string)
    {
        // Unlike the byte constructor of DERPrintableString, this one hands the octets straight to
        // BouncyCastle instead of mapping them to characters here.
        this.value = new org.bouncycastle.asn1.DERT61String(string);
    }

    /**
     * Package-private: keeps an already parsed value.
     */
    DERT61String(ASN1T61String value)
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
