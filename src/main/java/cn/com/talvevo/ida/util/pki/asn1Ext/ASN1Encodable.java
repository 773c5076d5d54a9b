package cn.com.talvevo.ida.util.pki.asn1Ext;

import java.io.IOException;
import java.util.Arrays;

/**
 * Base of the structures: they give their ASN.1 form through toASN1Object() and are encoded from
 * it.
 */
public abstract class ASN1Encodable
    implements DEREncodable
{
    public abstract DERObject toASN1Object();

    public DERObject getDERObject()
    {
        return this.toASN1Object();
    }

    /**
     * The encoding in the object's own form (indefinite lengths stay for BER objects).
     */
    public byte[] getEncoded()
        throws IOException
    {
        return toASN1Object().toBC().getEncoded();
    }

    /**
     * The DER encoding, or null if the object cannot be encoded.
     */
    public byte[] getDEREncoded()
    {
        try
        {
            return toASN1Object().toBC().getEncoded("DER");
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public int hashCode()
    {
        return Arrays.hashCode(getDEREncoded());
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof DEREncodable))
        {
            return false;
        }
        DERObject other = ((DEREncodable)o).getDERObject();
        return other != null && Arrays.equals(getDEREncoded(), other.getDEREncoded());
    }
}
