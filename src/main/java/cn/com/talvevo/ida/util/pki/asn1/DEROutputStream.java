/*
 * Writes each object's DER encoding, produced by BouncyCastle, as one array write to the wrapped
 * stream, not through FilterOutputStream's byte-by-byte write.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes objects in their DER encoding.
 */
public class DEROutputStream
    extends FilterOutputStream
{
    public DEROutputStream(OutputStream os)
    {
        super(os);
    }

    public void writeObject(Object obj)
        throws IOException
    {
        if (obj == null)
        {
            // A null is written as the DER NULL encoding: tag 05, length 00.
            out.write(new byte[] { 0x05, 0x00 });
        }
        else if (obj instanceof DEREncodable)
        {
            out.write(((DEREncodable)obj).getDERObject().toBC().getEncoded("DER"));
        }
        else
        {
            throw new IOException("object not DEREncodable");
        }
    }
}
