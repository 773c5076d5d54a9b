/*
 * The ASN.1 NULL; INSTANCE and instance are one shared object, encoded as BouncyCastle's NULL.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1Primitive;

public class DERNull
    extends DERObject
{
    public static final DERNull INSTANCE = new DERNull();
    public static final DERNull instance = INSTANCE;

    public DERNull()
    {
    }

    ASN1Primitive toBC()
    {
        return org.bouncycastle.asn1.DERNull.INSTANCE;
    }
}
