package cn.com.talvevo.ida.util.pki.asn1Ext.sec;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERSequence;

/**
 * The EC private key of RFC 5915 / SEC 1:
 * <pre>
 * ECPrivateKey ::= SEQUENCE {
 *     version INTEGER { ecPrivkeyVer1(1) },
 *     privateKey OCTET STRING,
 *     parameters [0] ECParameters OPTIONAL,
 *     publicKey [1] BIT STRING OPTIONAL }
 * </pre>
 * Built from a key, it holds only the version and the key octets.
 */
public class ECPrivateKeyStructure
    extends ASN1Encodable
{
    private ASN1Sequence seq;

    public ECPrivateKeyStructure(ASN1Sequence seq)
    {
        this.seq = seq;
    }

    public ECPrivateKeyStructure(BigInteger key)
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(1));
        v.add(new DEROctetString(BigIntegers.asUnsignedByteArray(key)));
        seq = new DERSequence(v);
    }

    public BigInteger getKey()
    {
        ASN1OctetString octs = (ASN1OctetString)seq.getObjectAt(1);
        return new BigInteger(1, octs.getOctets());
    }

    public DERObject toASN1Object()
    {
        return seq;
    }
}
