/*
 * Brainpool curve identifiers as interface constants; each field is built once, when the interface
 * is first used, and then shared by all callers.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.teletrust;

import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;

/**
 * TeleTrusT brainpool curve identifiers (RFC 5639).
 */
public interface TeleTrusTObjectIdentifiers
{
    DERObjectIdentifier brainpoolP256r1 = new DERObjectIdentifier("1.3.36.3.3.2.8.1.1.7");
    DERObjectIdentifier brainpoolP384r1 = new DERObjectIdentifier("1.3.36.3.3.2.8.1.1.11");
}
