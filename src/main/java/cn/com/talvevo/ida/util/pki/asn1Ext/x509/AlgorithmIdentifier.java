/*
 * Models an algorithm reference as an OID plus optional parameters, built in code or read from a
 * parsed sequence, and written back by toASN1Object. The parametersDefined flag, not the
 * parameters field, decides whether a second element is encoded. The one-argument constructors
 * leave the flag off, so the encoding holds only the OID. The two-argument and sequence
 * constructors set it. getInstance turns an existing instance, an OID, a dotted string or a
 * sequence into an AlgorithmIdentifier, and the tagged-object overload unwraps the tag first.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.x509;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERNull;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERSequence;

/**
 * <pre>
 *    AlgorithmIdentifier ::= SEQUENCE {
 *                          algorithm OBJECT IDENTIFIER,
 *                          parameters ANY DEFINED BY algorithm OPTIONAL }
 * </pre>
 * Parameters given as null to the two-argument constructor are written as NULL.
 */
public class AlgorithmIdentifier
    extends ASN1Encodable
{
    private DERObjectIdentifier objectId;
    private DEREncodable parameters;
    /**
     * Tells "no parameters element" apart from "parameters element present"; a two-element
     * sequence keeps whatever its second element was.
     */
    private boolean parametersDefined = false;

    public static AlgorithmIdentifier getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public static AlgorithmIdentifier getInstance(Object obj)
    {
        // Null passes through as null, and an existing instance is returned as is rather than
        // copied.
        if (obj == null || obj instanceof AlgorithmIdentifier)
        {
            return (AlgorithmIdentifier)obj;
        }
        if (obj instanceof DERObjectIdentifier)
        {
            return new AlgorithmIdentifier((DERObjectIdentifier)obj);
        }
        if (obj instanceof String)
        {
            return new AlgorithmIdentifier((String)obj);
        }
        if (obj instanceof ASN1Sequence)
        {
            return new AlgorithmIdentifier((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public AlgorithmIdentifier(DERObjectIdentifier objectId)
    {
        this.objectId = objectId;
    }

    public AlgorithmIdentifier(String objectId)
    {
        this.objectId = new DERObjectIdentifier(objectId);
    }

    public AlgorithmIdentifier(DERObjectIdentifier objectId, DEREncodable parameters)
    {
        this.parametersDefined = true;
        this.objectId = objectId;
        this.parameters = parameters;
    }

    public AlgorithmIdentifier(ASN1Sequence seq)
    {
        // Only one or two elements are valid, so an empty sequence or one of three elements is
        // rejected before any element is read.
        if (seq.size() < 1 || seq.size() > 2)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }
        objectId = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
        if (seq.size() == 2)
        {
            parametersDefined = true;
            parameters = seq.getObjectAt(1);
        }
    }

    public DERObjectIdentifier getObjectId()
    {
        return objectId;
    }

    public DERObjectIdentifier getAlgorithm()
    {
        return objectId;
    }

    public DEREncodable getParameters()
    {
        return parameters;
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(objectId);
        if (parametersDefined)
        {
            // A null given to the two-argument constructor is encoded as DERNull. For example, new
            // AlgorithmIdentifier(oid, null) encodes as SEQUENCE { oid, NULL }, whereas new
            // AlgorithmIdentifier(oid) encodes as SEQUENCE { oid }.
            v.add(parameters != null ? parameters : DERNull.INSTANCE);
        }
        return new DERSequence(v);
    }
}
