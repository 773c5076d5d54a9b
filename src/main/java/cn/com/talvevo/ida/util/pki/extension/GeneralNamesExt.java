/*
 * Builds and reads the value of a GeneralNames extension, a DER SEQUENCE of context-tagged
 * GeneralName entries. It keeps two separate states. The add methods append GeneralName objects to
 * a vector, which encode, getDERObject and getASN1Object wrap into a SEQUENCE. The read methods
 * index into the sequence given to the one-argument constructor, so names added here are not
 * visible to the getters. Text input becomes ASN.1 through TypeConversion (IP strings go through
 * ipAddressEncoding and its parse helpers), EDIPartyName parts go through TypeToDEREncodable, and
 * GeneralNameToString maps a tagged entry back to text. encode and getDERObject need at least one
 * successful add first.
 */
package cn.com.talvevo.ida.util.pki.extension;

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
import cn.com.talvevo.ida.util.pki.asn1.x509.GeneralName;
import cn.com.talvevo.ida.util.pki.asn1.x509.GeneralNames;
import cn.com.talvevo.ida.util.pki.asn1.x509.OtherName;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.ida.util.pki.util.IPAddressUtil;

import java.util.StringTokenizer;

/**
 * Implementation of <code>GeneralNames</code>
 */
public class GeneralNamesExt extends AbstractStandardExtension {

	/**
	 * rfc822Name
	 */
	public static final int						RFC822NAME				= 1;
	/**
	 * dNSName
	 */
	public static final int						DNSNAME					= 2;
	/**
	 * x400Address
	 */
	public static final int						X400ADDRESS				= 3;
	/**
	 * directoryName
	 */
	public static final int						DIRECTORYNAME			= 4;
	/**
	 * ediPartyName
	 */
	public static final int						EDIPARTYNAME			= 5;
	/**
	 * uniformResourceIdentifier
	 */
	public static final int						UNIFORMRESOURCEIDENTIFIER	= 6;
	/**
	 * iPAddress
	 */
	public static final int						IPADDRESS				= 7;
	/**
	 * registeredID
	 */
	public static final int						REGISTEREDID			= 8;
	/**
	 * nonstandard GeneralName type
	 */
	public static final int						OTHERNAME_UPN			= 100;
	/**
	 * nonstandard GeneralName type
	 */
	public static final int						OTHERNAME_GUID			= 101;
	/**
	 * type none
	 */
	public static final int						TYPE_NONE				= -1;
	/**
	 * OID of UPN's OtherName
	 */
	public static final String					OTHER_NAME_UPN_OID		= "1.3.6.1.4.1.311.20.2.3";
	/**
	 * OID of GUID's OtherName
	 */
	public static final String					OTHER_NAME_GUID_OID		= "1.3.6.1.4.1.311.25.1";
	/**
	 * String types of the names in an EDIPartyName
	 */
	public static final int						EDIPARTYNAME_TELETEXSTRING	= 200;
	/**
	 * Local selectors for addEDIPartyName: TypeToDEREncodable maps each one to a DER string class,
	 * and they are not ASN.1 tag numbers.
	 */
	public static final int						EDIPARTYNAME_PRINTABLESTRING	= 201;
	public static final int						EDIPARTYNAME_UNIVERSALSTRING	= 202;
	public static final int						EDIPARTYNAME_UTF8STRING	= 203;
	public static final int						EDIPARTYNAME_BMPSTRING	= 204;

	/** ASN.1 EncodableVector */
	private ASN1EncodableVector					GeneralNames			= null;
	/** ASN.1 Sequence */
	private ASN1Sequence						seqGeneralNames			= null;

	/**
	 * Starts an empty builder; seqGeneralNames stays null, so the read methods need the other
	 * constructor.
	 */
	public GeneralNamesExt() {
		super();
		critical = false;

	}

	/**
	 * Wraps a decoded sequence for reading only; the add and encode methods use the separate
	 * vector, and critical is not set here.
	 */
	public GeneralNamesExt(ASN1Sequence seqGeneralNames) {
		super();
		this.seqGeneralNames = seqGeneralNames;
	}

