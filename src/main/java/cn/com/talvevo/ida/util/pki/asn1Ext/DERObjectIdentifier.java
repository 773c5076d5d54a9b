/*
 * An OBJECT IDENTIFIER kept as its dotted string, checked once on construction and handed to
 * BouncyCastle for encoding; equality and hash use that string instead of the encoding.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

public class DERObjectIdentifier
    extends DERObject
{
    String identifier;

    public static DERObjectIdentifier getInstance(Object obj)
    {
        if (obj == null || obj instanceof DERObjectIdentifier)
        {
            return (DERObjectIdentifier)obj;
        }
        if (obj instanceof ASN1OctetString)
        {
            // The contents octets of an implicit tag are decoded by BouncyCastle into the dotted
            // form, which the constructor then checks again.
            return new DERObjectIdentifier(ASN1ObjectIdentifier.fromContents(((ASN1OctetString)obj).getOctets()).getId());
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static DERObjectIdentifier getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(obj.getObject());
    }

    /**
     * Dotted decimal form; an ill-formed one throws IllegalArgumentException.
     */
    public DERObjectIdentifier(String identifier)
    {
        // tryFromID returns null rather than throwing for a malformed string, so both null and bad
        // text end in the same exception.
        if (identifier == null || ASN1ObjectIdentifier.tryFromID(identifier) == null)
        {
            throw new IllegalArgumentException("string " + identifier + " not an OID");
        }
        this.identifier = identifier;
    }

    public String getId()
    {
        return identifier;
    }

    ASN1Primitive toBC()
    {
        return new ASN1ObjectIdentifier(identifier);
    }

    public int hashCode()
    {
        return identifier.hashCode();
    }

    public boolean equals(Object o)
    {
        // Only another DERObjectIdentifier with the same dotted string matches, in line with
        // hashCode.
        return (o instanceof DERObjectIdentifier) && identifier.equals(((DERObjectIdentifier)o).identifier);
    }

    public String toString()
    {
        return identifier;
    }
}
