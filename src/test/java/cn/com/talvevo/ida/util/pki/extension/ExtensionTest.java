/*
 * Builds a self-signed certificate that carries two JIT_ extensions and two extensions under
 * arbitrary OIDs, then reads them back through X509Cert's typed getters and getSelfDefExtension.
 * The test checks that each getter returns the extension's value bytes and its criticality, or
 * null when the OID is absent. A second test encodes a GUID other name through GeneralNamesExt and
 * inspects the result with BouncyCastle.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;
import cn.com.talvevo.ida.util.pki.cert.TestCerts;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The Chinese CA and self-defined extensions X509Cert reads. */
public class ExtensionTest {

	@Test
	public void readsChineseAndSelfDefinedExtensions() throws Exception {
		KeyPair kp = TestCerts.rsa();
		ExtensionsGenerator ext = new ExtensionsGenerator();
		// The value is a DER PrintableString, so encode() on the read-back extension is expected
		// to give exactly those DER bytes.
		ext.addExtension(new ASN1ObjectIdentifier(X509Extensions.JIT_InsuranceNumber.getId()), false,
				new DERPrintableString("INS-0001"));
		// An identification code stored as the bare ID number text, not DER.
		ext.addExtension(new ASN1ObjectIdentifier(X509Extensions.JIT_IdentifyCode.getId()), false,
				"11010519491231002X".getBytes());
		ext.addExtension(new ASN1ObjectIdentifier("1.2.3.4.5"), false, new DERUTF8String("custom value"));
		// A critical extension whose value is three raw bytes, used as they are.
		ext.addExtension(new ASN1ObjectIdentifier("1.2.3.4.6"), true, new byte[] { (byte) 0x85, 1, 7 });
		X509Cert cert = new X509Cert(TestCerts.cert(kp, "CN=Ext User,C=CN", kp, "CN=Ext User,C=CN", BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), "SHA256withRSA", ext).getEncoded());

		InsuranceNumberExt insurance = cert.getInsuranceNumber();
		assertEquals(X509Extensions.JIT_InsuranceNumber.getId(), insurance.getOID());
		assertArrayEquals(new DERPrintableString("INS-0001").getEncoded(), insurance.encode());
		// No taxation number extension was added, so the getter gives null.
		assertNull(cert.getTaxationNumber());

		IdentifyCodeExt identify = cert.getIdentifyCode();
		assertNotNull(identify);
		// The identification code extension was added as non-critical.
		assertFalse(identify.getCritical());

		assertArrayEquals(new DERUTF8String("custom value").getEncoded(), cert.getSelfDefExtension("1.2.3.4.5").encode());
		SelfDefExtension raw = cert.getSelfDefExtension("1.2.3.4.6");
		assertArrayEquals(new byte[] { (byte) 0x85, 1, 7 }, raw.encode());
		assertEquals(true, raw.getCritical());
		// 1.2.3.4.7 was never added; an OID that is not present yields null, not an exception.
		assertNull(cert.getSelfDefExtension("1.2.3.4.7"));
	}

	@Test
	public void aGuidOtherNameCarriesTheGuidOid() throws Exception {
		GeneralNamesExt names = new GeneralNamesExt();
		names.addOtherName_GUID("00112233445566778899aabbccddeeff");
		// encode() yields a DER GeneralNames, and its first and only name is taken.
		org.bouncycastle.asn1.x509.GeneralName name = org.bouncycastle.asn1.x509.GeneralNames.getInstance(names.encode()).getNames()[0];
		assertEquals(org.bouncycastle.asn1.x509.GeneralName.otherName, name.getTagNo());
		// An otherName is a sequence whose first element is the type OID, here the one this helper
		// writes for a GUID.
		assertEquals("1.3.6.1.4.1.311.25.1", ASN1Sequence.getInstance(name.getName()).getObjectAt(0).toString());
	}
}
