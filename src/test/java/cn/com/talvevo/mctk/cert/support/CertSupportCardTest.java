/*
 * Drives CertSupport over a card key store built in setUp. A P10 is requested with a PIN, and a
 * freshly generated SM2 CA signs the request's subject and key into a certificate. That
 * certificate is returned as a certificates-only P7B and imported. The tests then read the
 * certificate list and check PIN verification, including the error code for a wrong PIN and an
 * unlock that sets a new user PIN.
 */
package cn.com.talvevo.mctk.cert.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's soft certificate (SoftCertOpr) through CertSupport over the card, just behind the
 * licence check: P10, import of the issued P7B, listing, and the PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class CertSupportCardTest {
	/**
	 * User PIN given to the P10 request and the import, and verified afterwards.
	 */
	private static final String PIN = "135790";
	/**
	 * Stored globally through PKIConstant.setJAdminPassword in setUp; no test passes it anywhere
	 * itself.
	 */
	private static final String ADMIN = "admin2468";
	private CertSupport certSupport;

	@Before
	public void setUp() throws Exception {
		// Registers BouncyCastle under the name "BC" only when absent, since issueP7b asks for
		// that provider by name.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		Context ctx = RuntimeEnvironment.getApplication();
		PNXClientContext pnx = PNXClientContext.getInstance(ctx, "");
		// Points the toolkit's cache directory at the app's private files directory.
		PNXConfigConstant.CACHEDIR = ctx.getFilesDir().getPath();
		PKIConstant.setAndroidContext(ctx);
		// These global settings are written before keyStore.initialize() below; "JITMODEL" is the
		// same type string the licence test passes to initKeyStore.
		PKIConstant.setJHardType("JITMODEL");
		PKIConstant.setJAdminPassword(ADMIN);
		cn.com.talvevo.mctk.common.handler.HardHandler keyStore = new cn.com.talvevo.mctk.common.handler.HardHandler();
		keyStore.setContext(ctx);
		keyStore.initialize();
		// The cast holds only if the storage manager that initialize() set up is a
		// HardCardManager; otherwise setUp fails with ClassCastException.
		HardCardManager hcm = (HardCardManager) keyStore.getStorageManager();

		// The cert-side HardHandler is given the same card manager hcm as the key store, so
		// CertSupport's calls reach that card.
		HardHandler certHandler = new HardHandler(pnx);
		certHandler.setHandlerType(HandlerTypeEnum.HADR);
		certHandler.setBind("");
		certHandler.setContext(ctx);
		certHandler.setStorageManager(hcm);
		certSupport = new CertSupport();
		certSupport.setbind(ctx, "");
		certSupport.setCertHandler(certHandler);
	}

	/** the CA's answer: a P7B (certificates only) with the certificate for the P10, Base64 */
	private static String issueP7b(String p10b64) throws Exception {
		// Each call makes a new CA key on sm2p256v1, so certificates from two calls do not share
		// an issuer key.
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(p10b64));
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
		g.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair ca = g.generateKeyPair();
		Date now = new Date();
		// The serial is the current time in milliseconds. Validity runs from one minute before now
		// to 365 days after: 86400000L × 365 = 31,536,000,000 ms, which exceeds int range and
		// needs the long literal.
		X509CertificateHolder cert = new X509v3CertificateBuilder(new X500Name("CN=Test CA,C=CN"), BigInteger.valueOf(now.getTime()),
				new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L * 365), req.getSubject(), req.getSubjectPublicKeyInfo())
				.build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(ca.getPrivate()));
		// The generator gets certificates but no signers, and CMSAbsentContent supplies no
		// encapsulated data, so the result is a P7B carrying only the certificate.
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addCertificates(new JcaCertStore(Collections.singletonList(new JcaX509CertificateConverter().setProvider("BC").getCertificate(cert))));
		return Base64.toBase64String(gen.generate(new CMSAbsentContent()).getEncoded());
	}

	@Test
	public void requestsAP10AndImportsTheIssuedP7b() throws Exception {
		// Arguments are the subject DN, PIN, key length 2048 and algorithm "SM2"; the returned P10
		// is Base64, the form issueP7b decodes.
		String p10 = certSupport.requestP10WitchCredential("CN=App User,C=CN", PIN, 2048, "SM2");
		assertTrue(certSupport.importCertWithP7b(PIN, "SM2", issueP7b(p10), "", null, null, null));

		List<CertEntry> certs = certSupport.getCertList();
		// Exactly one entry is expected, so nothing else may be listed on the card when the test
		// starts.
		assertEquals(1, certs.size());
		assertTrue(certs.get(0).getSubject().contains("App User"));
		// The expected expire flag "1" is for a certificate valid from a minute ago to a year
		// ahead.
		assertEquals("1", certs.get(0).getExpireFlag());
		assertTrue(certSupport.verifyPwd(certs.get(0).getAilas(), PIN));
	}

	@Test
	public void aWrongPinIsReportedWithTheCardsCodeAndTheAdminPinUnlocks() throws Exception {
		// The same request and import as in the first test prepare a certificate whose alias the
		// PIN checks use.
		String p10 = certSupport.requestP10WitchCredential("CN=App User,C=CN", PIN, 2048, "SM2");
		certSupport.importCertWithP7b(PIN, "SM2", issueP7b(p10), "", null, null, null);
		String alias = certSupport.getCertList().get(0).getAilas();
		try {
			certSupport.verifyPwd(alias, "999999");
			fail("wrong PIN accepted");
		} catch (PNXCertException e) {
			assertTrue(e.getCause() instanceof PNXClientException);
			assertEquals("A000024", ((PNXClientException) e.getCause()).getErrorCode());
		}
		// Only the new user PIN is passed; after the unlock, that PIN verifies for the same alias.
		assertTrue(certSupport.unLockUserPin("112233"));
		assertTrue(certSupport.verifyPwd(alias, "112233"));
	}
}
