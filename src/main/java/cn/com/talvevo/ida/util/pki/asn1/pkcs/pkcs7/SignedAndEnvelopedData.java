package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;

/**
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *     version Version,
 *     recipientInfos RecipientInfos,
 *     digestAlgorithms DigestAlgorithmIdentifiers,
 *     encryptedContentInfo EncryptedContentInfo,
 *     certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *     crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *     signerInfos SignerInfos }
 * </pre>
 * (PKCS #7; the GM/T 0010 form for SM2 is the same.) Read only; it encodes as the sequence it
 * was read from.
 */
public class SignedAndEnvelopedData
    extends ASN1Encodable
{
    private ASN1Sequence seq;
    private ASN1Set recipientInfos;
    private EncryptedContentInfo encryptedContentInfo;

    public static SignedAndEnvelopedData getInstance(Object o)
    {
        if (o == null || o instanceof SignedAndEnvelopedData)
        {
            return (SignedAndEnvelopedData)o;
        }
        if (o instanceof ASN1Sequence)
        {
            return new SignedAndEnvelopedData((ASN1Sequence)o);
        }
        throw new IllegalArgumentException("unknown object in factory: " + o.getClass().getName());
    }

    public SignedAndEnvelopedData(ASN1Sequence seq)
    {
        this.seq = seq;
        this.recipientInfos = ASN1Set.getInstance(seq.getObjectAt(1));
        this.encryptedContentInfo = EncryptedContentInfo.getInstance(seq.getObjectAt(3));
    }

    public ASN1Set getRecipientInfos()
    {
        return recipientInfos;
    }

    public EncryptedContentInfo getEncryptedContentInfo()
    {
        return encryptedContentInfo;
    }

    public DERObject toASN1Object()
    {
        return seq;
    }
}
