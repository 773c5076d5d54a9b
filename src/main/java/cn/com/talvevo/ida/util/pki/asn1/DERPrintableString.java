/*
 * Wraps an ASN.1 PrintableString in a BouncyCastle value that stores and encodes it. An instance
 * comes from a String, from raw octets mapped one per character, from the contents octets of an
 * implicitly tagged value, or from a tag's inner object.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1PrintableString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * PrintableString.
 */
public class DERPrintableString
    extends DERObject
    implements DERString
{
    final ASN1PrintableString value;

    /**
     * A DERPrintableString, the contents octets of an implicitly tagged one, or the object inside a tag.
     */
    public static DERPrintableString getInstance(Object obj)
    {
        if (obj == null || obj instanceof DERPrintableString)
        {
            return (DERPrintableString)obj;
        }
        if (obj instanceof ASN1OctetString)
        {
            // 0x13 is the universal PrintableString tag number; the cast requires
            // BCBridge.fromContents to return an ASN1PrintableString, or ClassCastException is
            // thrown.
            return new DERPrintableString((ASN1PrintableString)BCBridge.fromContents(0x13, ((ASN1OctetString)obj).getOctets()));
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static DERPrintableString getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(obj.getObject());
    }

    public DERPrintableString(String string)
    {
        this.value = new org.bouncycastle.asn1.DERPrintableString(string);
    }

    /**
     * The octets as characters, one each.
     */
    public DERPrintableString(byte[] string)
    {
        this.value = new org.bouncycastle.asn1.DERPrintableString(latin1(string));
    }

    private static String latin1(byte[] string)
    {
        // Each octet becomes the char of the same value 0 to 255 through the 0xff mask; without
        // the mask, octets above 0x7F would sign-extend. Example: octet 0xE9 gives U+00E9, not
        // U+FFE9.
        char[] cs = new char[string.length];
        for (int i = 0; i != cs.length; i++)
        {
            cs[i] = (char)(string[i] & 0xff);
        }
        return new String(cs);
    }

    /**
     * Package-private: keeps an already parsed BouncyCastle value unchanged.
     */
    DERPrintableString(ASN1PrintableString value)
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
