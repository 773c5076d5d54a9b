/*
 * Holds a PKCS #10 certification request as its three parts: the request info, the signature
 * algorithm and the signature bits. It is built either from those parts or from a parsed sequence
 * read by position. toASN1Object writes the parts back in that same order.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs10;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS #10 CertificationRequest ::= SEQUENCE { certificationRequestInfo, signatureAlgorithm,
 * signature BIT STRING }
 */
public class CertificationRequest
    extends ASN1Encodable
{
    protected CertificationRequestInfo reqInfo;
    protected AlgorithmIdentifier sigAlgId;
    protected DERBitString sigBits;

    public CertificationRequest(CertificationRequestInfo requestInfo, AlgorithmIdentifier algorithm,
        DERBitString signature)
    {
        this.reqInfo = requestInfo;
        this.sigAlgId = algorithm;
        this.sigBits = signature;
    }

    /**
     * Elements 0, 1 and 2 are each converted by their type's getInstance, and any further elements
     * are not read.
     */
    public CertificationRequest(ASN1Sequence seq)
    {
        reqInfo = CertificationRequestInfo.getInstance(seq.getObjectAt(0));
        sigAlgId = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
        sigBits = DERBitString.getInstance(seq.getObjectAt(2));
    }

    public CertificationRequestInfo getCertificationRequestInfo()
    {
        return reqInfo;
    }

    public AlgorithmIdentifier getSignatureAlgorithm()
    {
        return sigAlgId;
    }

    public DERBitString getSignature()
    {
        return sigBits;
    }

    /**
     * The order here matches the positions the parsing constructor reads, so an encoded request
     * parses back into the same three parts.
     */
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(reqInfo);
        v.add(sigAlgId);
        v.add(sigBits);
        return new DERSequence(v);
    }
}
