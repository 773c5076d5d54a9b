/*
 * Drives KeyStoreManager over key store files in a temporary folder. The first test asks it for a
 * PKCS#10 request and has a BouncyCastle CA issue a certificate for that request. It then binds
 * the certificate back into the store, reads the key entry, and imports a CA certificate from a
 * certificates-only PKCS#7. The second test builds a PKCS#12 in memory, turns it into a store, and
 * compares the stored certificate and private key with the originals.
 */
package cn.com.talvevo.ida.util.pki.keystore;

import cn.com.talvevo.ida.util.pki.cert.TestCerts;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KeyStoreManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void requestsBindsTheIssuedCertificateAndTrustsAP7b() throws Exception {
		KeyPair ca = TestCerts.rsa();
		X509Certificate caCert = TestCerts.selfSigned(ca, "CN=KS CA,C=CN", "SHA256withRSA");
		// newFile creates an empty file; the manager is given its path together with the store
		// password on every call.
		String store = tmp.newFile("user.jks").getPath();
		KeyStoreManager ksm = new KeyStoreManager();

		// The request comes back as Base64 text. The same store later yields an RSA private key
		// entry, so the key pair behind the request is kept there.
		String p10 = ksm.genP10RequestWithSoftLib(store, "storepw", "CN=KS User,C=CN", "RSA", 2048);
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(p10));
		Date now = new Date();
		// Serial 42, valid from one minute before now until one day after; the subject and public
		// key are copied from the request.
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name("CN=KS CA,C=CN"), BigInteger.valueOf(42),
				new Date(now.getTime() - 60000L), new Date(now.getTime() + 86400000L), req.getSubject(),
				req.getSubjectPublicKeyInfo());
		byte[] issued = b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(ca.getPrivate()))
				.getEncoded();
		X509Cert userCert = new X509Cert(issued);
		ksm.setKeyCertWithSoftLib(store, "storepw", userCert);
		KeyEntry entry = ksm.getKeyEntry(store, "storepw");
		// JKS keeps aliases in lower case.
		assertEquals(ksm.getAlias(userCert).toLowerCase(), entry.getAilas());
		assertArrayEquals(issued, entry.getCert().getEncoded());
		assertEquals("RSA_Private", entry.getKey().getKeyType());

		// A SignedData with no signers and zero-length content, used only to carry the CA
		// certificate; generate(..., false) leaves the content out.
		CMSSignedDataGenerator p7b = new CMSSignedDataGenerator();
		p7b.addCertificates(new JcaCertStore(Collections.singletonList(caCert)));
		CMSTypedData empty = new CMSProcessableByteArray(new byte[0]);
		ksm.setTrustCertWithP7B(store, "storepw", p7b.generate(empty, false).getEncoded());
		// Success is judged by the CA's alias appearing, in lower case, in the store's alias list.
		assertTrue(Collections.list(ksm.alias(store, "storepw"))
				.contains(ksm.getAlias(new X509Cert(caCert.getEncoded())).toLowerCase()));
	}

	@Test
	public void importsAPfx() throws Exception {
		KeyPair kp = TestCerts.rsa();
		X509Certificate cert = TestCerts.selfSigned(kp, "CN=PFX User,C=CN", "SHA256withRSA");
		KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
		p12.load(null, null);
		p12.setKeyEntry("k", kp.getPrivate(), "pfxpw".toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p12.store(out, "pfxpw".toCharArray());

		// Unlike newFile, this only builds a path, so no file exists there before
		// genKeyStoreWithPfx runs.
		String store = new java.io.File(tmp.getRoot(), "pfx.jks").getPath();
		KeyStoreManager ksm = new KeyStoreManager();
		// The PFX password opens the PKCS#12, and the result is read back below with the store
		// password.
		ksm.genKeyStoreWithPfx(store, "storepw", out.toByteArray(), "pfxpw".toCharArray());
		KeyEntry entry = ksm.getKeyEntry(store, "storepw");
		assertArrayEquals(cert.getEncoded(), entry.getCert().getEncoded());
		assertTrue(Arrays.equals(kp.getPrivate().getEncoded(), entry.getKey().getKey()));
	}
}
