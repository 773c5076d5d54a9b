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
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(),
				sigAlg -> new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)).setDirectSignature(true)
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(kp.getPrivate()), cert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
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
		assertArrayEquals(data, attached.getContent(cert));

		PKCS7SignedData detached = new PKCS7SignedData(TestCerts.soft());
		detached.load(bcSign(kp, bcCert, data, false));
		assertTrue(detached.verifyP7SignedData(data, cert));
		assertFalse(detached.verifyP7SignedData("other content".getBytes(), cert));
		X509Cert other = new X509Cert(TestCerts.selfSigned(TestCerts.rsa(), "CN=Other,C=CN", "SHA256withRSA").getEncoded());
		assertFalse(detached.verifyP7SignedData(data, other));
	}
}
