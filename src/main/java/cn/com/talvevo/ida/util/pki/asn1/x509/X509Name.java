/*
 * Represents a distinguished name as three parallel vectors: the attribute OID, the value string,
 * and whether the attribute joins the previous one in the same RDN. They are filled either from an
 * encoded sequence or by parsing the string form. toString renders the vectors, while toASN1Object
 * encodes them once and caches the sequence. A name read from its encoding keeps the original
 * sequence. Values that are not plain strings are carried as "#" plus the hex of their DER
 * encoding, which encodeValue turns back into the object. setRules clears the cache of a parsed
 * name so the next encoding uses the new string types.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.util.encoders.Hex;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERBMPString;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERIA5String;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.DERString;
import cn.com.talvevo.ida.util.pki.asn1.DERT61String;
import cn.com.talvevo.ida.util.pki.asn1.DERUTF8String;
import cn.com.talvevo.ida.util.pki.asn1.DERUniversalString;

/**
 * A distinguished name (Name ::= SEQUENCE OF RelativeDistinguishedName).
 * <p>
 * The string form is "CN=a,OU=b,C=CN": attributes in the order of the encoding, separated by
 * ',' ('+' inside a multi-valued RDN); ',', '"', '\', '+', '=', '<', '>' and ';' in values are
 * escaped with '\'. A value given as "#hex" is the DER encoding of the value; a value that no
 * string type can hold prints that way.
 * <p>
 * Built from a string, the values are encoded by the rules (attribute OID to string type name:
 * PrintableString, UTF8String, BMPString, TeletexString / T61String, IA5String) or else by
 * default: C, SERIALNUMBER, DN and TelephoneNumber as PrintableString, E and DC as IA5String,
 * the rest as UTF8String. A name read from its encoding encodes back unchanged.
 */
