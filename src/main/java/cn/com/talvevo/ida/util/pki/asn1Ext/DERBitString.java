package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1Primitive;

public class DERBitString
    extends DERObject
{
    protected byte[] data;
    protected int padBits;

    /**
     * A bit string, the contents octets of an implicitly tagged one (pad count first), or the
     * object inside a tag.
     */
    public static DERBitString getInstance(Object obj)
    {
        if (obj == null || obj instanceof DERBitString)
        {
            return (DERBitString)obj;
        }
        if (obj instanceof ASN1OctetString)
        {
            byte[] bytes = ((ASN1OctetString)obj).getOctets();
            int padBits = bytes[0];
            byte[] data = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, data, 0, bytes.length - 1);
            return new DERBitString(data, padBits);
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static DERBitString getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(obj.getObject());
    }

    public DERBitString(byte[] data, int padBits)
    {
        this.data = data;
        this.padBits = padBits;
    }

    public DERBitString(byte[] data)
    {
        this(data, 0);
    }

    /**
     * The DER encoding of the object as the bits.
     */
    public DERBitString(DEREncodable obj)
    {
        this.data = obj.getDERObject().getDEREncoded();
        this.padBits = 0;
    }

    public byte[] getBytes()
    {
        return data;
    }

    public int getPadBits()
    {
        return padBits;
    }

    /**
     * The first (up to) four octets as an int, the first octet lowest, as flag bit strings
     * such as key usage are read.
     */
    public int intValue()
    {
        int value = 0;
        for (int i = 0; i != data.length && i != 4; i++)
        {
            value |= (data[i] & 0xff) << (8 * i);
        }
        return value;
    }

    ASN1Primitive toBC()
    {
        return new org.bouncycastle.asn1.DERBitString(data, padBits);
    }
}
