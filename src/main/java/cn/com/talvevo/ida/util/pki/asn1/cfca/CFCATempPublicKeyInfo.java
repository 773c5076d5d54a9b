package cn.com.talvevo.ida.util.pki.asn1.cfca;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;

/**
 * The temporary public key that a CFCA request carries for the encryption certificate:
 * SEQUENCE { INTEGER 1, OCTET STRING key } where the key is the public key blob (for an EC key
 * the bit length as four little-endian octets, then X and Y each right-aligned in 64 octets;
 * otherwise the key bits of the SubjectPublicKeyInfo).
 */
public class CFCATempPublicKeyInfo
    extends ASN1Encodable
{
    private byte[] keyBlob;

    public CFCATempPublicKeyInfo(byte[] keyBlob)
    {
        this.keyBlob = keyBlob;
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(1));
        v.add(new DEROctetString(keyBlob));
        return new DERSequence(v);
    }
}
