package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An object of a kind this package does not model (BOOLEAN, ENUMERATED, other string types,
 * application or private tags ...), kept as read so that it encodes back unchanged.
 */
public class DERUnknownTag
    extends DERObject
{
    final ASN1Primitive value;

    DERUnknownTag(ASN1Primitive value)
    {
        this.value = value;
    }

    ASN1Primitive toBC()
    {
        return value;
    }
}
