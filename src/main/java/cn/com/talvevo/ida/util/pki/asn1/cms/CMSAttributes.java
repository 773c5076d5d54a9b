/*
 * Holds constants for CMS attribute types; its only member is the PKCS #9 message-digest
 * identifier.
 */
package cn.com.talvevo.ida.util.pki.asn1.cms;

import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

/**
 * CMS attribute types (PKCS #9).
 */
public interface CMSAttributes
{
    DERObjectIdentifier messageDigest = new DERObjectIdentifier("1.2.840.113549.1.9.4");
}
