/*
 * Keeps an ASN.1 INTEGER as its big-endian two's-complement octets, built from an int, a
 * BigInteger, raw octets, implicitly tagged contents or a tag's inner object. The value is read
 * back signed or unsigned. toBC builds a new BouncyCastle ASN1Integer from the octets on every
 * call.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class DERInteger
    extends DERObject
{
    /**
     * Package-visible; getValue, getPositiveValue and toBC each build a fresh BigInteger from it.
     */
    byte[] bytes;

    /**
     * An integer, the contents octets of an implicitly tagged one, or the object inside a tag.
     */
    public static DERInteger getInstance(Object obj)
    {
        if (obj == null || obj instanceof DERInteger)
        {
            return (DERInteger)obj;
        }
        if (obj instanceof ASN1OctetString)
        {
            return new DERInteger(((ASN1OctetString)obj).getOctets());
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static DERInteger getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(obj.getObject());
    }

    public DERInteger(int value)
    {
        bytes = BigInteger.valueOf(value).toByteArray();
    }

    public DERInteger(BigInteger value)
    {
        bytes = value.toByteArray();
    }

    /**
     * Two's complement octets, big-endian.
     */
    public DERInteger(byte[] bytes)
    {
        // Cloned so that later changes to the caller's array do not change this value.
        this.bytes = bytes.clone();
    }

    public BigInteger getValue()
    {
        return new BigInteger(bytes);
    }

    /**
     * The octets read as an unsigned magnitude.
     */
    public BigInteger getPositiveValue()
    {
        // Signum 1 reads the octets as a magnitude: the single octet FF gives 255 here but -1 from
        // getValue.
        return new BigInteger(1, bytes);
    }

    ASN1Primitive toBC()
    {
        return new ASN1Integer(new BigInteger(bytes));
    }

    public String toString()
    {
        return getValue().toString();
    }
}
