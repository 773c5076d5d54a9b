/*
 * Checks that X509Name parses a DN string, encodes it in order, picks a string type per attribute
 * and prints it back the same way, with BouncyCastle's X500Name as a second reader. valueAt walks
 * the encoded SEQUENCE OF SET OF SEQUENCE {type, value} to fetch the value of one RDN, so a test
 * can see which string class was chosen.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERBMPString;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.DERUTF8String;

public class X509NameTest {

    /**
     * rdn is a zero-based index in encoding order; only the first attribute of a multi-valued RDN
     * is read.
     */
    private static DERObject valueAt(X509Name name, int rdn) {
        ASN1Set set = (ASN1Set) ((ASN1Sequence) name.getDERObject()).getObjectAt(rdn);
        return ((ASN1Sequence) set.getObjectAt(0)).getObjectAt(1).getDERObject();
    }

    @Test
    public void stringFormEncodesInOrderAndReadsBack() throws Exception {
        // The unicode escapes put non-ASCII characters in CN, which must survive encoding and
        // printing.
        String dn = "CN=\u5f20\u4e09-110101199001011234,OU=Personal,O=ExampleCA,ST=JiangXi,C=CN";
        X509Name name = new X509Name(dn);
        byte[] der = name.getDEREncoded();

        // BouncyCastle reads the same name, in the same order
        assertEquals(dn, X500Name.getInstance(der).toString());
        // C is a PrintableString, the rest UTF8String
        assertTrue(valueAt(name, 0) instanceof DERUTF8String);
        // Index 4 is C, the last of the five RDNs, because encoding keeps the string's order.
        assertTrue(valueAt(name, 4) instanceof DERPrintableString);

        X509Name read = X509Name.getInstance(DERObject.fromByteArray(der));
        assertEquals(dn, read.toString());
    }

    @Test
    public void specialCharactersAreEscapedAndMultiValuedRdnsKept() throws Exception {
        // The escaped comma stays inside CN, + joins E into the same RDN, and the quoted O value
        // reads as A=B; so there are two RDNs, and toString prints the quotes as a backslash
        // escape instead.
        X509Name name = new X509Name("CN=Smith\\, John+E=js@example.com,O=\"A=B\"");
        X509Name read = X509Name.getInstance(DERObject.fromByteArray(name.getDEREncoded()));
        assertEquals("CN=Smith\\, John+E=js@example.com,O=A\\=B", read.toString());
        assertEquals(2, ((ASN1Sequence) read.getDERObject()).size());
    }

    @Test
    public void rulesChooseTheStringTypeAndUnknownNamesAreRefused() {
        X509Name name = new X509Name("CN=abc,C=CN");
        Map rules = new HashMap();
        // DefaultLookUp maps a lowercase attribute name to its OID; mapping that OID to
        // "BMPString" makes setRules encode CN as DERBMPString.
        rules.put(X509Name.DefaultLookUp.get("cn"), "BMPString");
        name.setRules(rules);
        assertTrue(valueAt(name, 0) instanceof DERBMPString);
        try {
            // An attribute name absent from the lookup makes the constructor throw
            // IllegalArgumentException.
            new X509Name("XYZ=abc");
            throw new AssertionError("unknown attribute accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
