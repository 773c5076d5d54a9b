/*
 * Reads and writes a PKCS#8 key structure: a parsed sequence, or an algorithm identifier and a key
 * object, go in, and toASN1Object gives the sequence back. The key is held as a parsed object; the
 * octet string around it is unwrapped when reading and rebuilt from the key's DER encoding when
 * writing, and the version is always written as 0.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.pkcs;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier;

/**
 * PKCS#8 PrivateKeyInfo:
 * <pre>
 *      PrivateKeyInfo ::= SEQUENCE {
 *                              version Version (0),
 *                              privateKeyAlgorithm AlgorithmIdentifier,
 *                              privateKey OCTET STRING,
 *                              attributes [0] IMPLICIT Attributes OPTIONAL }
 * </pre>
 */
public class PrivateKeyInfo
    extends ASN1Encodable
{
    /**
     * The object parsed out of the key octets, not the octets themselves.
     */
    private DERObject privKey;
    private AlgorithmIdentifier algId;
    /**
     * Null when the input had no fourth element or the key was built directly.
     */
    private ASN1TaggedObject attributes;

    public static PrivateKeyInfo getInstance(Object obj)
    {
        if (obj == null || obj instanceof PrivateKeyInfo)
        {
            return (PrivateKeyInfo)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new PrivateKeyInfo((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public PrivateKeyInfo(AlgorithmIdentifier algId, DERObject privateKey)
    {
        this.privKey = privateKey;
        this.algId = algId;
    }

    /**
     * The version must be 0; the key octets are parsed as an object. Attributes are kept as
     * read and written back unchanged.
     */
    public PrivateKeyInfo(ASN1Sequence seq)
    {
        Enumeration e = seq.getObjects();
        // The first element must be a DERInteger, else the cast throws ClassCastException.
        BigInteger version = ((DERInteger)e.nextElement()).getValue();
        if (version.intValue() != 0)
        {
            throw new IllegalArgumentException("wrong version for private key info");
        }
        algId = AlgorithmIdentifier.getInstance(e.nextElement());
        try
        {
            // Only the first object in the key octets is read; any further bytes there are
            // ignored.
            ASN1InputStream aIn = new ASN1InputStream(((ASN1OctetString)e.nextElement()).getOctets());
            privKey = aIn.readObject();
            aIn.close();
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException("Error recoverying private key from sequence");
        }
        // A fourth element must be a tagged object; elements after it are not read.
        if (e.hasMoreElements())
        {
            attributes = (ASN1TaggedObject)e.nextElement();
        }
    }

    public AlgorithmIdentifier getAlgorithmId()
    {
        return algId;
    }

    public DERObject getPrivateKey()
    {
        return privKey;
    }

    public DERObject toASN1Object()
    {
        // The order follows the structure: version, algorithm, key, then the optional attributes.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(0));
        v.add(algId);
        // DEROctetString over an object stores that object's DER encoding, rebuilding the octets
        // that were parsed.
        v.add(new DEROctetString(privKey));
        if (attributes != null)
        {
            v.add(attributes);
        }
        return new DERSequence(v);
    }
}