	/**
	 * Counts entries of the sequence given to the constructor, not names added with the add
	 * methods.
	 */
	public int getGeneralNameCount() {
		return seqGeneralNames.size();
	}

	public int getGeneralNameType(int pos) {
		// Every element must be an ASN1TaggedObject or the cast throws ClassCastException. Tags 1
		// to 8 are returned as they are and match the constants above. Tag 0 (otherName) is split
		// by its type OID, and any otherName whose OID is not the UPN one is reported as
		// OTHERNAME_GUID.
		int tagNo = ((ASN1TaggedObject) seqGeneralNames.getObjectAt(pos)).getTagNo();
		if (tagNo == 0) {
			if (OTHER_NAME_UPN_OID.equals(OtherName.getInstance(((ASN1TaggedObject) seqGeneralNames.getObjectAt(pos)).getObject()).getTypeID().getId()))
				tagNo = OTHERNAME_UPN;
			else
				tagNo = OTHERNAME_GUID;
		}

		return tagNo;
	}

	public String getGeneralName(int pos) {
		String name = null;
		// EDIPartyName entries (tag 5) and x400Address (tag 3) yield null here; EDI parts are read
		// with the two EDI getters instead.
		name = GeneralNameToString((ASN1TaggedObject) seqGeneralNames.getObjectAt(pos));
		return name;
	}

	public String getEDIPartyNameToNameAsSigner(int pos) {
		String name = null;
		try {
			// The entry is read as an EDIPartyName SEQUENCE of an optional [0] nameAssigner and a
			// [1] partyName. Any cast or decoding failure is caught and leaves null, and a
			// matching element of another string type, such as UniversalString, also leaves null.
			ASN1Sequence ediPartyName = (ASN1Sequence) (((ASN1TaggedObject) seqGeneralNames.getObjectAt(pos)).getObject());
			for (int i = 0; i < ediPartyName.size(); i++) {
				ASN1TaggedObject nameAssigner = (ASN1TaggedObject) ediPartyName.getObjectAt(i);
				// Only tag 0 is read; if several elements carried tag 0, the last string-typed one
				// would win.
				if (nameAssigner.getTagNo() == 0) {
					DERObject nameAsSigner = nameAssigner.getObject();
					if (nameAsSigner instanceof DERT61String) {
						name = ((DERT61String) DERT61String.getInstance(nameAsSigner)).getString();
					} else if (nameAsSigner instanceof DERPrintableString) {
						name = ((DERPrintableString) DERPrintableString.getInstance(nameAsSigner)).getString();
					} else if (nameAsSigner instanceof DERUTF8String) {
						name = ((DERUTF8String) DERUTF8String.getInstance(nameAsSigner)).getString();
					} else if (nameAsSigner instanceof DERBMPString) {
						name = ((DERBMPString) DERBMPString.getInstance(nameAsSigner)).getString();
					}
				}
			}
		} catch (Exception e) {

		}
		return name;
	}

	public String getEDIPartyNameToPartyName(int pos) {
		String name = null;
		try {
			// Same walk as getEDIPartyNameToNameAsSigner but picks tag 1, the partyName, which
			// addEDIPartyName always writes.
			ASN1Sequence ediPartyName = (ASN1Sequence) (((ASN1TaggedObject) seqGeneralNames.getObjectAt(pos)).getObject());
			for (int i = 0; i < ediPartyName.size(); i++) {
				ASN1TaggedObject nameAssigner = (ASN1TaggedObject) ediPartyName.getObjectAt(i);
				if (nameAssigner.getTagNo() == 1) {
					DERObject partyName = nameAssigner.getObject();
					if (partyName instanceof DERT61String) {
						name = ((DERT61String) DERT61String.getInstance(partyName)).getString();
					} else if (partyName instanceof DERPrintableString) {
						name = ((DERPrintableString) DERPrintableString.getInstance(partyName)).getString();
					} else if (partyName instanceof DERUTF8String) {
						name = ((DERUTF8String) DERUTF8String.getInstance(partyName)).getString();
					} else if (partyName instanceof DERBMPString) {
						name = ((DERBMPString) DERBMPString.getInstance(partyName)).getString();
					}
				}
			}
		} catch (Exception e) {

		}
		return name;
	}

