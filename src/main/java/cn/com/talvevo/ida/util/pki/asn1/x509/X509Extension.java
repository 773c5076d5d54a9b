/*
 * Pairs an extension's critical flag with its OCTET STRING value. X509Extensions stores these by
 * OID, and equality and hashing cover both parts.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERBoolean;

/**
 * One extension's criticality and value (the extnValue octets).
 */
public class X509Extension
{
    boolean critical;
    ASN1OctetString value;

    public X509Extension(DERBoolean critical, ASN1OctetString value)
    {
        this.critical = critical.isTrue();
        this.value = value;
    }

    public X509Extension(boolean critical, ASN1OctetString value)
    {
        this.critical = critical;
        this.value = value;
    }

    public boolean isCritical()
    {
        return critical;
    }

    public ASN1OctetString getValue()
    {
        return value;
    }

    public int hashCode()
    {
        // Flipping the bits for non-critical extensions makes two extensions with the same value
        // but different criticality hash differently.
        return isCritical() ? getValue().hashCode() : ~getValue().hashCode();
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof X509Extension))
        {
            return false;
        }
        X509Extension other = (X509Extension)o;
        return other.getValue().equals(this.getValue()) && other.isCritical() == this.isCritical();
    }
}
