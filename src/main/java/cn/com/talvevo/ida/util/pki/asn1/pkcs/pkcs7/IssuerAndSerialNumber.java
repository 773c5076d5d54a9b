/*
 * Pairs an issuer name with a certificate serial number and converts the pair to and from a
 * two-element DER sequence. Parsing reads both parts by position. The two public constructors
 * differ only in how the serial is given: a BigInteger is wrapped in a new DERInteger, while a
 * DERInteger is stored as is.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import java.math.BigInteger;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;

/**
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber CertificateSerialNumber };
 * two are equal when their encodings are.
 */
public class IssuerAndSerialNumber
    extends ASN1Encodable
{
    /**
     * These fields are package-private, so other classes in this package can read them without the
     * getters.
     */
    X509Name name;
    DERInteger certSerialNumber;

    /**
     * Null and existing instances pass through unchanged, a sequence is parsed, and any other type
     * throws with its class name.
     */
    public static IssuerAndSerialNumber getInstance(Object obj)
    {
        if (obj == null || obj instanceof IssuerAndSerialNumber)
        {
            return (IssuerAndSerialNumber)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new IssuerAndSerialNumber((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    /**
     * Only elements 0 and 1 are read, and extra elements are ignored.
     */
    public IssuerAndSerialNumber(ASN1Sequence seq)
    {
        this.name = X509Name.getInstance(seq.getObjectAt(0));
        this.certSerialNumber = DERInteger.getInstance(seq.getObjectAt(1));
    }

    public IssuerAndSerialNumber(X509Name name, BigInteger certSerialNumber)
    {
        this.name = name;
        this.certSerialNumber = new DERInteger(certSerialNumber);
    }

    public IssuerAndSerialNumber(X509Name name, DERInteger certSerialNumber)
    {
        this.name = name;
        this.certSerialNumber = certSerialNumber;
    }

    public X509Name getName()
    {
        return name;
    }

    public DERInteger getCertificateSerialNumber()
    {
        return certSerialNumber;
    }

    /**
     * The name is written before the serial number, the same order the parsing constructor reads.
     */
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(name);
        v.add(certSerialNumber);
        return new DERSequence(v);
    }
}
