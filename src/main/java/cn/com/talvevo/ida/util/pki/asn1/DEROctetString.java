/*
 * The DER form of an OCTET STRING. The octets are held by ASN1OctetString, and toBC wraps them in
 * a BouncyCastle DEROctetString.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class DEROctetString
    extends ASN1OctetString
{
    public DEROctetString(byte[] string)
    {
        super(string);
    }

    public DEROctetString(DEREncodable obj)
    {
        super(obj);
    }

    ASN1Primitive toBC()
    {
        return new org.bouncycastle.asn1.DEROctetString(string);
    }
}
