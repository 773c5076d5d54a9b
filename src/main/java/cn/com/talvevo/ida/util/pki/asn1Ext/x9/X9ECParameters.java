package cn.com.talvevo.ida.util.pki.asn1Ext.x9;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * The domain parameters of a named curve: curve, base point G, order n and cofactor h, as
 * BouncyCastle curve objects for its EC arithmetic.
 */
public class X9ECParameters
{
    private final org.bouncycastle.asn1.x9.X9ECParameters params;

    public X9ECParameters(org.bouncycastle.asn1.x9.X9ECParameters params)
    {
        this.params = params;
    }

    public ECCurve getCurve()
    {
        return params.getCurve();
    }

    public ECPoint getG()
    {
        return params.getG();
    }

    public BigInteger getN()
    {
        return params.getN();
    }

    public BigInteger getH()
    {
        return params.getH();
    }
}
