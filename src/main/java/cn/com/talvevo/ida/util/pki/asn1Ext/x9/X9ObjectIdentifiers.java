/*
 * Interface constants for the DSA and EC public-key algorithm identifiers, created once and shared
 * by every user.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.x9;

import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;

/**
 * ANSI X9.57 / X9.62 identifiers.
 */
public interface X9ObjectIdentifiers
{
    DERObjectIdentifier id_dsa = new DERObjectIdentifier("1.2.840.10040.4.1");
    DERObjectIdentifier id_ecPublicKey = new DERObjectIdentifier("1.2.840.10045.2.1");
}
