/*
 * Curve object identifiers held as interface constants, so other code can name a curve by field,
 * such as SECObjectIdentifiers.secp384r1, instead of a dotted string.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.sec;

import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;

/**
 * SEC 2 curve identifiers.
 */
public interface SECObjectIdentifiers
{
    /** secp256r1 (= X9.62 prime256v1) */
    DERObjectIdentifier secp256r1 = new DERObjectIdentifier("1.2.840.10045.3.1.7");
    DERObjectIdentifier secp256k1 = new DERObjectIdentifier("1.3.132.0.10");
    DERObjectIdentifier secp384r1 = new DERObjectIdentifier("1.3.132.0.34");
    DERObjectIdentifier secp521r1 = new DERObjectIdentifier("1.3.132.0.35");
}
