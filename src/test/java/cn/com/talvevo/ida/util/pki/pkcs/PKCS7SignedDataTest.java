/*
 * Verifies SignedData that BouncyCastle produces, using PKCS7SignedData, for attached and detached
 * content and for RSA and SM2 signers. The helper signs the content directly, without signed
 * attributes, and fixes the signature algorithm identifier written into the SignerInfo. The tests
 * check that the right certificate and content verify, and that changed content or another
 * signer's certificate do not.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.cert.TestCerts;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Test;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PKCS7SignedDataTest {

	/**
	 * A SignedData BouncyCastle makes, signing the content directly (no signed attributes), with the
	 * classic rsaEncryption signature algorithm identifier.
	 */
	private static byte[] bcSign(KeyPair kp, X509Certificate cert, byte[] data, boolean attach) throws Exception {
		// This short form uses SHA256withRSA with the identifier rsaEncryption and NULL
		// parameters.
		return bcSign(kp, cert, data, attach, "SHA256withRSA", new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE));
	}

	private static byte[] bcSign(KeyPair kp, X509Certificate cert, byte[] data, boolean attach, String sigAlg,
			AlgorithmIdentifier encAlg) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// The lambda ignores the algorithm it is asked about and always returns encAlg, so the
		// SignerInfo records the identifier the caller chose. setDirectSignature(true) leaves out
		// signed attributes, so the signature covers the content bytes themselves.
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), alg -> encAlg).setDirectSignature(true)
				.build(new JcaContentSignerBuilder(sigAlg).setProvider("BC").build(kp.getPrivate()), cert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		// When attach is true the content is embedded in the message; when false, only the
		// signature over it is kept.
		return gen.generate(new CMSProcessableByteArray(data), attach).getEncoded();
	}

	@Test
	public void verifiesAttachedAndDetachedSignedData() throws Exception {
		KeyPair kp = TestCerts.rsa();
		X509Certificate bcCert = TestCerts.selfSigned(kp, "CN=Signer,O=Org,C=CN", "SHA256withRSA");
		X509Cert cert = new X509Cert(bcCert.getEncoded());
		byte[] data = "signed content".getBytes();

		PKCS7SignedData attached = new PKCS7SignedData(TestCerts.soft());
		attached.load(bcSign(kp, bcCert, data, true));
		assertTrue(attached.verifyP7SignedData(cert));
		// getContent returns the embedded bytes, given the signer certificate.
		assertArrayEquals(data, attached.getContent(cert));

		PKCS7SignedData detached = new PKCS7SignedData(TestCerts.soft());
		detached.load(bcSign(kp, bcCert, data, false));
		// A detached message carries no content, so the data is passed to verify.
		assertTrue(detached.verifyP7SignedData(data, cert));
		assertFalse(detached.verifyP7SignedData("other content".getBytes(), cert));
		X509Cert other = new X509Cert(TestCerts.selfSigned(TestCerts.rsa(), "CN=Other,C=CN", "SHA256withRSA").getEncoded());
		// The content is the same, but the certificate is for an unrelated key, so verification
		// fails.
		assertFalse(detached.verifyP7SignedData(data, other));
	}

	/** An SM2 signer: SM3 digest algorithm, SM2 (1.2.156.10197.1.301) signature algorithm. */
	@Test
	public void verifiesAnSm2Signer() throws Exception {
		KeyPair kp = TestCerts.sm2();
		X509Certificate bcCert = TestCerts.selfSigned(kp, "CN=SM2 Signer,C=CN", "SM3withSM2");
		byte[] data = "sm2 content".getBytes();
		PKCS7SignedData p7 = new PKCS7SignedData(TestCerts.soft());
		// This identifier has no parameters.
		p7.load(bcSign(kp, bcCert, data, true, "SM3withSM2",
				new AlgorithmIdentifier(new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.156.10197.1.301"))));
		assertTrue(p7.verifyP7SignedData(new X509Cert(bcCert.getEncoded())));
	}
}
