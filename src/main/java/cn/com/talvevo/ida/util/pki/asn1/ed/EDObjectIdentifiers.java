/*
 * Declares the object identifiers of the X25519, X448, Ed25519 and Ed448 algorithms as shared
 * constants. Each is built once, when the interface is first used.
 */
package cn.com.talvevo.ida.util.pki.asn1.ed;

import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

/**
 * RFC 8410 curve identifiers.
 */
public interface EDObjectIdentifiers
{
    DERObjectIdentifier id_X25519 = new DERObjectIdentifier("1.3.101.110");
    DERObjectIdentifier id_X448 = new DERObjectIdentifier("1.3.101.111");
    DERObjectIdentifier id_Ed25519 = new DERObjectIdentifier("1.3.101.112");
    DERObjectIdentifier id_Ed448 = new DERObjectIdentifier("1.3.101.113");
}
