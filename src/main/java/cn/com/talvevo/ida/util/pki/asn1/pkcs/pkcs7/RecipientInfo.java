/*
 * Wraps a PKCS #7 recipient info read from a four-element sequence and exposes only the encrypted
 * key taken from its last element. The whole sequence is kept and returned by toASN1Object.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;

/**
 * <pre>
 * RecipientInfo ::= SEQUENCE {
 *     version Version,
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *     encryptedKey EncryptedKey }
 * </pre>
 * Read only; it encodes as the sequence it was read from.
 */
public class RecipientInfo
    extends ASN1Encodable
{
    private ASN1Sequence seq;
    private ASN1OctetString encryptedKey;

    public static RecipientInfo getInstance(Object o)
    {
        if (o == null || o instanceof RecipientInfo)
        {
            return (RecipientInfo)o;
        }
        if (o instanceof ASN1Sequence)
        {
            return new RecipientInfo((ASN1Sequence)o);
        }
        throw new IllegalArgumentException("unknown object in factory: " + o.getClass().getName());
    }

    public RecipientInfo(ASN1Sequence seq)
    {
        // The size is checked before anything is stored. For example, a three-element sequence
        // throws "Bad sequence size: 3".
        if (seq.size() != 4)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }
        this.seq = seq;
        // Element 3 holds the encrypted key. The version, issuer and serial, and key encryption
        // algorithm at positions 0 to 2 stay inside the kept sequence and are not parsed here.
        this.encryptedKey = ASN1OctetString.getInstance(seq.getObjectAt(3));
    }

    public ASN1OctetString getEncryptedKey()
    {
        return encryptedKey;
    }

    public DERObject toASN1Object()
    {
        return seq;
    }
}
