package cn.com.talvevo.ida.util.pki.asn1Ext;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A primitive of the ASN.1 tree. Its encoding and parsing are done by BouncyCastle: each kind
 * converts itself to the matching BouncyCastle primitive.
 */
public abstract class DERObject
    extends ASN1Encodable
{
    public DERObject toASN1Object()
    {
        return this;
    }

    abstract ASN1Primitive toBC();

    /**
     * Parses one object from its encoding.
     */
    public static DERObject fromByteArray(byte[] data)
        throws IOException
    {
        ASN1InputStream in = new ASN1InputStream(data);
        try
        {
            DERObject o = in.readObject();
            if (o == null)
            {
                throw new IOException("no object in data");
            }
            return o;
        }
        finally
        {
            in.close();
        }
    }

    public String toString()
    {
        return toBC().toString();
    }
}
