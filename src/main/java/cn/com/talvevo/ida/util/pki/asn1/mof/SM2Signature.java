/*
 * Models an SM2 signature as the integer pair r and s, and turns it into a two-element DER
 * sequence. An instance can come from a parsed sequence, through getInstance or the sequence
 * constructor. It can also come from raw signature bytes, which are first tried as DER and
 * otherwise split into two equal unsigned halves. Whatever form the input had, toASN1Object always
 * writes r before s.
 */
package cn.com.talvevo.ida.util.pki.asn1.mof;

import java.io.IOException;
import java.math.BigInteger;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;

/**
 * An SM2 signature (GM/T 0009): SM2Signature ::= SEQUENCE { R INTEGER, S INTEGER }.
 */
public class SM2Signature
    extends ASN1Encodable
{
    /**
     * r and s are set once by a constructor and afterwards only read by toASN1Object.
     */
    private DERInteger r;
    private DERInteger s;

    /**
     * Null and existing instances pass through unchanged, a sequence is parsed, and any other type
     * throws.
     */
    public static SM2Signature getInstance(Object o)
    {
        if (o == null || o instanceof SM2Signature)
        {
            return (SM2Signature)o;
        }
        if (o instanceof ASN1Sequence)
        {
            return new SM2Signature((ASN1Sequence)o);
        }
        throw new IllegalArgumentException("unknown object in factory for SM2Signature");
    }

    public SM2Signature(ASN1Sequence seq)
    {
        if (seq.size() != 2)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }
        r = DERInteger.getInstance(seq.getObjectAt(0));
        s = DERInteger.getInstance(seq.getObjectAt(1));
    }

    /**
     * From the DER signature, or from r||s (two halves of equal length, unsigned).
     */
    public SM2Signature(byte[] signature)
    {
        DERObject o = null;
        try
        {
            // A parse failure of either kind is swallowed, so raw r||s bytes, which need not be
            // valid DER, fall through to the split below.
            o = DERObject.fromByteArray(signature);
        }
        catch (IOException | RuntimeException e)
        {
            o = null;
        }
        // Only a sequence with exactly two elements is taken as DER. Anything else, including a
        // sequence of another size, is treated as raw halves.
        if (o instanceof ASN1Sequence && ((ASN1Sequence)o).size() == 2)
        {
            ASN1Sequence seq = (ASN1Sequence)o;
            r = DERInteger.getInstance(seq.getObjectAt(0));
            s = DERInteger.getInstance(seq.getObjectAt(1));
        }
        else
        {
            // For example, 64 bytes give half = 32: bytes 0 to 31 become r and bytes 32 to 63
            // become s. Each half is read with signum 1, so a leading high bit does not make it
            // negative. An empty or odd-length input cannot be split evenly and is rejected.
            if (signature.length == 0 || signature.length % 2 != 0)
            {
                throw new IllegalArgumentException("malformed SM2 signature");
            }
            int half = signature.length / 2;
            byte[] rb = new byte[half];
            byte[] sb = new byte[half];
            System.arraycopy(signature, 0, rb, 0, half);
            System.arraycopy(signature, half, sb, 0, half);
            r = new DERInteger(new BigInteger(1, rb));
            s = new DERInteger(new BigInteger(1, sb));
        }
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(r);
        v.add(s);
        return new DERSequence(v);
    }
}
