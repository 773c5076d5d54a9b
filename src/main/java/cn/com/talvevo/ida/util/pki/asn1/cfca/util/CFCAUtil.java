package cn.com.talvevo.ida.util.pki.asn1.cfca.util;

import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.cfca.CFCATempPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;

public class CFCAUtil
{
    private static final String EC_PUBLIC_KEY = "1.2.840.10045.2.1";

    /**
     * The temporary key of a CFCA request from a public key: for an EC key (uncompressed point
     * 04||X||Y) the bit length (little-endian, four octets) and X and Y right-aligned in 64
     * octets each; for other keys the key bits as they are.
     */
    public static CFCATempPublicKeyInfo paserSubjectPublicKeyInfo2CFCATempPublicKeyInfo(SubjectPublicKeyInfo spki)
    {
        byte[] bits = spki.getPublicKeyData().getBytes();
        DERObjectIdentifier alg = spki.getAlgorithmId().getObjectId();
        if (!EC_PUBLIC_KEY.equals(alg.getId()) || bits.length < 3 || bits[0] != 0x04)
        {
            return new CFCATempPublicKeyInfo(bits);
        }
        int len = (bits.length - 1) / 2;
        int bitLen = len * 8;
        byte[] blob = new byte[4 + 64 + 64];
        blob[0] = (byte)bitLen;
        blob[1] = (byte)(bitLen >> 8);
        System.arraycopy(bits, 1, blob, 4 + 64 - len, len);
        System.arraycopy(bits, 1 + len, blob, 4 + 128 - len, len);
        return new CFCATempPublicKeyInfo(blob);
    }
}
