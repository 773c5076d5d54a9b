/*
 * Wraps a BouncyCastle BMP string as this package's object. It can be built from text, from raw
 * UTF-16 octets, from the contents of an implicitly tagged value, or from a parsed BouncyCastle
 * value. That value is handed back unchanged for encoding.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1BMPString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * BMPString (UTF-16 big-endian).
 */
public class DERBMPString
    extends DERObject
    implements DERString
{
    final ASN1BMPString value;

    /**
     * A DERBMPString, the contents octets of an implicitly tagged one, or the object inside a tag.
     */
    public static DERBMPString getInstance(Object obj)
    {
        if (obj == null || obj instanceof DERBMPString)
        {
            return (DERBMPString)obj;
        }
        if (obj instanceof ASN1OctetString)
        {
            // BCBridge.fromContents rebuilds the octets into a full value with tag 0x1e and parses
            // it.
            return new DERBMPString((ASN1BMPString)BCBridge.fromContents(0x1e, ((ASN1OctetString)obj).getOctets()));
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static DERBMPString getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(obj.getObject());
    }

    public DERBMPString(String string)
    {
        this.value = new org.bouncycastle.asn1.DERBMPString(string);
    }

    /**
     * The octets as UTF-16 big-endian characters, two each.
     */
    public DERBMPString(byte[] string)
    {
        this.value = new org.bouncycastle.asn1.DERBMPString(bmp(string));
    }

    /**
     * Each char joins a high byte and a low byte: 4E 2D gives U+4E2D. The sign bits from the shift
     * fall outside the 16-bit char, and an odd trailing byte is dropped.
     */
    private static String bmp(byte[] string)
    {
        char[] cs = new char[string.length / 2];
        for (int i = 0; i != cs.length; i++)
        {
            cs[i] = (char)((string[2 * i] << 8) | (string[2 * i + 1] & 0xff));
        }
        return new String(cs);
    }

    /**
     * BCBridge.fromBC uses this constructor to keep the parsed BouncyCastle value as it is.
     */
    DERBMPString(ASN1BMPString value)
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
