package cn.com.talvevo.ida.util.pki.asn1;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Reads DER/BER objects one after another from a stream; BouncyCastle does the parsing and the
 * result is given as this package's objects.
 */
public class ASN1InputStream
    extends FilterInputStream
{
    private final org.bouncycastle.asn1.ASN1InputStream bcIn;

    public ASN1InputStream(InputStream is)
    {
        super(is);
        bcIn = new org.bouncycastle.asn1.ASN1InputStream(is);
    }

    public ASN1InputStream(byte[] input)
    {
        this(new ByteArrayInputStream(input));
    }

    /**
     * The next object, or null at the end of the stream.
     */
    public DERObject readObject()
        throws IOException
    {
        ASN1Primitive p;
        try
        {
            p = bcIn.readObject();
        }
        catch (RuntimeException e)
        {
            throw new IOException("corrupted stream: " + e.getMessage(), e);
        }
        return p == null ? null : BCBridge.fromBC(p);
    }
}
