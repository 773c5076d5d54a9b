/*
 * Wraps an ASN.1 BOOLEAN as a Java boolean and leaves encoding to BouncyCastle through toBC.
 * getInstance accepts an existing instance, the raw contents octets of an implicitly tagged value,
 * or a tag, whose inner object it unwraps recursively.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Primitive;

public class DERBoolean
    extends DERObject
{
    /**
     * Shared constants, but the public constructor still builds fresh instances, so these are not
     * the only objects for each value.
     */
    public static final DERBoolean FALSE = new DERBoolean(false);
    public static final DERBoolean TRUE = new DERBoolean(true);

    private final boolean value;

    /**
     * A boolean, the contents octet of an implicitly tagged one (any non-zero octet is true),
     * or the object inside a tag.
     */
    public static DERBoolean getInstance(Object obj)
    {
        if (obj == null || obj instanceof DERBoolean)
        {
            return (DERBoolean)obj;
        }
        if (obj instanceof ASN1OctetString)
        {
            // Only the first octet is read, so an empty octet string makes this index throw
            // ArrayIndexOutOfBoundsException.
            return new DERBoolean(((ASN1OctetString)obj).getOctets()[0] != 0);
        }
        if (obj instanceof ASN1TaggedObject)
        {
            return getInstance(((ASN1TaggedObject)obj).getObject());
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public DERBoolean(boolean value)
    {
        this.value = value;
    }

    public boolean isTrue()
    {
        return value;
    }

    ASN1Primitive toBC()
    {
        // Converted on each call from the stored flag.
        return ASN1Boolean.getInstance(value);
    }
}
