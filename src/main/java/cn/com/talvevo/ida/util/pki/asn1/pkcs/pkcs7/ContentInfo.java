/*
 * Holds a PKCS #7 content type identifier and, optionally, content that is stored inside an
 * explicit [0] tag. Parsing takes the identifier and, if a second element exists, unwraps its tag.
 * The two-argument constructor stores both parts as given. Encoding writes a BER sequence and
 * re-adds the [0] wrapper only when the content is not null.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import java.util.Enumeration;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;

/**
 * ContentInfo ::= SEQUENCE { contentType ContentType,
 *                            content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 */
public class ContentInfo
    extends ASN1Encodable
{
    private DERObjectIdentifier contentType;
    private DEREncodable content;

    /**
     * Null and existing instances pass through unchanged, a sequence is parsed, and any other type
     * throws with its class name.
     */
    public static ContentInfo getInstance(Object obj)
    {
        if (obj == null || obj instanceof ContentInfo)
        {
            return (ContentInfo)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new ContentInfo((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public ContentInfo(ASN1Sequence seq)
    {
        Enumeration e = seq.getObjects();
        contentType = DERObjectIdentifier.getInstance(e.nextElement());
        // A second element is optional. When present it must be a tagged object, and its tag
        // number is not checked. With only the identifier, content stays null.
        if (e.hasMoreElements())
        {
            content = ((ASN1TaggedObject)e.nextElement()).getObject();
        }
    }

    /**
     * A null content is allowed; it produces a one-element sequence with no [0] part.
     */
    public ContentInfo(DERObjectIdentifier contentType, DEREncodable content)
    {
        this.contentType = contentType;
        this.content = content;
    }

    public DERObjectIdentifier getContentType()
    {
        return contentType;
    }

    /**
     * The content inside the [0], or null.
     */
    public DEREncodable getContent()
    {
        return content;
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(contentType);
        if (content != null)
        {
            // true makes the tag explicit, so the content keeps its own tag inside [0], matching
            // how the parsing constructor unwraps it.
            v.add(new DERTaggedObject(true, 0, content));
        }
        return new BERSequence(v);
    }
}
