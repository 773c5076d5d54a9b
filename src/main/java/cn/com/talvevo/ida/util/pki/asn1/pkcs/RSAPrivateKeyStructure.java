/*
 * Holds the nine fields of a two-prime RSA private key and converts between them and a DER
 * sequence. One constructor takes the eight numbers and fixes the version at 0. The other reads a
 * parsed sequence in field order. The getters return the stored values, and toASN1Object rebuilds
 * the sequence from them in that same order.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs;

import java.math.BigInteger;
import java.util.Enumeration;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;

/**
 * PKCS #1 RSAPrivateKey (version 0, two primes):
 * <pre>
 *  RSAPrivateKey ::= SEQUENCE {
 *      version Version, modulus INTEGER, publicExponent INTEGER, privateExponent INTEGER,
 *      prime1 INTEGER, prime2 INTEGER, exponent1 INTEGER, exponent2 INTEGER,
 *      coefficient INTEGER }
 * </pre>
 */
public class RSAPrivateKeyStructure
    extends ASN1Encodable
{
    /**
     * After either constructor this is always 0: the building constructor sets it, and the parsing
     * one throws on any other value.
     */
    private int version;
    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    private BigInteger prime1;
    private BigInteger prime2;
    private BigInteger exponent1;
    private BigInteger exponent2;
    private BigInteger coefficient;

    /**
     * Stores the values exactly as given, in the order of the encoded fields. exponent1, exponent2
     * and coefficient are taken as supplied and are not computed from the primes.
     */
    public RSAPrivateKeyStructure(BigInteger modulus, BigInteger publicExponent,
        BigInteger privateExponent, BigInteger prime1, BigInteger prime2, BigInteger exponent1,
        BigInteger exponent2, BigInteger coefficient)
    {
        this.version = 0;
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.privateExponent = privateExponent;
        this.prime1 = prime1;
        this.prime2 = prime2;
        this.exponent1 = exponent1;
        this.exponent2 = exponent2;
        this.coefficient = coefficient;
    }

    /**
     * Reads the fields by position; a version other than 0 throws.
     */
    public RSAPrivateKeyStructure(ASN1Sequence seq)
    {
        // Fields are taken strictly by position, and each element is cast to DERInteger, so an
        // element of another type fails the cast. Elements after the ninth are never read.
        Enumeration e = seq.getObjects();
        BigInteger v = ((DERInteger)e.nextElement()).getValue();
        // The version is checked before any other field is read, so a key with another version
        // throws without the remaining fields being touched.
        if (v.intValue() != 0)
        {
            throw new IllegalArgumentException("wrong version for RSA private key");
        }
        version = v.intValue();
        modulus = ((DERInteger)e.nextElement()).getValue();
        publicExponent = ((DERInteger)e.nextElement()).getValue();
        privateExponent = ((DERInteger)e.nextElement()).getValue();
        prime1 = ((DERInteger)e.nextElement()).getValue();
        prime2 = ((DERInteger)e.nextElement()).getValue();
        exponent1 = ((DERInteger)e.nextElement()).getValue();
        exponent2 = ((DERInteger)e.nextElement()).getValue();
        coefficient = ((DERInteger)e.nextElement()).getValue();
    }

    public BigInteger getModulus()
    {
        return modulus;
    }

    public BigInteger getPublicExponent()
    {
        return publicExponent;
    }

    public BigInteger getPrivateExponent()
    {
        return privateExponent;
    }

    public BigInteger getPrime1()
    {
        return prime1;
    }

    public BigInteger getPrime2()
    {
        return prime2;
    }

    public BigInteger getExponent1()
    {
        return exponent1;
    }

    public BigInteger getExponent2()
    {
        return exponent2;
    }

    public BigInteger getCoefficient()
    {
        return coefficient;
    }

    /**
     * The version comes first and the eight numbers follow in the order the parsing constructor
     * reads them. Reading this output back therefore yields the same fields.
     */
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(version));
        v.add(new DERInteger(getModulus()));
        v.add(new DERInteger(getPublicExponent()));
        v.add(new DERInteger(getPrivateExponent()));
        v.add(new DERInteger(getPrime1()));
        v.add(new DERInteger(getPrime2()));
        v.add(new DERInteger(getExponent1()));
        v.add(new DERInteger(getExponent2()));
        v.add(new DERInteger(getCoefficient()));
        return new DERSequence(v);
    }
}
