/*
 * Works in both directions. toBC lets any structure be encoded by BouncyCastle. fromBC rebuilds a
 * parsed BouncyCastle tree as this package's objects. fromContents turns the bare contents octets
 * of an implicitly tagged value back into its universal type, so the getInstance methods can read
 * it.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1BMPString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1PrintableString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1T61String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.ASN1UniversalString;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERTags;

/**
 * Converts between this package's objects and BouncyCastle's primitives.
 */
final class BCBridge
{
    private BCBridge()
    {
    }

    /**
     * Goes through getDERObject first, so a structure is converted by way of its ASN.1 form.
     */
    static ASN1Primitive toBC(DEREncodable e)
    {
        return e.getDERObject().toBC();
    }

    /**
     * The universal object of that tag with those contents octets (the value of an implicitly
     * tagged one).
     */
    static ASN1Primitive fromContents(int tag, byte[] contents)
    {
        // Rebuilds a full TLV (one tag byte, then the length, then the contents) and lets
        // BouncyCastle parse it. The tag must fit in one byte, as 0x1e from DERBMPString does.
        java.io.ByteArrayOutputStream bOut = new java.io.ByteArrayOutputStream();
        bOut.write(tag);
        int len = contents.length;
        if (len < 128)
        {
            bOut.write(len);
        }
        else
        {
            // Long form: 0x80 plus the count of length octets, followed by the length big-endian.
            // BigInteger may add a leading zero sign byte, which off skips. For 200, BigInteger
            // gives 00 C8, which is written as 81 C8; for 300 the result is 82 01 2C.
            byte[] l = java.math.BigInteger.valueOf(len).toByteArray();
            int off = (l[0] == 0) ? 1 : 0;
            bOut.write(0x80 | (l.length - off));
            bOut.write(l, off, l.length - off);
        }
        bOut.write(contents, 0, len);
        try
        {
            return ASN1Primitive.fromByteArray(bOut.toByteArray());
        }
        catch (java.io.IOException e)
        {
            // Contents that do not parse as that type become an unchecked
            // IllegalArgumentException, the same kind the getInstance methods throw.
            throw new IllegalArgumentException("bad contents for tag " + tag + ": " + e.getMessage());
        }
    }

    /**
     * Walks the tree recursively. Sequences and sets are rebuilt element by element in
     * BouncyCastle's order. Tags keep their explicit flag and number around a converted inner
     * object. Each scalar type maps to its wrapper, and anything not matched becomes a
     * DERUnknownTag holding the primitive.
     */
    static DERObject fromBC(ASN1Primitive p)
    {
        if (p instanceof ASN1Sequence)
        {
            // A BER sequence becomes this package's BERSequence, so re-encoding it keeps the
            // indefinite length.
            DERSequence s = (p instanceof BERSequence) ? new cn.com.talvevo.ida.util.pki.asn1.BERSequence()
                : new DERSequence();
            for (Enumeration e = ((ASN1Sequence)p).getObjects(); e.hasMoreElements();)
            {
                s.addObject(fromBC(((org.bouncycastle.asn1.ASN1Encodable)e.nextElement()).toASN1Primitive()));
            }
            return s;
        }
        if (p instanceof ASN1Set)
        {
            DERSet s = new DERSet();
            for (Enumeration e = ((ASN1Set)p).getObjects(); e.hasMoreElements();)
            {
                s.addObject(fromBC(((org.bouncycastle.asn1.ASN1Encodable)e.nextElement()).toASN1Primitive()));
            }
            return s;
        }
        if (p instanceof ASN1TaggedObject)
        {
            ASN1TaggedObject t = (ASN1TaggedObject)p;
            // Only context-specific tags become DERTaggedObject; application and private tags are
            // kept whole as DERUnknownTag.
            if (t.getTagClass() != BERTags.CONTEXT_SPECIFIC)
            {
                return new DERUnknownTag(p);
            }
            return new DERTaggedObject(t.isExplicit(), t.getTagNo(), fromBC(t.getBaseObject().toASN1Primitive()));
        }
        if (p instanceof ASN1Integer)
        {
            return new DERInteger(((ASN1Integer)p).getValue());
        }
        if (p instanceof ASN1ObjectIdentifier)
        {
            return new DERObjectIdentifier(((ASN1ObjectIdentifier)p).getId());
        }
        if (p instanceof ASN1OctetString)
        {
            return new DEROctetString(((ASN1OctetString)p).getOctets());
        }
        if (p instanceof ASN1BitString)
        {
            ASN1BitString b = (ASN1BitString)p;
            return new DERBitString(b.getBytes(), b.getPadBits());
        }
        if (p instanceof ASN1Boolean)
        {
            // Booleans map to the two shared constants, so any true value gives DERBoolean.TRUE.
            return ((ASN1Boolean)p).isTrue() ? DERBoolean.TRUE : DERBoolean.FALSE;
        }
        if (p instanceof ASN1Null)
        {
            return DERNull.INSTANCE;
        }
        if (p instanceof ASN1UTCTime)
        {
            return new DERUTCTime((ASN1UTCTime)p);
        }
        if (p instanceof ASN1GeneralizedTime)
        {
            return new DERGeneralizedTime((ASN1GeneralizedTime)p);
        }
        if (p instanceof ASN1PrintableString)
        {
            return new DERPrintableString((ASN1PrintableString)p);
        }
        if (p instanceof ASN1UTF8String)
        {
            return new DERUTF8String((ASN1UTF8String)p);
        }
        if (p instanceof ASN1T61String)
        {
            return new DERT61String((ASN1T61String)p);
        }
        if (p instanceof ASN1BMPString)
        {
            return new DERBMPString((ASN1BMPString)p);
        }
        if (p instanceof ASN1UniversalString)
        {
            return new DERUniversalString((ASN1UniversalString)p);
        }
        if (p instanceof ASN1IA5String)
        {
            return new DERIA5String((ASN1IA5String)p);
        }
        return new DERUnknownTag(p);
    }
}
