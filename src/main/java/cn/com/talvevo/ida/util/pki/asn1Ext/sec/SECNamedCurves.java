package cn.com.talvevo.ida.util.pki.asn1Ext.sec;

import cn.com.talvevo.ida.util.pki.asn1Ext.x9.X9ECParameters;

/**
 * The SEC 2 named curves (secp256r1, secp256k1, secp384r1 ...), taken from BouncyCastle.
 */
public class SECNamedCurves
{
    /**
     * The curve of that SEC name, or null if there is none.
     */
    public static X9ECParameters getByName(String name)
    {
        org.bouncycastle.asn1.x9.X9ECParameters p = org.bouncycastle.asn1.sec.SECNamedCurves.getByName(name);
        return p == null ? null : new X9ECParameters(p);
    }
}
