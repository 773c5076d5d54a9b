package cn.com.talvevo.ida.util.pki.asn1.cfca.util;

import cn.com.talvevo.ida.util.pki.asn1.cfca.CFCATempPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;

public class CFCAUtil
{
    /** The fixed header of CFCA's SM2 temporary key data. */
    private static final byte[] SM2_KEY_HEADER = { 0x00, (byte)0xB4, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00 };

    /**
     * The temporary key of a CFCA request from a public key. For an EC point 04||X||Y the data
     * is the header 00B4000000010000, X and Y each followed by as many zero octets as it is long
     * (136 octets for SM2); for other keys the key bits as they are.
     */
    public static CFCATempPublicKeyInfo paserSubjectPublicKeyInfo2CFCATempPublicKeyInfo(SubjectPublicKeyInfo spki)
    {
        byte[] bits = spki.getPublicKeyData().getBytes();
        if (bits.length < 3 || bits[0] != 0x04 || bits.length % 2 == 0)
        {
            return new CFCATempPublicKeyInfo(bits);
        }
        int len = (bits.length - 1) / 2;
        byte[] data = new byte[SM2_KEY_HEADER.length + 4 * len];
        System.arraycopy(SM2_KEY_HEADER, 0, data, 0, SM2_KEY_HEADER.length);
        System.arraycopy(bits, 1, data, SM2_KEY_HEADER.length, len);
        System.arraycopy(bits, 1 + len, data, SM2_KEY_HEADER.length + 2 * len, len);
        return new CFCATempPublicKeyInfo(data);
    }
}
