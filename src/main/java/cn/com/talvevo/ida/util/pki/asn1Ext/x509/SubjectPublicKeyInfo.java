/*
 * Pairs an AlgorithmIdentifier with the public key bits. Built from parts, the key is wrapped in a
 * DERBitString, taken either from raw bytes or from the DER form of an encodable. Read from a
 * sequence, the first element is parsed through AlgorithmIdentifier.getInstance and the second as
 * a bit string. getPublicKey parses the bit string's bytes back into an ASN.1 object, while
 * getPublicKeyData returns the bit string itself.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.x509;

import java.io.IOException;
import java.util.Enumeration;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERSequence;

/**
 * <pre>
 * SubjectPublicKeyInfo ::= SEQUENCE {
 *                          algorithm AlgorithmIdentifier,
 *                          publicKey BIT STRING }
 * </pre>
 */
public class SubjectPublicKeyInfo
    extends ASN1Encodable
{
    private AlgorithmIdentifier algId;
    private DERBitString keyData;

    public static SubjectPublicKeyInfo getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public static SubjectPublicKeyInfo getInstance(Object obj)
    {
        // Null is returned as null and an existing instance unchanged; any type other than a
        // sequence throws.
        if (obj == null || obj instanceof SubjectPublicKeyInfo)
        {
            return (SubjectPublicKeyInfo)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new SubjectPublicKeyInfo((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    /**
     * The key's DER encoding becomes the bit string.
     */
    public SubjectPublicKeyInfo(AlgorithmIdentifier algId, DEREncodable publicKey)
    {
        this.keyData = new DERBitString(publicKey);
        this.algId = algId;
    }

    public SubjectPublicKeyInfo(AlgorithmIdentifier algId, byte[] publicKey)
    {
        this.keyData = new DERBitString(publicKey);
        this.algId = algId;
    }

    public SubjectPublicKeyInfo(ASN1Sequence seq)
    {
        // Exactly two elements are required, so for example a sequence with a trailing third
        // element is rejected.
        if (seq.size() != 2)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }
        Enumeration e = seq.getObjects();
        this.algId = AlgorithmIdentifier.getInstance(e.nextElement());
        this.keyData = DERBitString.getInstance(e.nextElement());
    }

    public AlgorithmIdentifier getAlgorithmId()
    {
        return algId;
    }

    /**
     * The bit string parsed as an object (an RSA key's sequence, for one).
     */
    public DERObject getPublicKey()
        throws IOException
    {
        // The bit string bytes must hold an encoded object. Only the first object read is
        // returned, and the stream is closed in finally even when reading throws.
        ASN1InputStream aIn = new ASN1InputStream(keyData.getBytes());
        try
        {
            return aIn.readObject();
        }
        finally
        {
            aIn.close();
        }
    }

    public DERBitString getPublicKeyData()
    {
        return keyData;
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(algId);
        v.add(keyData);
        return new DERSequence(v);
    }
}
