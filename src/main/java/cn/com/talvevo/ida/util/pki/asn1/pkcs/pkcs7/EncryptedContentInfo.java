/*
 * Reads a PKCS #7 encrypted content info and exposes its encryption algorithm and encrypted bytes.
 * The constructor keeps the parsed sequence and reads the algorithm from element 1. When a third
 * element is present, it unwraps that element's tag and takes the encrypted content either
 * directly as an octet string or by joining the pieces of a constructed value. toASN1Object
 * returns the kept sequence unchanged.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;

/**
 * <pre>
 * EncryptedContentInfo ::= SEQUENCE {
 *     contentType ContentType,
 *     contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *     encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 * </pre>
 * Read only; a constructed (BER) encrypted content is joined from its pieces.
 */
public class EncryptedContentInfo
    extends ASN1Encodable
{
    /**
     * The sequence is kept so encoding reproduces it exactly. The content type at element 0 is
     * never read into a field of its own.
     */
    private ASN1Sequence seq;
    private AlgorithmIdentifier contentEncryptionAlgorithm;
    private ASN1OctetString encryptedContent;

    public static EncryptedContentInfo getInstance(Object o)
    {
        if (o == null || o instanceof EncryptedContentInfo)
        {
            return (EncryptedContentInfo)o;
        }
        if (o instanceof ASN1Sequence)
        {
            return new EncryptedContentInfo((ASN1Sequence)o);
        }
        throw new IllegalArgumentException("unknown object in factory: " + o.getClass().getName());
    }

    public EncryptedContentInfo(ASN1Sequence seq)
    {
        this.seq = seq;
        this.contentEncryptionAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
        // Encrypted content is optional; with only two elements, encryptedContent stays null.
        if (seq.size() > 2)
        {
            DERObject content = ((ASN1TaggedObject)seq.getObjectAt(2)).getObject();
            // A constructed encoding arrives as a sequence of octet-string pieces, which are
            // appended in order. For example, pieces of 16 and 8 bytes yield one 24-byte
            // DEROctetString. Each piece must convert through ASN1OctetString.getInstance.
            if (content instanceof ASN1Sequence)
            {
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                for (Enumeration e = ((ASN1Sequence)content).getObjects(); e.hasMoreElements();)
                {
                    byte[] part = ASN1OctetString.getInstance(e.nextElement()).getOctets();
                    bOut.write(part, 0, part.length);
                }
                encryptedContent = new DEROctetString(bOut.toByteArray());
            }
            else
            {
                // In the primitive case the unwrapped object is converted directly, without
                // copying into a new buffer.
                encryptedContent = ASN1OctetString.getInstance(content);
            }
        }
    }

    public AlgorithmIdentifier getContentEncryptionAlgorithm()
    {
        return contentEncryptionAlgorithm;
    }

    /**
     * The encrypted content, or null if absent.
     */
    public ASN1OctetString getEncryptedContent()
    {
        return encryptedContent;
    }

    public DERObject toASN1Object()
    {
        return seq;
    }
}
