/*
 * Tests this package's ASN.1 classes against BouncyCastle. sample builds a sequence that mixes an
 * integer, an object identifier, and explicit and implicit tags. Its DER must match the bytes
 * BouncyCastle writes for the same structure, parse back field by field, and re-encode unchanged.
 * Further tests read implicitly tagged set and string values back as the requested type, separate
 * BER indefinite length from DER, and expect truncated input to throw IOException.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.junit.Test;

public class ASN1RoundTripTest {

    /** SEQUENCE { INTEGER, OID, [0] EXPLICIT INTEGER, [1] IMPLICIT SEQUENCE { OCTET STRING, NULL }, [2] IMPLICIT INTEGER } */
    private static DERSequence sample() {
        ASN1EncodableVector inner = new ASN1EncodableVector();
        inner.add(new DEROctetString(new byte[] { 1, 2, 3 }));
        inner.add(DERNull.INSTANCE);
        ASN1EncodableVector v = new ASN1EncodableVector();
        // -129 needs two bytes, FF 7F, because one signed byte reaches only -128, so this checks
        // multi-byte negative encoding.
        v.add(new DERInteger(new BigInteger("-129")));
        v.add(new DERObjectIdentifier("1.2.156.10197.1.301"));
        // The two-argument DERTaggedObject is explicit, matching the true flag on the BouncyCastle
        // side below.
        v.add(new DERTaggedObject(0, new DERInteger(7)));
        v.add(new DERTaggedObject(false, 1, new DERSequence(inner)));
        // 300 takes two content bytes, 01 2C, and the implicit tag [2] replaces the INTEGER tag.
        v.add(new DERTaggedObject(false, 2, new DERInteger(300)));
        return new DERSequence(v);
    }

    @Test
    public void sequenceWithIntegersOidsAndTagsEncodesAsDerAndParsesBack() throws Exception {
        byte[] der = sample().getDEREncoded();
        // the same structure written by BouncyCastle's own classes
        org.bouncycastle.asn1.ASN1EncodableVector bc = new org.bouncycastle.asn1.ASN1EncodableVector();
        bc.add(new org.bouncycastle.asn1.DEROctetString(new byte[] { 1, 2, 3 }));
        bc.add(org.bouncycastle.asn1.DERNull.INSTANCE);
        org.bouncycastle.asn1.ASN1EncodableVector bv = new org.bouncycastle.asn1.ASN1EncodableVector();
        bv.add(new org.bouncycastle.asn1.ASN1Integer(-129));
        bv.add(new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.156.10197.1.301"));
        bv.add(new org.bouncycastle.asn1.DERTaggedObject(true, 0, new org.bouncycastle.asn1.ASN1Integer(7)));
        bv.add(new org.bouncycastle.asn1.DERTaggedObject(false, 1, new org.bouncycastle.asn1.DERSequence(bc)));
        bv.add(new org.bouncycastle.asn1.DERTaggedObject(false, 2, new org.bouncycastle.asn1.ASN1Integer(300)));
        assertArrayEquals(new org.bouncycastle.asn1.DERSequence(bv).getEncoded("DER"), der);

        ASN1InputStream in = new ASN1InputStream(der);
        ASN1Sequence seq = (ASN1Sequence) in.readObject();
        // The input held exactly one object, so a second read returns null at the end.
        assertNull(in.readObject());
        in.close();

        assertEquals(5, seq.size());
        assertEquals(-129, ((DERInteger) seq.getObjectAt(0)).getValue().intValue());
        assertEquals("1.2.156.10197.1.301", ((DERObjectIdentifier) seq.getObjectAt(1)).getId());
        DERTaggedObject t0 = (DERTaggedObject) seq.getObjectAt(2);
        assertEquals(0, t0.getTagNo());
        // true reads tag [0] as explicit and unwraps the inner INTEGER. Tags [1] and [2] are read
        // with false because their content is the value itself.
        assertEquals(7, DERInteger.getInstance(t0, true).getValue().intValue());
        ASN1Sequence inner = ASN1Sequence.getInstance((ASN1TaggedObject) seq.getObjectAt(3), false);
        assertArrayEquals(new byte[] { 1, 2, 3 }, DEROctetString.getInstance(inner.getObjectAt(0)).getOctets());
        assertTrue(inner.getObjectAt(1) instanceof DERNull);
        assertEquals(300, DERInteger.getInstance((ASN1TaggedObject) seq.getObjectAt(4), false).getValue().intValue());

        // what was read encodes back unchanged, through the stream as well
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // Writing the parsed sequence through DEROutputStream reproduces the original bytes, so
        // parsing drops nothing that DER encoding needs.
        new DEROutputStream(bOut).writeObject(seq);
        assertArrayEquals(der, bOut.toByteArray());
    }

    @Test
    public void implicitTagsReadBackAsTheTypeAskedFor() throws Exception {
        // [0] IMPLICIT SET OF with a single element, as the certificates of a PKCS#7;
        // [1] IMPLICIT IA5String, as the rfc822Name of a GeneralName
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERTaggedObject(false, 0, new DERSet(new DERPrintableString("CN"))));
        v.add(new DERTaggedObject(false, 1, new DERIA5String("a@b.cn")));
        ASN1Sequence seq = (ASN1Sequence) DERObject.fromByteArray(new DERSequence(v).getDEREncoded());
        // Implicit tagging dropped the SET tag, so getInstance with false rebuilds the set from
        // the tagged content.
        ASN1Set read = ASN1Set.getInstance((ASN1TaggedObject) seq.getObjectAt(0), false);
        assertEquals(1, read.size());
        assertEquals("CN", ((DERString) read.getObjectAt(0)).getString());
        assertEquals("a@b.cn", DERIA5String.getInstance((ASN1TaggedObject) seq.getObjectAt(1), false).getString());
    }

    @Test
    public void berSequenceKeepsIndefiniteLengthInItsOwnEncodingOnly() throws Exception {
        BERSequence ber = new BERSequence(new DERInteger(1));
        // In the BER form, 0x80 marks an indefinite length and the two trailing zero bytes end it.
        // The DER form gives the definite length 3 for the INTEGER's bytes 02 01 01.
        assertArrayEquals(new byte[] { 0x30, (byte) 0x80, 2, 1, 1, 0, 0 }, ber.getEncoded());
        assertArrayEquals(new byte[] { 0x30, 3, 2, 1, 1 }, ber.getDEREncoded());
    }

    @Test(expected = java.io.IOException.class)
    public void truncatedInputIsAnIOException() throws Exception {
        // The sequence claims 5 content bytes but only 2 follow, and the INTEGER inside claims 1
        // byte that never comes.
        new ASN1InputStream(new byte[] { 0x30, 0x05, 0x02, 0x01 }).readObject();
    }
}
