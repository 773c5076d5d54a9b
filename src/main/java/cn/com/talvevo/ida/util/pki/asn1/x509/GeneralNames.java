/*
 * Builds and reads an ASN.1 SEQUENCE of GeneralName entries, kept in the shared vector seq.
 * Entries arrive from a parsed sequence, from GeneralName child elements of an XML node, or
 * through the add methods. The add methods send string values through TypeConversion, and EDI
 * party parts through TypeToDEREncodable, before wrapping them in GeneralName. getDERObject,
 * getNames and toString all read the same vector, so entries keep the order in which they were
 * added.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERBMPString;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.DERIA5String;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERT61String;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERUTF8String;
import cn.com.talvevo.ida.util.pki.asn1.DERUniversalString;
import cn.com.talvevo.ida.util.pki.encoders.Hex;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeneralNames implements DEREncodable {
	/**
	 * The values 1 to 8 are also passed to GeneralName as tag numbers by addGeneralName; values of
	 * 100 and above only pick an encoding and never reach the tag.
	 */
	public static final int TYPE_NONE = -1;
	public static final int RFC822NAME = 1;
	public static final int DNSNAME = 2;
	public static final int X400ADDRESS = 3;
	public static final int DIRECTORYNAME = 4;
	public static final int EDIPARTYNAME = 5;
	public static final int UNIFORMRESOURCEIDENTIFIER = 6;
	public static final int IPADDRESS = 7;
	public static final int REGISTEREDID = 8;
	public static final int OTHERNAME_UPN = 100;
	public static final int OTHERNAME_GUID = 101;
	public static final int EDIPARTYNAME_TELETEXSTRING = 200;
	public static final int EDIPARTYNAME_PRINTABLESTRING = 201;
	public static final int EDIPARTYNAME_UNIVERSALSTRING = 202;
	public static final int EDIPARTYNAME_UTF8STRING = 203;
	public static final int EDIPARTYNAME_BMPSTRING = 204;
	public static final String OTHER_NAME_UPN_OID = "1.3.6.1.4.1.311.20.2.3";
	public static final String OTHER_NAME_GUID_OID = "1.3.6.1.4.1.311.25.1";
	
	boolean isInsideImplicit;
	
	DEREncodableVector seq = new DEREncodableVector();
	
	public GeneralNames()
	{
		isInsideImplicit = false;
	}
	
	public GeneralNames(ASN1Sequence seq)
	{
		isInsideImplicit = false;
		
	    // The sequence's elements become the initial entries, in their original order.
	    this.seq = new DEREncodableVector(seq);
	}
	
	public GeneralNames(Node node) throws PKIException
	{
		isInsideImplicit = false;
		
	    NodeList nodelist =node.getChildNodes();
		GeneralName g;
		// Only a node with no children at all is rejected; a node whose children are all text or
		// other elements passes and yields an empty sequence.
		if(nodelist.getLength()==0) throw new PKIException("XML Missing content,GeneralNames.GeneralNames(Node node)");
		for(int i=0;i<nodelist.getLength();i++)
		{
			// Children with any other element name, including whitespace text nodes, are skipped
			// silently.
			if(!nodelist.item(i).getNodeName().equals("GeneralName")) continue;
			Node tmpnode=nodelist.item(i);
			g=new GeneralName(tmpnode);
			seq.add(g.getDERObject());
		}
	}
	
	public static GeneralNames getInstance(Object obj)
	{
		// A null argument returns null, and an existing instance is returned as is rather than
		// copied.
		if ((obj == null) || (obj instanceof GeneralNames))
        {
            return (GeneralNames)obj;
        }
		if (obj instanceof ASN1Sequence)
        {
            return new GeneralNames((ASN1Sequence)obj);
        }
        
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
	}
	
	public static GeneralNames getInstance(ASN1TaggedObject obj, boolean explicit)
	{
		// The explicit flag is passed through to ASN1Sequence.getInstance, which decides whether
		// the tag wraps the sequence or replaces its own tag.
		return getInstance(ASN1Sequence.getInstance(obj, explicit));
	}
	
	public void markInsideImplicit(boolean inside)
	{
		isInsideImplicit = inside;
	}

	public DERObject getDERObject() {
		// A new DERSequence is built from the current entries on every call, so later additions
		// show up in later encodings.
		DERSequence obj = new DERSequence(seq);
		return obj;
	}
	
	public GeneralName[] getNames()
	{
		GeneralName ret[] = new GeneralName[seq.size()];
		
		// Each stored element is rebuilt as a GeneralName through GeneralName.getInstance.
		for (int i=0; i!=seq.size(); i++)
				ret[i] = GeneralName.getInstance(seq.get(i));
		
		return ret;
	}
	
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		
		if (seq != null)
		{
			GeneralName[] gn = this.getNames();
			for(int i=0; i<gn.length; i++)
			{
				GeneralName n = gn[i];
				// A newline goes only between entries, so one name gives a single line with no
				// trailing newline.
				if (ret.length() > 0)
				{
					ret.append("\n");
				}
				ret.append(GeneralName.GeneralNameToString((DERTaggedObject)n.getDERObject()));
			}
		}
		return ret.toString();
	}
	
	public void addRFC822Name(String value) throws PKIException
	{
		addGeneralName(RFC822NAME, value);
	}

	public void addDNSName(String value) throws PKIException
	{
		addGeneralName(DNSNAME, value);
	}

	/**
	 * Adds a directory name given as an X.500 distinguished name string.
	 */
	public void addDirectoryName(String value) throws PKIException
	{
		addGeneralName(DIRECTORYNAME, value);
	}

	public void addUniformResourceIdentifier(String value) throws PKIException
	{
		addGeneralName(UNIFORMRESOURCEIDENTIFIER, value);
	}

	public void addIPAddress(String value) throws PKIException
	{
		addGeneralName(IPADDRESS, value);
	}

	public void addRegisteredID(String value) throws PKIException
	{
		addGeneralName(REGISTEREDID, value);
	}	

	public void addOtherName_UPN(String value) throws PKIException
	{
		addGeneralName(OTHERNAME_UPN, value);
	}
	
	public void addOtherName_GUID(String value) throws PKIException
	{
		addGeneralName(OTHERNAME_GUID, value);
	}
	
	public void addEDIPartyName(int partyTagValueType, String partyTagValue, int assignerTagValueType, String assignerTagValue) throws PKIException
	{
		// Only the party value is required. When the assigner is null it is left out, and
		// assignerTagValueType is then never looked at.
		if (partyTagValue == null)
		{
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		
		DEREncodableVector v = new DEREncodableVector();
		
		if (assignerTagValue != null)
		{
			// The assigner goes in first under tag 0, and the party follows under tag 1.
			v.add(new DERTaggedObject(0, TypeToDEREncodable(assignerTagValueType, assignerTagValue)));
		}
		
		v.add(new DERTaggedObject(1, TypeToDEREncodable(partyTagValueType, partyTagValue)));
		seq.add(new GeneralName(new DERSequence(v), EDIPARTYNAME));
	}
	
	public void addEDIPartyName(int partyTagValueType, byte[] partyTagValue, int assignerTagValueType, byte[] assignerTagValue) throws PKIException
	{
		if (partyTagValue == null)
		{
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		
		DEREncodableVector v = new DEREncodableVector();
		
		if (assignerTagValue != null)
		{
			v.add(new DERTaggedObject(0, TypeToDEREncodable(assignerTagValueType, assignerTagValue)));
		}
		
		v.add(new DERTaggedObject(1, TypeToDEREncodable(partyTagValueType, partyTagValue)));
		seq.add(new GeneralName(new DERSequence(v), EDIPARTYNAME));
	}
	
	public void addEDIPartyName(int partyTagValueType, String partyTagValue, int assignerTagValueType, byte[] assignerTagValue) throws PKIException
	{
		if (partyTagValue == null)
		{
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		
		DEREncodableVector v = new DEREncodableVector();
		
		if (assignerTagValue != null)
		{
			v.add(new DERTaggedObject(0, TypeToDEREncodable(assignerTagValueType, assignerTagValue)));
		}
		
		v.add(new DERTaggedObject(1, TypeToDEREncodable(partyTagValueType, partyTagValue)));
		seq.add(new GeneralName(new DERSequence(v), EDIPARTYNAME));
	}
	
	public void addEDIPartyName(int partyTagValueType, byte[] partyTagValue, int assignerTagValueType, String assignerTagValue) throws PKIException
	{
		if (partyTagValue == null)
		{
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		
		DEREncodableVector v = new DEREncodableVector();
		
		if (assignerTagValue != null)
		{
			v.add(new DERTaggedObject(0, TypeToDEREncodable(assignerTagValueType, assignerTagValue)));
		}
		
		v.add(new DERTaggedObject(1, TypeToDEREncodable(partyTagValueType, partyTagValue)));
		seq.add(new GeneralName(new DERSequence(v), EDIPARTYNAME));
	}
	
	
	public void addGeneralName(int type, String value) throws PKIException
	{
		if (seq == null)
		{
			seq = new ASN1EncodableVector();
		}
		
		// other names are stored under GeneralName tag 0
		if (type == OTHERNAME_UPN || type == OTHERNAME_GUID)
		{
			// For any other type, the type constant itself is passed as the tag number, so for
			// example DNSNAME (2) ends up under tag 2.
			seq.add(new GeneralName(TypeConversion(type, value), 0));
		}
		else
		{
			seq.add(new GeneralName(TypeConversion(type, value), type));
		}
	}
	
	private DEREncodable TypeToDEREncodable(int type, String value) throws PKIException
	{
		DERObject result = null;
        
        switch (type)
		{
		case EDIPARTYNAME_TELETEXSTRING:
			// Only the four string types are handled here. UNIVERSALSTRING is rejected, and any
			// other type gives null.
			result = new DERT61String(value);
		break;
		case EDIPARTYNAME_PRINTABLESTRING:
			result = new DERPrintableString(value);
			break;
		case EDIPARTYNAME_UTF8STRING:
			result = new DERUTF8String(value);
			break;
		case EDIPARTYNAME_BMPSTRING:
			result = new DERBMPString(value);
			break;
		case EDIPARTYNAME_UNIVERSALSTRING:
			throw new PKIException("8184", "The data type of the extended domain is not supported in this method");
		default:
		}
		
		return result;
	}
	
	private DEREncodable TypeToDEREncodable(int type, byte[] value)
	{
		DERObject result = null;
        
        switch (type)
		{
		case EDIPARTYNAME_TELETEXSTRING:
			result = new DERT61String(value);
		break;
		case EDIPARTYNAME_PRINTABLESTRING:
			result = new DERPrintableString(value);
			break;
		case EDIPARTYNAME_UTF8STRING:
			// The bytes are decoded as UTF-8 before they are encoded as
			// UTF8String.
			result = new DERUTF8String(new String(value, java.nio.charset.Charset.forName("UTF-8")));
			break;
		case EDIPARTYNAME_BMPSTRING:
			result = new DERBMPString(value);
			break;
		// Unlike the String overload, this overload accepts UNIVERSALSTRING, so a universal string
		// can only be added from bytes.
		case EDIPARTYNAME_UNIVERSALSTRING:
			result = new DERUniversalString(value);
			break;
		default:
		}
		
		return result;
	}

	private DERObject TypeConversion(int type, String value) throws PKIException
	{
		DERObject result = null;
		
		try
		{
			switch(type)
			{
			case RFC822NAME:
			case DNSNAME:
				result = new DERIA5String(value);
				break;
			case OTHERNAME_UPN:
				// The UPN value goes in as a UTF8String under explicit tag 0 inside OtherName; the
				// GUID value below must be hexadecimal text, which Hex.decode turns into octets.
				result = new OtherName(new DERObjectIdentifier(OTHER_NAME_UPN_OID), new DERTaggedObject(true, 0, new DERUTF8String(value))).getDERObject();
				break;
			case OTHERNAME_GUID:
				result = new OtherName(new DERObjectIdentifier(OTHER_NAME_GUID_OID), new DERTaggedObject(true, 0, new DEROctetString(Hex.decode(value)))).getDERObject();
				break;
			case REGISTEREDID:
				result = (new DERObjectIdentifier(value)).getDERObject();
				break;
			case X400ADDRESS:
				// X400ADDRESS and EDIPARTYNAME are not built here; EDI party names go through
				// addEDIPartyName instead.
				throw new PKIException("8184", "The data type of the extended domain is not supported in this method");

			case DIRECTORYNAME:
				X509Name s = new X509Name(value);
				result = s.getDERObject();
				break;
			case UNIFORMRESOURCEIDENTIFIER:
				result = (new DERIA5String(value)).getDERObject();
				break;
			case IPADDRESS:
				result = (new DEROctetString (IP4Address(value))).getDERObject();
				break;
			default:
			}
			
			// The default branch leaves result null, so an unknown type number ends up here.
			if ( result == null)
			{
				throw new PKIException("8184", "The data type of the extended domain is not supported in this method");
			}
			
			return result;
		}
		catch (Exception e)
		{
			// Any exception from the steps above is wrapped as code 8185 with the original as its
			// cause; this includes the 8184 exceptions thrown inside the try block.
			throw new PKIException("8185", "Error in GeneralNames encoding", e);
		}
	}
	
	private byte[] IP4Address(String range)
	{
		String[] ip = range.split("/");
		byte[] ret = null;
		
		if (ip.length == 2)
		{
			ret = new byte[8];
			
			this.GenIP4Address(ret, ip[0]);
			byte[] buffer = new byte[4];
			this.GenIP4Address(buffer, ip[1]);
			System.arraycopy(buffer, 0, ret, 4, 4);
		}
		else if (ip.length==1)
		{
			ret = new byte[4];
			
			this.GenIP4Address(ret, range);
		}
		
		return ret;
	}
	
	/**
	 * Fills out[0..3] from dotted decimal fields, one field per pass.
	 */
	private void GenIP4Address(byte[] out, String ip)
	{
		String tmp = ip;
		
		for (int i=0; i<4; i++)
		{
			int p = tmp.indexOf(".");
			
			if (p == -1)
			{
				// byteValue keeps the low 8 bits, so "255" is stored as -1, which is the octet
				// 0xFF.
				out[i] = Integer.valueOf(tmp).byteValue();
			}
			else 
			{
				out[i] = Integer.valueOf(tmp.substring(0, p)).byteValue();
			}
			// The text after the first dot becomes the next field to parse.
			tmp = tmp.substring(p + 1, tmp.length());
		}
	}
}
