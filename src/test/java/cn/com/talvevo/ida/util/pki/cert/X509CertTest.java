/*
 * Checks X509Cert, the project's certificate reader, against certificates issued through
 * TestCerts. The SM2 test builds a CA and a user certificate with key usage, a DNS subject
 * alternative name and basic constraints, loads it from PEM and from DER, checks the accessors,
 * validity and extension re-encoding, then verifies the signature in a JSOFT_LIB session with the
 * CA key and with a wrong key. The RSA test verifies a self-signed certificate and shows that
 * changing one byte of the signature makes verify return false.
 */
package cn.com.talvevo.ida.util.pki.cert;

import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.extension.GeneralNamesExt;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class X509CertTest {

	@Test
	public void parsesAnSm2CertificateAndVerifiesItsSignature() throws Exception {
		KeyPair ca = TestCerts.sm2();
		KeyPair user = TestCerts.sm2();
		Date notBefore = new Date(1700000000000L);
		Date notAfter = new Date(1900000000000L);
		ExtensionsGenerator ext = new ExtensionsGenerator();
		// Key usage is critical so getCritical can be checked true.
		ext.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		ext.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.dNSName, "user.example.test")));
		ext.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
		// The expected string keeps the leading zero and uppercase letters, whereas
		// BigInteger.toString(16) would give 123456789abcdef.
		X509Certificate bc = TestCerts.cert(user, "CN=Test User,O=Test Org,C=CN", ca, "CN=Test CA,C=CN",
				new BigInteger("0123456789ABCDEF", 16), notBefore, notAfter, "SM3withSM2", ext);
		// Base64 of the DER between PEM armor lines; X509Cert must give the same bytes from this
		// and from raw DER.
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.toBase64String(bc.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";

		X509Cert cert = new X509Cert(pem.getBytes());
		assertArrayEquals(bc.getEncoded(), cert.getEncoded());
		assertArrayEquals(bc.getEncoded(), new X509Cert(bc.getEncoded()).getEncoded());
		assertTrue(cert.getSubject(), cert.getSubject().contains("CN=Test User"));
		assertTrue(cert.getIssuer(), cert.getIssuer().contains("CN=Test CA"));
		assertEquals(notBefore, cert.getNotBefore());
		assertEquals(notAfter, cert.getNotAfter());
		assertEquals(new BigInteger("0123456789ABCDEF", 16), cert.getSerialNumber());
		assertEquals("0123456789ABCDEF", cert.getStringSerialNumber());
		assertEquals("SM2_Public", cert.getPublicKey().getKeyType());
		assertArrayEquals(user.getPublic().getEncoded(), cert.getPublicKey().getKey());
		// One date inside the notBefore..notAfter window and one past it.
		assertTrue(cert.checkValidity(new Date(1800000000000L)));
		assertFalse(cert.checkValidity(new Date(1950000000000L)));

		assertTrue(cert.getKeyUsage().getCritical());
		// getExtensionValue returns the value still wrapped in an OCTET STRING, while encode gives
		// the inner DER, hence derOctets.
		assertArrayEquals(bc.getExtensionValue(Extension.keyUsage.getId()), derOctets(cert.getKeyUsage().encode()));
		assertEquals(1, cert.getSubjectAltName().getGeneralNameCount());
		assertEquals(GeneralNamesExt.DNSNAME, cert.getSubjectAltName().getGeneralNameType(0));
		assertEquals("user.example.test", cert.getSubjectAltName().getGeneralName(0));
		assertArrayEquals(bc.getExtensionValue(Extension.basicConstraints.getId()),
				derOctets(cert.getBasicConstraints().encode()));
		assertNull(cert.getCRLDistributionPoints());

		Session session = TestCerts.soft();
		// The CA public key goes from its SubjectPublicKeyInfo bytes to a JKey through the
		// project's Parser.
		cn.com.talvevo.ida.util.pki.cipher.JKey caKey = Parser.SPKI2Key(
				cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo.getInstance(
						Parser.writeBytes2DERObj(ca.getPublic().getEncoded())));
		assertTrue(cert.verify(caKey, session));
		// Verifying with the user's own public key, read from a separate self-signed certificate,
		// must fail because the CA signed this one.
		assertFalse(cert.verify(new X509Cert(TestCerts.selfSigned(user, "CN=Other", "SM3withSM2").getEncoded())
				.getPublicKey(), session));
	}

	@Test
	public void verifiesAnRsaCertificateAndRejectsATamperedOne() throws Exception {
		KeyPair ca = TestCerts.rsa();
		byte[] der = TestCerts.selfSigned(ca, "CN=RSA CA,C=CN", "SHA256withRSA").getEncoded();
		X509Cert cert = new X509Cert(der);
		Session session = TestCerts.soft();
		// The name reported is the project's mechanism name, with the "Encryption" suffix, not the
		// JCA name.
		assertEquals("SHA256withRSAEncryption", cert.getSignatureAlgName());
		assertTrue(cert.verify(cert.getPublicKey(), session));

		// The last 256 bytes of the DER are the 2048-bit signature, so the fifth byte from the end
		// lies inside it: the certificate still parses but no longer verifies.
		der[der.length - 5] ^= 1;
		X509Cert tampered = new X509Cert(der);
		assertFalse(tampered.verify(tampered.getPublicKey(), session));
	}

	/** An extension value as X509Certificate.getExtensionValue gives it: wrapped in an OCTET STRING. */
	private static byte[] derOctets(byte[] value) throws Exception {
		return new org.bouncycastle.asn1.DEROctetString(value).getEncoded();
	}
}
