/*
 * Holds an RSA public key's modulus and public exponent and converts them to and from a
 * two-INTEGER ASN.1 SEQUENCE. getInstance passes instances through and parses sequences, either
 * directly or from inside a tag. toASN1Object builds the sequence from the getters, with the
 * modulus first.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import java.math.BigInteger;
import java.util.Enumeration;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;

/**
 * PKCS #1 RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER }
 */
public class RSAPublicKeyStructure
    extends ASN1Encodable
{
    private BigInteger modulus;
    private BigInteger publicExponent;

    /**
     * With explicit true the tag wraps the sequence; with false the tag's content is read as the
     * sequence.
     */
    public static RSAPublicKeyStructure getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public static RSAPublicKeyStructure getInstance(Object obj)
    {
        if (obj == null || obj instanceof RSAPublicKeyStructure)
        {
            return (RSAPublicKeyStructure)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new RSAPublicKeyStructure((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("Invalid RSAPublicKeyStructure: " + obj.getClass().getName());
    }

    public RSAPublicKeyStructure(BigInteger modulus, BigInteger publicExponent)
    {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
    }

    public RSAPublicKeyStructure(ASN1Sequence seq)
    {
        // Exactly two elements are required, so both nextElement calls below are guaranteed to
        // find an element.
        if (seq.size() != 2)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }
        Enumeration e = seq.getObjects();
        // The order is fixed: the modulus is always the first element and the exponent the second.
        modulus = DERInteger.getInstance(e.nextElement()).getPositiveValue();
        publicExponent = DERInteger.getInstance(e.nextElement()).getPositiveValue();
    }

    public BigInteger getModulus()
    {
        return modulus;
    }

    public BigInteger getPublicExponent()
    {
        return publicExponent;
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Values are read through the getters rather than the fields, so a subclass that overrides
        // them changes what is encoded.
        v.add(new DERInteger(getModulus()));
        v.add(new DERInteger(getPublicExponent()));
        return new DERSequence(v);
    }
}
