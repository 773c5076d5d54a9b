/*
 * The same list as DEREncodableVector, with no behaviour of its own.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

public class ASN1EncodableVector
    extends DEREncodableVector
{
    public ASN1EncodableVector()
    {
    }
}
