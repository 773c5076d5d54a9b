/*
 * Represents one X.509 general name as a tag number (the CHOICE index) and the ASN.1 value for
 * that tag. getInstance decodes a tagged object, reading each tag with the value type and tagging
 * mode it needs. A second constructor builds a name from an XML element. toASN1Object re-tags the
 * value, and GeneralNameToString renders a tagged name as text for display. The tag and obj fields
 * must agree, because both the encoder and the string form cast obj according to tag.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Choice;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERIA5String;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERString;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;

/**
 * <pre>
 * GeneralName ::= CHOICE {
 *      otherName                       [0]     OtherName,
 *      rfc822Name                      [1]     IA5String,
 *      dNSName                         [2]     IA5String,
 *      x400Address                     [3]     ORAddress,
 *      directoryName                   [4]     Name,
 *      ediPartyName                    [5]     EDIPartyName,
 *      uniformResourceIdentifier       [6]     IA5String,
 *      iPAddress                       [7]     OCTET STRING,
 *      registeredID                    [8]     OBJECT IDENTIFIER }
 * </pre>
 * The directory name is tagged explicitly (a CHOICE), the others implicitly.
 */
public class GeneralName
    extends ASN1Encodable
    implements ASN1Choice
{
    /**
     * Indexed by tag number, so each name's position in this array is its tag; the XML constructor
     * uses that position to find the tag.
     */
    private static final String[] TYPE_NAMES = {
        "otherName", "rfc822Name", "dNSName", "x400Address", "directoryName", "ediPartyName",
        "uniformResourceIdentifier", "iPAddress", "registeredID" };

    /**
     * Package-access fields; their type must match the tag, because GeneralNameToString casts obj
     * based on tag.
     */
    DEREncodable obj;
    int tag;

    /**
     * Null and existing instances pass through; only tags 0, 1, 2, 4, 5, 6, 7 and 8 are decoded.
     */
    public static GeneralName getInstance(Object obj)
    {
        if (obj == null || obj instanceof GeneralName)
        {
            return (GeneralName)obj;
        }
        if (obj instanceof ASN1TaggedObject)
        {
            ASN1TaggedObject tagObj = (ASN1TaggedObject)obj;
            int tag = tagObj.getTagNo();
            switch (tag)
            {
            case 0:
            case 5:
                // otherName and ediPartyName are both read as sequences from the implicit tag's
                // content.
                return new GeneralName(ASN1Sequence.getInstance(tagObj, false), tag);
            case 1:
            case 2:
            case 6:
                return new GeneralName(DERIA5String.getInstance(tagObj, false), tag);
            case 4:
                // true reads the directory name explicitly, so the X509Name is the object inside
                // the tag.
                return new GeneralName(X509Name.getInstance(tagObj, true), tag);
            case 7:
                return new GeneralName(ASN1OctetString.getInstance(tagObj, false), tag);
            case 8:
                return new GeneralName(DERObjectIdentifier.getInstance(tagObj, false), tag);
            // Tag 3, tags above 8 and untagged objects all reach the exception below.
            default:
                break;
            }
        }
        throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
    }

    public GeneralName(DEREncodable name, int tag)
    {
        this.obj = name;
        this.tag = tag;
    }

    /**
     * From an XML element holding one child element named by the type (rfc822Name, dNSName,
     * directoryName, uniformResourceIdentifier, iPAddress as a dotted IPv4 address,
     * registeredID) whose text is the value.
     */
    public GeneralName(Node node) throws PKIException
    {
        // Uses the first element child whose name is a supported type; text nodes and unsupported
        // element names are skipped.
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            // A missing text content becomes an empty string, and surrounding whitespace is
            // trimmed before the value is parsed.
            String value = child.getTextContent() == null ? "" : child.getTextContent().trim();
            String type = child.getNodeName();
            try
            {
                if (type.equalsIgnoreCase("rfc822Name") || type.equalsIgnoreCase("dNSName")
                    || type.equalsIgnoreCase("uniformResourceIdentifier"))
                {
                    obj = new DERIA5String(value);
                }
                else if (type.equalsIgnoreCase("directoryName"))
                {
                    obj = new X509Name(value);
                }
                else if (type.equalsIgnoreCase("iPAddress"))
                {
                    String[] parts = value.split("\\.");
                    byte[] addr = new byte[parts.length];
                    for (int j = 0; j < parts.length; j++)
                    {
                        addr[j] = (byte)Integer.parseInt(parts[j]);
                    }
                    obj = new DEROctetString(addr);
                }
                else if (type.equalsIgnoreCase("registeredID"))
                {
                    obj = new DERObjectIdentifier(value);
                }
            }
            catch (RuntimeException e)
            {
                throw new PKIException("8185", "Error in GeneralNames encoding", e);
            }
            // obj stays null for an element name that matches no type above, so the loop moves on
            // to the next child.
            if (obj != null)
            {
                // The name is matched against TYPE_NAMES without regard to case, and its index
                // becomes the tag; for example, dNSName gives 2.
                for (int t = 0; t < TYPE_NAMES.length; t++)
                {
                    if (TYPE_NAMES[t].equalsIgnoreCase(type))
                    {
                        tag = t;
                    }
                }
                return;
            }
        }
        // Reached when no child element had a supported type, including when the node has no
        // element children.
        throw new PKIException("8184", "The data type of the extended domain is not supported in this method");
    }

    public int getTagNo()
    {
        return tag;
    }

    public DEREncodable getName()
    {
        return obj;
    }

    /**
     * The name's value as text, as GeneralNamesExt shows it: IA5 names and registered IDs as
     * they are, the directory name in its string form, an IP address dotted (with "/mask" when
     * 8 octets) or in hex, an other name by its string value or its octets in hex.
     */
    public static String GeneralNameToString(DERTaggedObject x)
    {
        // getInstance throws for tags it does not decode, before any formatting is done.
        GeneralName name = getInstance(x);
        StringBuffer buf = new StringBuffer();
        switch (name.tag)
        {
        case 1:
        case 2:
        case 6:
            buf.append(((DERIA5String)name.obj).getString());
            break;
        case 4:
            buf.append(name.obj.toString());
            break;
        case 7:
            byte[] addr = ((ASN1OctetString)name.obj).getOctets();
            if (addr.length == 4 || addr.length == 8)
            {
                for (int i = 0; i < addr.length; i++)
                {
                    buf.append(i == 0 ? "" : (i == 4 ? "/" : ".")).append(addr[i] & 0xff);
                }
            }
            else
            {
                // Any other length, such as 16 octets, is printed as one hex string.
                buf.append(Hex.toHexString(addr));
            }
            break;
        case 8:
            buf.append(((DERObjectIdentifier)name.obj).getId());
            break;
        // For otherName, strings are shown as their text, octet strings as hex of their contents,
        // and any other value as hex of its full DER encoding.
        case 0:
            OtherName other = OtherName.getInstance(name.obj);
            DEREncodable value = other.getValue();
            if (value instanceof DERString)
            {
                buf.append(((DERString)value).getString());
            }
            else if (value instanceof ASN1OctetString)
            {
                buf.append(Hex.toHexString(((ASN1OctetString)value).getOctets()));
            }
            else
            {
                buf.append(Hex.toHexString(value.getDERObject().getDEREncoded()));
            }
            break;
        default:
            // Reached by ediPartyName (tag 5) from getInstance, or by tag 3 from the public
            // constructor; the whole value's DER encoding is shown as hex.
            buf.append(Hex.toHexString(name.obj.getDERObject().getDEREncoded()));
            break;
        }
        return buf.toString();
    }

    public DERObject toASN1Object()
    {
        // Tag 4 is written explicitly and every other tag implicitly, matching how getInstance
        // reads each tag, so encoding and parsing agree.
        return new DERTaggedObject(tag == 4, tag, obj);
    }
}
