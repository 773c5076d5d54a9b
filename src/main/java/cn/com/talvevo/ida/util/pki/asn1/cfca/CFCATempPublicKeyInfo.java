package cn.com.talvevo.ida.util.pki.asn1.cfca;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;

/**
 * The temporary ("exchange") public key that a CFCA request carries for the encryption
 * certificate: TempPublicKey ::= SEQUENCE { version INTEGER (1), tempPublicKeyData OCTET STRING }.
 */
public class CFCATempPublicKeyInfo
    extends ASN1Encodable
{
    private byte[] keyData;

    public CFCATempPublicKeyInfo(byte[] keyData)
    {
        this.keyData = keyData;
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(1));
        v.add(new DEROctetString(keyData));
        return new DERSequence(v);
    }
}
