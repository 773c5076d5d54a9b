/*
 * Builds the DER SEQUENCE of a digest algorithm and a digest value. It only encodes: the
 * constructor stores both values, and toASN1Object puts the algorithm first and then the bytes
 * wrapped in an OCTET STRING.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;

/**
 * PKCS #1 DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }
 */
public class DigestInfo
    extends ASN1Encodable
{
    /**
     * The caller's array is kept, not copied, so changes made to it before encoding appear in the
     * output.
     */
    private byte[] digest;
    private AlgorithmIdentifier algId;

    public DigestInfo(AlgorithmIdentifier algId, byte[] digest)
    {
        this.digest = digest;
        this.algId = algId;
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(algId);
        v.add(new DEROctetString(digest));
        return new DERSequence(v);
    }
}
