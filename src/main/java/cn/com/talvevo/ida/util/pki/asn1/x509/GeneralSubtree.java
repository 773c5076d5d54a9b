/*
 * Holds one subtree entry: a base GeneralName plus an optional minimum and maximum carried as
 * implicitly tagged integers [0] and [1]. The constructor fills the three fields from a parsed
 * sequence, the getters expose them as BigInteger, and getDERObject writes them back as a
 * sequence.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;

import java.math.BigInteger;

public class GeneralSubtree implements DEREncodable {
	private GeneralName base;
	private DERInteger minimum;
	private DERInteger maximum;
	
	public GeneralSubtree(ASN1Sequence seq)
	{
	    base = GeneralName.getInstance(seq.getObjectAt(0));
	
	    switch (seq.size())
        {
		    case 1:
		        // With only the base present, the minimum is set to 0 explicitly.
		        minimum = new DERInteger(0);
		        break;
		    case 2:
            {
                // With two elements, the tag number decides which bound is present. If only the
                // maximum is present, the minimum still gets 0.
                ASN1TaggedObject o = (ASN1TaggedObject)seq.getObjectAt(1);
                
                switch (o.getTagNo())
                {
	                case 0:
	                    minimum = DERInteger.getInstance(o, false);
	                    break;
	                case 1:
	                    maximum = DERInteger.getInstance(o, false);
	                    minimum = new DERInteger(0);
	                    break;
	                default:
	                    throw new IllegalArgumentException("Bad tag number: " + o.getTagNo());
                }
                break;
            }
		    case 3:
		        // With three elements, the second is read as the minimum and the third as the
		        // maximum, without checking their tag numbers.
		        minimum = DERInteger.getInstance((ASN1TaggedObject)seq.getObjectAt(1), false);
		        maximum = DERInteger.getInstance((ASN1TaggedObject)seq.getObjectAt(2), false);
		        break;
		    default:
		        throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }
	}

	public static GeneralSubtree getInstance(
	        ASN1TaggedObject  o,
	        boolean           explicit)
	{
	    return new GeneralSubtree(ASN1Sequence.getInstance(o, explicit));
	}
	
	public static GeneralSubtree getInstance(Object obj)
	{
	    if (obj == null)
	    {
	        return null;
	    }
	
	    if (obj instanceof GeneralSubtree)
	    {
	        return (GeneralSubtree)obj;
	    }
	
	    return new GeneralSubtree(ASN1Sequence.getInstance(obj));
	}
	
	public GeneralName getBase()
	{
	    return base;
	}
	
	public BigInteger getMinimum()
	{
	    if (minimum == null)
	    {
	        return BigInteger.valueOf(0);
	    }
	    return minimum.getValue();
	}
	
	public BigInteger getMaximum()
	{
	    if (maximum == null)
	    {
	        // A null return means no maximum was present.
	        return null;
	    }
	    return maximum.getValue();
	}
	
	public DERObject getDERObject()
	{
	    ASN1EncodableVector  v = new ASN1EncodableVector();
	
	    v.add(base);
	
	    // A minimum of zero is not encoded, so a base-only input keeps its shape when it is
	    // encoded again.
	    if (minimum != null && minimum.getValue().signum() != 0)
	    {
	        // A minimum equal to the default 0 is left out of the encoding.
	        v.add(new DERTaggedObject(false, 0, minimum));
	    }
	
	    if (maximum != null)
	    {
	        v.add(new DERTaggedObject(false, 1, maximum));
	    }
	
	    return new DERSequence(v);
	}

}