	private String GeneralNameToString(ASN1TaggedObject x) {
		String name = null;
		// Tags 1, 2 and 6 share IA5String decoding; tags 3, 5 and any other unlisted tag skip the
		// switch and return null.
		switch (x.getTagNo()) {
		case 1:
		case 2:
		case 6:
			DERIA5String ia5string = DERIA5String.getInstance(x.getObject());
			name = ia5string.getString();
			break;
		case 8:
			DERObjectIdentifier registeredID = DERObjectIdentifier.getInstance(x.getObject());
			name = registeredID.getId();
			break;
		case 0:
			OtherName otherName = OtherName.getInstance(x.getObject());
			// UPN values are read as UTF8String; every other otherName is read as octets and shown
			// as hex, the reverse of the Hex.decode used for GUIDs in TypeConversion.
			if (OTHER_NAME_UPN_OID.equals(otherName.getTypeID().getId())) {
				DERUTF8String upnUTFName = (DERUTF8String) otherName.getValue();
				name = upnUTFName.getString();
			} else {
				DEROctetString guidName = (DEROctetString) otherName.getValue().getDERObject();
				byte str[] = guidName.getOctets();
				name = new String(Hex.encode((str)));
			}
			break;
		case 4:
			X509Name directoryname = X509Name.getInstance(x.getObject());
			name = directoryname.toString();
			break;
		case 7:
			DEROctetString ipAddressName = (DEROctetString) x.getObject();
			byte[] addr = ipAddressName.getOctets();
			if (addr.length == 4 || addr.length == 8) {
				int[] ints = new int[addr.length];

				for (int i = 0; i != ints.length; i++) {
					ints[i] = addr[i] & 0xff;
				}

				if (addr.length == 4)
					name = String.format("%d.%d.%d.%d", ints[0], ints[1], ints[2], ints[3]);
				else
					name = String.format("%d.%d.%d.%d/%d.%d.%d.%d", ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6], ints[7]);
			} else if (addr.length == 16 || addr.length == 32) {
				// 16 or 32 bytes are IPv6. The hex string is cut into 4-digit groups, so all eight
				// groups appear with no :: compression, and a 32-byte value prints as
				// address/mask. Any other length leaves name null.
				String str = new String(Hex.encode((addr)));
				if (addr.length == 16) {
					name = String.format("%s:%s:%s:%s:%s:%s:%s:%s", str.substring(0, 4), str.substring(4, 8), str.substring(8, 12),
							str.substring(12, 16), str.substring(16, 20), str.substring(20, 24), str.substring(24, 28), str.substring(28, 32));
				} else {
					name = String.format("%s:%s:%s:%s:%s:%s:%s:%s/%s:%s:%s:%s:%s:%s:%s:%s", str.substring(0, 4), str.substring(4, 8), str.substring(
							8, 12), str.substring(12, 16), str.substring(16, 20), str.substring(20, 24), str.substring(24, 28), str.substring(
							28, 32), str.substring(32, 36), str.substring(36, 40), str.substring(40, 44), str.substring(44, 48), str.substring(
							48, 52), str.substring(52, 56), str.substring(56, 60), str.substring(60, 64));
				}
			}
			break;
		}
		return name;
	}

	/**
	 * Each single-type add goes through addGeneralName, which converts the text and appends it;
	 * duplicates are appended again with no check.
	 */
	public void addRFC822Name(String name) throws PKIException {

		addGeneralName(RFC822NAME, name);
	}

	public void addDNSName(String name) throws PKIException {

		addGeneralName(DNSNAME, name);
	}

	public void addDirectoryName(String name) throws PKIException {

		addGeneralName(DIRECTORYNAME, name);
	}

	public void addUniformResourceIdentifier(String name) throws PKIException {

		addGeneralName(UNIFORMRESOURCEIDENTIFIER, name);
	}

	public void addIPAddress(String name) throws PKIException {

		addGeneralName(IPADDRESS, name);
	}

	public void addRegisteredID(String name) throws PKIException {

		addGeneralName(REGISTEREDID, name);
	}

	/**
	 * name is stored as a UTF8String under the UPN otherName OID.
	 */
	public void addOtherName_UPN(String name) throws PKIException {

		addGeneralName(OTHERNAME_UPN, name);
	}

	/**
	 * name must be a hex string; it is decoded to octets and stored under the GUID otherName OID.
	 */
	public void addOtherName_GUID(String name) throws PKIException {

		addGeneralName(OTHERNAME_GUID, name);
	}

	/**
	 * The int arguments are EDIPARTYNAME_* selectors. The optional nameAssigner is added first as
	 * [0], so the SEQUENCE keeps nameAssigner before the [1] partyName. Any String argument paired
	 * with EDIPARTYNAME_UNIVERSALSTRING throws 8184 from TypeToDEREncodable.
	 */
	public void addEDIPartyName(int partyNameType, String partyName, int nameAssignerType, String nameAssigner) throws PKIException {
		if (partyName == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		DEREncodableVector vec = new DEREncodableVector();
		if (nameAssigner != null)
			vec.add(new DERTaggedObject(0, TypeToDEREncodable(nameAssignerType, nameAssigner)));
		vec.add(new DERTaggedObject(1, TypeToDEREncodable(partyNameType, partyName)));
		// Creates the shared vector on first use, as addGeneralName does, so encode sees this
		// entry.
		if (GeneralNames == null)
			GeneralNames = new ASN1EncodableVector();
		GeneralNames.add(new GeneralName(new DERSequence(vec), EDIPARTYNAME));
	}

	/**
	 * Byte-array overload: the bytes go straight to the DER string constructors, and this path
	 * accepts EDIPARTYNAME_UNIVERSALSTRING.
	 */
	public void addEDIPartyName(int partyNameType, byte[] partyName, int nameAssignerType, byte[] nameAssigner) throws PKIException {
		if (partyName == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		DEREncodableVector vec = new DEREncodableVector();
		if (nameAssigner != null)
			vec.add(new DERTaggedObject(0, TypeToDEREncodable(nameAssignerType, nameAssigner)));
		vec.add(new DERTaggedObject(1, TypeToDEREncodable(partyNameType, partyName)));
		if (GeneralNames == null)
			GeneralNames = new ASN1EncodableVector();
		GeneralNames.add(new GeneralName(new DERSequence(vec), EDIPARTYNAME));
	}

	/**
	 * Mixed overload; each part is converted by the TypeToDEREncodable overload that matches its
	 * own argument type.
	 */
	public void addEDIPartyName(int partyNameType, String partyName, int nameAssignerType, byte[] nameAssigner) throws PKIException {
		if (partyName == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		DEREncodableVector vec = new DEREncodableVector();
		if (nameAssigner != null)
			vec.add(new DERTaggedObject(0, TypeToDEREncodable(nameAssignerType, nameAssigner)));
		vec.add(new DERTaggedObject(1, TypeToDEREncodable(partyNameType, partyName)));
		if (GeneralNames == null)
			GeneralNames = new ASN1EncodableVector();
		GeneralNames.add(new GeneralName(new DERSequence(vec), EDIPARTYNAME));
	}

	/**
	 * Mixed overload with byte[] partyName and String nameAssigner; the same [0]/[1] order
	 * applies.
	 */
	public void addEDIPartyName(int partyNameType, byte[] partyName, int nameAssignerType, String nameAssigner) throws PKIException {
		if (partyName == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		DEREncodableVector vec = new DEREncodableVector();
		if (nameAssigner != null)
			vec.add(new DERTaggedObject(0, TypeToDEREncodable(nameAssignerType, nameAssigner)));
		vec.add(new DERTaggedObject(1, TypeToDEREncodable(partyNameType, partyName)));
		if (GeneralNames == null)
			GeneralNames = new ASN1EncodableVector();
		GeneralNames.add(new GeneralName(new DERSequence(vec), EDIPARTYNAME));
	}

	/**
	 * type must be one of the tag constants 1 to 8, OTHERNAME_UPN or OTHERNAME_GUID; for 1 to 8
	 * the constant is also the context tag. An unsupported type, such as X400ADDRESS or
	 * EDIPARTYNAME, makes TypeConversion throw 8185.
	 */
	public void addGeneralName(int type, String name) throws PKIException {
		if (GeneralNames == null)
			GeneralNames = new ASN1EncodableVector();

		// UPN and GUID are both encoded as otherName (tag 0)
		if (type == OTHERNAME_UPN || type == OTHERNAME_GUID) {
			GeneralNames.add(new GeneralName(TypeConversion(type, name), 0));
		} else
			GeneralNames.add(new GeneralName(TypeConversion(type, name), type));
	}

	/**
	 * Throws 8183 until something is added. Wrapping in DEROctetString and calling getOctets
	 * returns the DER bytes of the GeneralNames SEQUENCE itself, with no OCTET STRING header
	 * around them.
	 */
	public byte[] encode() throws PKIException {
		if (GeneralNames == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		GeneralNames generalNames = new GeneralNames(new DERSequence(GeneralNames));

		DEROctetString derOctet = new DEROctetString(generalNames.getDERObject());

		return derOctet.getOctets();
	}

	/**
	 * Same content as encode, returned as an object rather than bytes.
	 */
	public DERObject getDERObject() throws PKIException {
		if (GeneralNames == null) {
			throw new PKIException("8183", "The data field of the extended domain is empty");
		}
		return new GeneralNames(new DERSequence(GeneralNames)).getDERObject();
	}

	/**
	 * Unlike encode and getDERObject, an empty builder gives an empty SEQUENCE here instead of an
	 * exception.
	 */
	public DERObject getASN1Object() {
		if (GeneralNames == null) {
			return new DERSequence();

		} else {
			return new DERSequence(GeneralNames);
		}
	}

	public boolean getCritical() {
		return critical;
	}

	public String getOID() {
		return OID;
	}

	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	/**
	 * String form: BMP, Printable, Teletex and UTF8 strings are built from the text,
	 * UniversalString is rejected with 8184, and any other selector returns null.
	 */
	private DEREncodable TypeToDEREncodable(int type, String data) throws PKIException {
		DEREncodable temp = null;
		switch (type) {
		case EDIPARTYNAME_BMPSTRING:
			temp = new DERBMPString(data);
			break;
		case EDIPARTYNAME_PRINTABLESTRING:
			temp = new DERPrintableString(data);
			break;
		case EDIPARTYNAME_TELETEXSTRING:
			temp = new DERT61String(data);
			break;
		case EDIPARTYNAME_UNIVERSALSTRING:
			throw new PKIException("8184", "The data type of the extended domain is not supported in this method");
		case EDIPARTYNAME_UTF8STRING:
			temp = new DERUTF8String(data);
			break;
		}
		return temp;
	}

	/**
	 * Byte form: the bytes go straight to each string constructor, UniversalString is supported,
	 * and unknown selectors return null.
	 */
	private DEREncodable TypeToDEREncodable(int type, byte[] data) {
		DEREncodable temp = null;
		switch (type) {
		case EDIPARTYNAME_BMPSTRING:
			temp = new DERBMPString(data);
			break;
		case EDIPARTYNAME_PRINTABLESTRING:
			temp = new DERPrintableString(data);
			break;
		case EDIPARTYNAME_TELETEXSTRING:
			temp = new DERT61String(data);
			break;
		case EDIPARTYNAME_UNIVERSALSTRING:
			temp = new DERUniversalString(data);
			break;
		case EDIPARTYNAME_UTF8STRING:
			// The bytes are decoded as UTF-8 before being written as
			// UTF-8.
			temp = new DERUTF8String(new String(data, java.nio.charset.Charset.forName("UTF-8")));
			break;
		}
		return temp;
	}

	/**
	 * Every failure is caught and rethrown as 8185 with the original as its cause, including the
	 * 8184 for an unsupported type and the invalid-IP IllegalArgumentException, so callers only
	 * ever see 8185.
	 */
	private DERObject TypeConversion(int type, String name) throws PKIException {
		DERObject temp = null;
		try {

			switch (type) {
			case RFC822NAME:
			case DNSNAME:
			case UNIFORMRESOURCEIDENTIFIER:
				temp = new DERIA5String(name).getDERObject();
				break;
			case DIRECTORYNAME:
				// name is parsed as a distinguished-name string by X509Name.
				temp = new X509Name(name).getDERObject();
				break;
			case IPADDRESS:

				// Returns 4, 8, 16 or 32 bytes, or null when the string is neither valid IPv4 nor
				// valid IPv6, with or without a mask.
				byte[] data = ipAddressEncoding(name);

				if (data == null) {
					throw new IllegalArgumentException("IP Address is invalid");
				}

				temp = new DEROctetString(data).getDERObject();
				break;
			case OTHERNAME_UPN:
				DEREncodable dc = new DERUTF8String(name);
				// The UTF8String becomes the OtherName value inside an explicit [0] tag.
				temp = new OtherName(new DERObjectIdentifier(OTHER_NAME_UPN_OID), new DERTaggedObject(true, 0, dc)).getDERObject();
				break;
			case OTHERNAME_GUID:
				// e.g. the hex text 0a1b becomes the two octets 0a 1b.
				dc = new DEROctetString(Hex.decode(name));
				temp = new OtherName(new DERObjectIdentifier(OTHER_NAME_GUID_OID), new DERTaggedObject(true, 0, dc)).getDERObject();
				break;
			case REGISTEREDID:
				temp = new DERObjectIdentifier(name).getDERObject();
			}
			// A type with no case above leaves temp null and ends here.
			if (temp == null)
				throw new PKIException("8184", "The data type of the extended domain is not supported in this method");
			return temp;
		} catch (Exception e) {
			throw new PKIException("8185", "Error in GeneralNames encoding", e);
		}
	}

	/*
	 * when the ip address is IPv4 the string will be of the form: <dot-ted-quad>/<dot-ted-quad>
	 * or if it is IPv6 the string will be of the form: <space-ted-hex-quad>/<space-ted-hex-quad>
	 */
	private byte[] ipAddressEncoding(String name) {
		int pIndex;
		byte[] data = null;
		if (IPAddressUtil.isValidIPv6WithNetmask(name) || IPAddressUtil.isValidIPv6(name)) {
			pIndex = name.indexOf('/');
			if (pIndex < 0) {
				data = new byte[16];
				copyInts(parseIPv6(name), data, 0); // treat like host address
			} else {
				data = new byte[32];
				copyInts(parseIPv6(name.substring(0, pIndex)), data, 0);
				String mask = name.substring(pIndex + 1);
				// A full IPv6 netmask contains ':'; otherwise the text after '/' is read as a
				// prefix length.
				if (mask.indexOf(':') > 0) {
					copyInts(parseIPv6(mask), data, 16); // |and netmask
				} else {
					copyInts(parseMask(mask), data, 16); // |or CIDR prefix length
				}
			}
		} else if (IPAddressUtil.isValidIPv4WithNetmask(name) || IPAddressUtil.isValidIPv4(name)) {
			pIndex = name.indexOf('/');
			if (pIndex < 0) {
				data = new byte[4];
				parseIPv4(name, data, 0);
			} else {
				data = new byte[8];
				parseIPv4(name.substring(0, pIndex), data, 0);
				String mask = name.substring(pIndex + 1);
				// A dotted mask is copied byte by byte; otherwise the text is a prefix length in
				// bits.
				if (mask.indexOf('.') > 0) {
					parseIPv4(mask, data, 4);
				} else {
					parseIPv4Mask(mask, data, 4);
				}
			}
		}
		return data;
	}

	/**
	 * Sets the leading bits of a CIDR prefix length.
	 * 
	 * @param mask
	 * @param data
	 * @param i
	 */
	private void parseIPv4Mask(String mask, byte[] data, int i) {
		// Bits are ORed into place, so the four mask bytes must start at zero, which the fresh
		// array ensures. maskVal must be 0 to 32. For example, 20 sets data[i] and data[i+1] to ff
		// and data[i+2] to f0.
		int maskVal = Integer.parseInt(mask);

		for (int pos = 0; pos != maskVal; pos++) {
			data[pos / 8 + i] |= 1 << ((7 - (pos % 8)));
		}
	}

	private void parseIPv4(String name, byte[] data, int i) {
		// Splits on '.' and '/' and writes one byte per token from offset i; 255 is stored as
		// (byte) -1, which has the same bit pattern.
		StringTokenizer tok = new StringTokenizer(name, "./");

		while (tok.hasMoreTokens()) {
			data[i++] = (byte) Integer.parseInt(tok.nextToken());
		}
	}

	private int[] parseMask(String mask) {
		// Fills eight 16-bit words for an IPv6 prefix length, so maskVal must be 0 to 128. For
		// example, 64 sets res[0..3] to 0xffff and leaves res[4..7] zero.
		int[] res = new int[8];
		int maskVal = Integer.parseInt(mask);
		for (int pos = 0; pos != maskVal; pos++) {
			res[pos / 16] |= 1 << (15 - (pos % 16));
		}
		return res;
	}

	/**
	 * Writes each 16-bit value as two big-endian bytes.
	 * 
	 * @param address
	 * @param data
	 * @param pos
	 */
	private void copyInts(int[] address, byte[] data, int pos) {
		// data needs room for 2 * address.length bytes from pos; e.g. 0x2001 becomes 0x20 then
		// 0x01.
		for (int j = 0; j != address.length; j++) {
			data[2 * j + pos] = (byte) (address[j] >> 8);
			data[2 * j + 1 + pos] = (byte) address[j];
		}
	}

	private int[] parseIPv6(String name) {
		// The ':' delimiters are returned as tokens too. After a word's trailing ':' is skipped, a
		// second ':' (the rest of "::") arrives as a lone token.
		StringTokenizer sTok = new StringTokenizer(name, ":", true);
		int index = 0;
		int[] val = new int[8];
		int doubleColon = -1;

		// A leading "::" yields two ':' tokens; dropping the first lets the second mark the gap
		// like any inner "::".
		if (name.charAt(0) == ':' && name.charAt(1) == ':') {
			sTok.nextToken();
		}

		while (sTok.hasMoreTokens()) {
			String e = sTok.nextToken();

			if (e.equals(":")) {
				// Records where the gap starts and reserves one zero word there.
				doubleColon = index;
				val[index++] = 0;
			} else if (e.indexOf('.') < 0) {
				val[index++] = Integer.parseInt(e, 16);

				if (sTok.hasMoreTokens()) {
					sTok.nextToken(); // skip ':'
				}
			} else {
				StringTokenizer eTok = new StringTokenizer(e, ".");

				val[index++] = (Integer.parseInt(eTok.nextToken()) << 8) | Integer.parseInt(eTok.nextToken());
				val[index++] = (Integer.parseInt(eTok.nextToken()) << 8) | Integer.parseInt(eTok.nextToken());
			}
		}

		// expand "::" by shifting the tail to the end and zero-filling the gap
		if (index != val.length) {
			// Trace for fe80::1: parsing gives fe80, 0, 1 with index 3 and doubleColon 1. end = 8
			// - 2 = 6, so the two words from position 1 move to 6 and 7, and positions 1 to 5 are
			// zeroed, giving fe80:0:0:0:0:0:0:1.
			int end = val.length - (index - doubleColon);
			System.arraycopy(val, doubleColon, val, end, index - doubleColon);

			for (; doubleColon != end; doubleColon++) {
				val[doubleColon] = 0;
			}
		}
		return val;
	}
}