public class X509Name
    extends ASN1Encodable
{
    public static final DERObjectIdentifier C = new DERObjectIdentifier("2.5.4.6");

    /**
     * Each row holds the symbol that toString prints, its OID, and then any extra lower-case
     * aliases the parser accepts besides the symbol.
     */
    private static final String[][] ATTRIBUTES = {
        // symbol, OID, further look-up names
        { "C", "2.5.4.6" },
        { "O", "2.5.4.10" },
        { "OU", "2.5.4.11" },
        { "T", "2.5.4.12" },
        { "CN", "2.5.4.3" },
        { "SERIALNUMBER", "2.5.4.5", "sn" },
        { "STREET", "2.5.4.9" },
        { "L", "2.5.4.7" },
        { "ST", "2.5.4.8" },
        { "SURNAME", "2.5.4.4" },
        { "GIVENNAME", "2.5.4.42" },
        { "INITIALS", "2.5.4.43" },
        { "GENERATION", "2.5.4.44" },
        { "UniqueIdentifier", "2.5.4.45" },
        { "BusinessCategory", "2.5.4.15" },
        { "PostalCode", "2.5.4.17" },
        { "DN", "2.5.4.46" },
        { "Pseudonym", "2.5.4.65" },
        { "TelephoneNumber", "2.5.4.20" },
        { "Name", "2.5.4.41" },
        { "PostalAddress", "2.5.4.16" },
        { "E", "1.2.840.113549.1.9.1", "emailaddress" },
        { "unstructuredName", "1.2.840.113549.1.9.2" },
        { "unstructuredAddress", "1.2.840.113549.1.9.8" },
        { "DC", "0.9.2342.19200300.100.1.25" },
        { "UID", "0.9.2342.19200300.100.1.1" },
    };

    /**
     * Lower-case attribute name to its OID.
     */
    public static final Hashtable DefaultLookUp = new Hashtable();

    /**
     * OID to printed symbol. OIDs missing from this table print in dotted form.
     */
    private static final Hashtable DefaultSymbols = new Hashtable();

    static
    {
        for (int i = 0; i != ATTRIBUTES.length; i++)
        {
            DERObjectIdentifier oid = new DERObjectIdentifier(ATTRIBUTES[i][1]);
            DefaultSymbols.put(oid, ATTRIBUTES[i][0]);
            // Symbols are stored lower-case and decodeOID lower-cases its input, so "cn", "CN" and
            // "Cn" all match. Aliases are stored as written, and they are already lower case.
            DefaultLookUp.put(ATTRIBUTES[i][0].toLowerCase(), oid);
            for (int j = 2; j < ATTRIBUTES[i].length; j++)
            {
                DefaultLookUp.put(ATTRIBUTES[i][j], oid);
            }
        }
    }

    /**
     * The three vectors are indexed alike. added[i] is true when attribute i is a further value in
     * the same RDN as attribute i-1, and added[0] is always false.
     */
    private Vector ordering = new Vector();
    private Vector values = new Vector();
    private Vector added = new Vector();
    /**
     * OID to string type name, consulted only by encodeValue.
     */
    private Map rules;
    /**
     * Cached encoding. For a name read from its encoding this is the original sequence, and it is
     * never cleared.
     */
    private ASN1Sequence seq;
    private boolean fromEncoding;

    public static X509Name getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public static X509Name getInstance(Object obj)
    {
        if (obj == null || obj instanceof X509Name)
        {
            return (X509Name)obj;
        }
        if (obj instanceof ASN1Sequence)
        {
            return new X509Name((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public X509Name(ASN1Sequence seq)
    {
        this.seq = seq;
        this.fromEncoding = true;
        for (Enumeration e = seq.getObjects(); e.hasMoreElements();)
        {
            // Each element is one RDN set, and every member after the first is marked as added;
            // for example, a two-member set gives false, true.
            ASN1Set set = ASN1Set.getInstance(e.nextElement());
            for (int i = 0; i < set.size(); i++)
            {
                ASN1Sequence s = ASN1Sequence.getInstance(set.getObjectAt(i));
                ordering.addElement(DERObjectIdentifier.getInstance(s.getObjectAt(0)));
                // The value is stored as text. A value that is not a plain string becomes "#hex"
                // here, and is decoded back only if the encoding is rebuilt.
                values.addElement(valueString(s.getObjectAt(1)));
                added.addElement(Boolean.valueOf(i != 0));
            }
        }
    }

    /**
     * Parses the string form; an attribute name that is neither known nor an OID throws
     * IllegalArgumentException.
     */
    public X509Name(String dirName)
    {
        // The string is split twice: first at ',' into RDNs, then at '+' within each RDN. Both
        // splits skip escaped and quoted separators. For example, "CN=a\,b+UID=1,C=CN" gives the
        // RDNs "CN=a\,b+UID=1" and "C=CN".
        Vector rdns = split(dirName, ',');
        for (int r = 0; r != rdns.size(); r++)
        {
            Vector avas = split((String)rdns.elementAt(r), '+');
            for (int a = 0; a != avas.size(); a++)
            {
                String ava = (String)avas.elementAt(a);
                // The first unescaped '=' divides name from value, so an '=' inside the value
                // needs no escape. A part with no '=' throws.
                int eq = indexOfUnescaped(ava, '=');
                if (eq < 0)
                {
                    throw new IllegalArgumentException("badly formated directory string");
                }
                ordering.addElement(decodeOID(ava.substring(0, eq).trim()));
                // The value is trimmed before it is unescaped, so surrounding spaces are dropped.
                // Spaces inside quotes survive, because the quotes are removed only after
                // trimming.
                values.addElement(unescape(ava.substring(eq + 1).trim()));
                added.addElement(Boolean.valueOf(a != 0));
            }
        }
    }

    /**
     * Sets the string type per attribute OID for the encoding of a name built from a string;
     * a name read from its encoding keeps it.
     */
    public void setRules(Map rules)
    {
        this.rules = rules;
        // A name read from its encoding keeps its original sequence, so rules set on it change
        // nothing.
        if (!fromEncoding)
        {
            seq = null;
        }
    }

    public DERObject toASN1Object()
    {
        // The sequence is built lazily and cached until setRules clears it.
        if (seq == null)
        {
            ASN1EncodableVector vec = new ASN1EncodableVector();
            ASN1EncodableVector sVec = new ASN1EncodableVector();
            for (int i = 0; i != ordering.size(); i++)
            {
                DERObjectIdentifier oid = (DERObjectIdentifier)ordering.elementAt(i);
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(oid);
                v.add(encodeValue(oid, (String)values.elementAt(i)));
                // A new RDN starts at each attribute that is not marked as added: the set
                // collected so far is closed and a new one begun. For example, the flags false,
                // true, false give the sets {0,1} and {2}.
                if (i != 0 && !((Boolean)added.elementAt(i)).booleanValue())
                {
                    vec.add(new DERSet(sVec));
                    sVec = new ASN1EncodableVector();
                }
                sVec.add(new DERSequence(v));
            }
            // The last set is closed after the loop. It is empty only when the name has no
            // attributes, in which case an empty sequence is encoded.
            if (sVec.size() != 0)
            {
                vec.add(new DERSet(sVec));
            }
            seq = new DERSequence(vec);
        }
        return seq;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < ordering.size(); i++)
        {
            if (i != 0)
            {
                // '+' joins values of one RDN and ',' separates RDNs, matching the two splits in
                // the string constructor.
                buf.append(((Boolean)added.elementAt(i)).booleanValue() ? '+' : ',');
            }
            DERObjectIdentifier oid = (DERObjectIdentifier)ordering.elementAt(i);
            String sym = (String)DefaultSymbols.get(oid);
            buf.append(sym != null ? sym : oid.getId());
            buf.append('=');
            appendValue(buf, (String)values.elementAt(i));
        }
        return buf.toString();
    }

    private static String valueString(DEREncodable value)
    {
        // A string value that starts with '#' gets a leading backslash so it is not later read as
        // hex. Any other value, including a DERUniversalString, becomes "#" followed by the hex of
        // its DER encoding.
        if (value instanceof DERString && !(value instanceof DERUniversalString))
        {
            String v = ((DERString)value).getString();
            return (v.length() > 0 && v.charAt(0) == '#') ? "\\" + v : v;
        }
        return "#" + Hex.toHexString(value.getDERObject().getDEREncoded());
    }

    private static void appendValue(StringBuffer buf, String value)
    {
        int start = buf.length();
        buf.append(value);
        int end = buf.length();
        // A stored "\#" prefix is already an escape, so those two characters are skipped and the
        // backslash is not doubled. For example, "\#1,2" prints as "\#1\,2".
        if (value.length() >= 2 && value.charAt(0) == '\\' && value.charAt(1) == '#')
        {
            start += 2;
        }
        while (start != end)
        {
            char c = buf.charAt(start);
            if (c == ',' || c == '"' || c == '\\' || c == '+' || c == '=' || c == '<' || c == '>' || c == ';')
            {
                // The backslash goes in front of the character. start moves past both characters
                // and end grows by one, so "a,b" becomes "a\,b".
                buf.insert(start, "\\");
                start += 2;
                ++end;
            }
            else
            {
                start++;
            }
        }
    }

    private DEREncodable encodeValue(DERObjectIdentifier oid, String value)
    {
        // A leading '#' means the hex of a DER encoding, which is decoded back into the object
        // regardless of the rules. Bad hex or a bad encoding becomes IllegalArgumentException.
        if (value.length() != 0 && value.charAt(0) == '#')
        {
            try
            {
                return DERObject.fromByteArray(Hex.decode(value.substring(1)));
            }
            catch (IOException | RuntimeException e)
            {
                throw new IllegalArgumentException("can't recode value for oid " + oid.getId());
            }
        }
        // The escaping backslash of "\#" is dropped, so the literal value starts with '#'.
        if (value.length() >= 2 && value.charAt(0) == '\\' && value.charAt(1) == '#')
        {
            value = value.substring(1);
        }
        String type = rules == null ? null : (String)rules.get(oid);
        if (type != null)
        {
            // Type names match by prefix, ignoring case and an optional "der" prefix. So
            // "DERPrintableString", "printable" and "PrintableString" all give PrintableString. A
            // name that matches none falls through to the defaults.
            String t = type.trim().toLowerCase();
            if (t.startsWith("der"))
            {
                t = t.substring(3);
            }
            if (t.startsWith("printable"))
            {
                return new DERPrintableString(value);
            }
            if (t.startsWith("utf8"))
            {
                return new DERUTF8String(value);
            }
            if (t.startsWith("bmp"))
            {
                return new DERBMPString(value);
            }
            if (t.startsWith("t61") || t.startsWith("teletex"))
            {
                return new DERT61String(value);
            }
            if (t.startsWith("ia5"))
            {
                return new DERIA5String(value);
            }
        }
        // The defaults go by symbol, and OIDs without a symbol get UTF8String.
        String sym = (String)DefaultSymbols.get(oid);
        if ("E".equals(sym) || "DC".equals(sym))
        {
            return new DERIA5String(value);
        }
        if ("C".equals(sym) || "SERIALNUMBER".equals(sym) || "DN".equals(sym) || "TelephoneNumber".equals(sym))
        {
            return new DERPrintableString(value);
        }
        return new DERUTF8String(value);
    }

    private static DERObjectIdentifier decodeOID(String name)
    {
        // A name may be "OID." followed by a dotted OID, or a bare dotted OID starting with a
        // digit. Any other name is looked up case-insensitively.
        if (name.toUpperCase().startsWith("OID."))
        {
            return new DERObjectIdentifier(name.substring(4));
        }
        if (name.length() != 0 && name.charAt(0) >= '0' && name.charAt(0) <= '9')
        {
            return new DERObjectIdentifier(name);
        }
        DERObjectIdentifier oid = (DERObjectIdentifier)DefaultLookUp.get(name.toLowerCase());
        if (oid == null)
        {
            throw new IllegalArgumentException("Unknown object id - " + name + " - passed to distinguished name");
        }
        return oid;
    }

    /**
     * Splits at separators outside quotes that are not escaped; the parts keep their escapes.
     */
    private static Vector split(String s, char sep)
    {
        Vector parts = new Vector();
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // An escape skips the next character, so "\," does not split and "\"" does not toggle
            // quoting.
            if (c == '\\')
            {
                i++;
            }
            else if (c == '"')
            {
                quoted = !quoted;
            }
            else if (c == sep && !quoted)
            {
                parts.addElement(s.substring(from, i));
                from = i + 1;
            }
        }
        // The text after the last separator is kept, except for an empty input. "" gives no parts,
        // while "a," gives "a" and "".
        if (from < s.length() || parts.size() != 0)
        {
            parts.addElement(s.substring(from));
        }
        return parts;
    }

    private static int indexOfUnescaped(String s, char ch)
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\')
            {
                i++;
            }
            else if (c == ch)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops quotes and escapes; an escaped leading '#' stays escaped ("\#") so that it is not
     * read as an encoding.
     */
    private static String unescape(String v)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < v.length(); i++)
        {
            char c = v.charAt(i);
            // A lone trailing backslash has nothing to escape and is kept as is.
            if (c == '\\' && i + 1 < v.length())
            {
                char n = v.charAt(++i);
                // Only a '#' escaped at the very start keeps its backslash, matching the "\#"
                // convention of valueString and encodeValue. For example, "\#x" stays "\#x", while
                // "a\#" becomes "a#".
                if (n == '#' && buf.length() == 0)
                {
                    buf.append('\\');
                }
                buf.append(n);
            }
            else if (c != '"')
            {
                // Unescaped quotes are dropped; escaped quotes were already kept by the branch
                // above.
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
