/*
 * Wraps an array of SafeBag objects as a SEQUENCE OF SafeBag. The sequence constructor sizes the
 * array from the sequence and converts each element through SafeBag.getInstance, so an empty
 * sequence yields an empty array. getDERObject writes the bags back in array order as a
 * BERSequence.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs12;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;

/* 
 
 SafeContents ::= SEQUENCE OF SafeBag 
 
 */
public class SafeContents implements DEREncodable
{
	private SafeBag[] safeBag;

	public static SafeContents getInstance(Object obj)
	{
		if (obj == null || obj instanceof SafeContents)
		{
			return (SafeContents) obj;
		}
		else if (obj instanceof ASN1Sequence)
		{
			return new SafeContents((ASN1Sequence) obj);
		}
		else
		{
			throw new IllegalArgumentException("unknown object in factory "
					+ obj.getClass().getName());
		}
	}

	public SafeContents(SafeBag[] safeBag)
	{
		this.safeBag = safeBag;
	}

	public SafeContents(ASN1Sequence obj)
	{
		safeBag = new SafeBag[obj.size()];
		for (int i = 0; i < safeBag.length; i++)
		{
			safeBag[i] = SafeBag.getInstance(obj.getObjectAt(i));
		}
	}

	/**
	 * Returns the held array itself, so changes made to it appear in later encodings.
	 */
	public SafeBag[] getSafeBag()
	{
		return safeBag;
	}

	@Override
	public DERObject getDERObject()
	{
		ASN1EncodableVector vector = new ASN1EncodableVector();
		for (int i = 0; i < safeBag.length; i++)
		{
			vector.add(safeBag[i]);
		}
		return new BERSequence(vector);
	}
}
