/*
 * Holds the three DSA domain integers p, q and g and converts between BigInteger values and a
 * three-element sequence in that fixed order. The sequence constructor and toASN1Object use the
 * same order, so a parsed value encodes back as it was read.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.x509;

import java.math.BigInteger;
import java.util.Enumeration;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERSequence;

/**
 * Dss-Parms ::= SEQUENCE { p INTEGER, q INTEGER, g INTEGER }
 */
public class DSAParameter
    extends ASN1Encodable
{
    DERInteger p, q, g;

    public DSAParameter(BigInteger p, BigInteger q, BigInteger g)
    {
        this.p = new DERInteger(p);
        this.q = new DERInteger(q);
        this.g = new DERInteger(g);
    }

    public DSAParameter(ASN1Sequence seq)
    {
        if (seq.size() != 3)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }
        // Elements are taken by position, so the encoding must list p, q, g in that order; the
        // size check above guarantees there are exactly three.
        Enumeration e = seq.getObjects();
        p = DERInteger.getInstance(e.nextElement());
        q = DERInteger.getInstance(e.nextElement());
        g = DERInteger.getInstance(e.nextElement());
    }

    public BigInteger getP()
    {
        // The value is read with getPositiveValue rather than as a signed integer; q and g are
        // read the same way.
        return p.getPositiveValue();
    }

    public BigInteger getQ()
    {
        return q.getPositiveValue();
    }

    public BigInteger getG()
    {
        return g.getPositiveValue();
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(p);
        v.add(q);
        v.add(g);
        return new DERSequence(v);
    }
}
