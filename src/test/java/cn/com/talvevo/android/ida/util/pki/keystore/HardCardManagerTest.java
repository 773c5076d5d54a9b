/*
 * Robolectric tests of HardCardManager against the card backend that PKIConstant selects. setUp
 * registers BouncyCastle, configures the card type and admin password, and verifies the test PIN,
 * so each test starts with the PIN already verified. enrol generates an SM2 key and PKCS#10
 * request on the card, has issue sign a certificate for it with a throwaway CA key, imports the
 * certificate and finds it again in getCerts. The tests cover the certificate listing, a rejected
 * key update, signing on the card with verification in the soft library, and the PIN retry
 * counter.
 */
package cn.com.talvevo.android.ida.util.pki.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The card (JITMODEL safe module behind JExtCardLib) as HardCardManager drives it for the
 * app's soft certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class HardCardManagerTest {
	private static final String PIN = "123456";
	private HardCardManager hcm;

	@Before
	public void setUp() throws Exception {
		// The provider is added only when absent, so repeated setUp runs do not register
		// BouncyCastle again.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		PKIConstant.setAndroidContext(RuntimeEnvironment.getApplication());
		PKIConstant.setJHardType("JITMODEL");
		PKIConstant.setJAdminPassword("admin888");
		hcm = new HardCardManager();
		assertTrue(hcm.verifyPin(PIN)); // the first PIN presented becomes the card's user PIN
	}

	/** a certificate for the P10, issued by a CA key made here */
	static X509Cert issue(String p10b64) throws Exception {
		// The request's own signature is checked first, so a P10 that does not match its public
		// key fails here rather than at import.
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(p10b64));
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(req.getSubjectPublicKeyInfo())));
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
		g.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair ca = g.generateKeyPair();
		Date now = new Date();
		// The serial is the current time in milliseconds. Validity runs from one minute before now
		// (60000 ms) to 365 days ahead (86400000 ms per day), so the certificate is already valid
		// when imported.
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name("CN=Test CA,C=CN"), BigInteger.valueOf(now.getTime()),
				new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L * 365), req.getSubject(), req.getSubjectPublicKeyInfo());
		return new X509Cert(b.build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(ca.getPrivate())).getEncoded());
	}

	private KeyEntry enrol() throws Exception {
		P10RequestData p10 = hcm.genP10Request("CN=Card User,C=CN", "SM2", 256);
		assertTrue(hcm.ImportCert(p10.getCKID(), issue(p10.getP10Request())));
		for (KeyEntry e : hcm.getCerts()) {
			// A listed entry's alias equals the CKID returned with the P10, which is how the new
			// certificate is found.
			if (e.getAilas().equals(p10.getCKID())) {
				return e;
			}
		}
		throw new AssertionError("imported certificate not listed");
	}

	@Test
	public void generatesAKeyPairAndP10AndImportsItsCertificate() throws Exception {
		KeyEntry entry = enrol();
		assertTrue(entry.getCert().getSubject().contains("Card User"));
		assertEquals("SM2_Private_CKID", entry.getKey().getKeyType());
		assertEquals(1, hcm.getCerts().size());
	}

	@Test
	public void anUpdateWithAnAlgorithmItCannotMakeKeepsTheOldKeyAndCertificate() throws Exception {
		KeyEntry entry = enrol();
		// No request comes back for ECDSA, and the following assertions check that the enrolled
		// certificate is still the only one listed, under the same alias.
		assertNull(hcm.genP10Request4Update(entry.getAilas(), "CN=Card User,C=CN", "ECDSA", 256));
		assertEquals(1, hcm.getCerts().size());
		assertEquals(entry.getAilas(), hcm.getCerts().get(0).getAilas());
	}

	@Test
	public void signsPkcs1WithTheCardKeyAndTheSoftLibraryVerifies() throws Exception {
		KeyEntry entry = enrol();
		Session card = JCrypto.getInstance().openSession("JHARD_ANDROID");
		Session soft = JCrypto.getInstance().openSession("JSOFT_LIB");
		Mechanism mech = new Mechanism("SM3withSM2Encryption");
		byte[] data = "pay 100".getBytes();
		byte[] sig = card.sign(mech, entry.getKey(), data);
		assertTrue(soft.verifySign(mech, entry.getCert().getPublicKey(), data, sig));
		// Changing the data to "pay 900" must make the same signature fail, so the first check
		// cannot pass trivially.
		assertFalse(soft.verifySign(mech, entry.getCert().getPublicKey(), "pay 900".getBytes(), sig));
	}

	@Test
	public void aWrongPinCountsDownAndChangePinTakesTheNewOne() throws Exception {
		int full = hcm.getPinErrNum();
		try {
			hcm.verifyPin("000000");
			fail("wrong PIN accepted");
		} catch (PKIException e) {
			// One wrong PIN throws and lowers the remaining-try count by exactly one.
			assertEquals(full - 1, hcm.getPinErrNum());
		}
		assertTrue(hcm.ChangePin(PIN, "654321"));
		// A successful ChangePin restores the full count that the wrong attempt had lowered.
		assertEquals(full, hcm.getPinErrNum());
		assertTrue(hcm.verifyPin("654321"));
		try {
			hcm.verifyPin(PIN);
			fail("old PIN still accepted");
		} catch (PKIException expected) {
			// the old PIN is gone
		}
	}
}
