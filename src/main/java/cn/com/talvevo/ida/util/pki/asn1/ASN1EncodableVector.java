/*
 * Adds nothing to DEREncodableVector except this type name.
 */
package cn.com.talvevo.ida.util.pki.asn1;

public class ASN1EncodableVector
    extends DEREncodableVector
{
    public ASN1EncodableVector()
    {
    }
}
