/*
 * Sets up a card key store as initKeyStore would after its licence check and creates an SM2 key on
 * the card with a P10. A freshly generated CA issues a certificate for that key, which is imported
 * under the key's CKID. Each test then puts one signing or encryption class over the crypto
 * HardHandler, which shares that card manager: attached and detached PKCS#7, PKCS#7 with two
 * signers, PKCS#1, SM2 encryption, and an envelope. Signing and decryption need the PIN, which
 * setUp verifies on the card and each class is given again.
 */
package cn.com.talvevo.mctk.crypto.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.manager.PKCS7SignerManager;
import cn.com.talvevo.mctk.crypto.handler.HardHandler;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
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
 * Just behind the licence check: the key store initKeyStore("SDKEY", "JITMODEL") would open (the
 * common HardHandler's HardCardManager), with the crypto HardHandler over it, as the app's
 * PKCS7Signer and the toolkit's Enevlope use it.
 */
@RunWith(RobolectricTestRunner.class)
public class CardSignAndEnvelopeTest {
	/**
	 * Verified on the card in setUp and passed again to each signer or decrypt call.
	 */
	private static final String PIN = "246810";
	private Context ctx;
	private HardHandler cryptoHandler;
	/**
	 * Key id returned by genP10Request; the certificate is imported under it, and every sign or
	 * decrypt names it.
	 */
	private String ckid;
	private X509Cert cert;
	private HardCardManager hcm;

	@Before
	public void setUp() throws Exception {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		ctx = RuntimeEnvironment.getApplication();
		PNXClientContext pnx = PNXClientContext.getInstance(ctx, "");
		// what initKeyStore("SDKEY", "JITMODEL") does after the licence check
		cn.com.talvevo.mctk.common.handler.HardHandler keyStore = new cn.com.talvevo.mctk.common.handler.HardHandler();
		keyStore.setContext(ctx);
		PKIConstant.setAndroidContext(ctx);
		PKIConstant.setJHardType("JITMODEL");
		keyStore.initialize();
		hcm = (HardCardManager) keyStore.getStorageManager();
		// The PIN is verified before genP10Request, which creates a key on the card.
		hcm.verifyPin(PIN);
		// Subject DN, algorithm "SM2" and key size 256 for the key the card generates.
		P10RequestData p10 = hcm.genP10Request("CN=Signer,C=CN", "SM2", 256);
		ckid = p10.getCKID();
		cert = issue(p10.getP10Request());
		// The import must succeed, or no certificate backs the key the tests name by ckid.
		assertTrue(hcm.ImportCert(ckid, cert));

		cryptoHandler = new HardHandler(pnx);
		cryptoHandler.setHandlerType(HandlerTypeEnum.HADR);
		cryptoHandler.setContext(ctx);
		cryptoHandler.setBind("");
		cryptoHandler.setStorageManager(hcm);
		// the card's certificate list is cached (SKF); listing it refreshes it, as the app's getCertList does
		cryptoHandler.getKeyEntryList();
	}

	/**
	 * Issues as a CA would: a fresh SM2 CA key, a serial from the current milliseconds and
	 * validity from one minute ago to 365 days ahead. The certificate is returned as an X509Cert
	 * built from its DER encoding.
	 */
	private static X509Cert issue(String p10b64) throws Exception {
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(p10b64));
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
		g.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair ca = g.generateKeyPair();
		Date now = new Date();
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name("CN=Test CA,C=CN"), BigInteger.valueOf(now.getTime()),
				new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L * 365), req.getSubject(), req.getSubjectPublicKeyInfo());
		return new X509Cert(b.build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(ca.getPrivate())).getEncoded());
	}

	@Test
	public void pkcs7SignsWithTheCardAndVerifies() throws Exception {
		PKCS7Signer signer = new PKCS7Signer();
		signer.setbind(ctx, "");
		signer.setHandler(cryptoHandler);
		// ATTACH keeps the content inside the signed message, so verify gets null for the
		// original.
		signer.setSignType("ATTACH");
		signer.setDigestAlg("SM3");
		signer.setCertPwd(PIN);
		byte[] content = "contract 42".getBytes();
		byte[] signed = signer.sign(content, ckid);

		assertTrue(signer.verify(signed, null));
		// After verify, the signer exposes the content taken from the attached message and the
		// signing certificate.
		assertArrayEquals(content, signer.getPlainDta());
		assertEquals(cert.getStringSerialNumber(), signer.getCertEntry().getStringSerialNumber());

		// DETACH leaves the content out, so verify needs it passed in again.
		signer.setSignType("DETACH");
		byte[] detached = signer.sign(content, ckid);
		assertTrue(signer.verify(detached, content));
		// A changed original may either return false or throw PNXCryptoException, and both count
		// as a refusal.
		try {
			assertFalse(signer.verify(detached, "contract 43".getBytes()));
		} catch (PNXCryptoException refused) {
			// a changed original is refused
		}
	}

	@Test
	public void aMessageSignedWithTwoKeysNamesTheLastSignersCertificate() throws Exception {
		// A second key and certificate go onto the same card, and listing the entries again lets
		// the handler see them.
		P10RequestData p10 = hcm.genP10Request("CN=Second Signer,C=CN", "SM2", 256);
		X509Cert second = issue(p10.getP10Request());
		assertTrue(hcm.ImportCert(p10.getCKID(), second));
		cryptoHandler.getKeyEntryList();
		PKCS7SignerManager manager = new PKCS7SignerManager("ATTACH", "SM3");
		manager.setbind(ctx, "");
		manager.setHandler(cryptoHandler);
		manager.certPwd = PIN;
		byte[] content = "contract 44".getBytes();
		byte[] both;
		List<SignerInformation> signers;
		// The loop runs at most 20 rounds: ++tries reaches 20 on the twentieth mismatch and ends
		// it, after which the assertions on the last signer can fail.
		int tries = 0;
		do {
			// signers and certificates are DER sets, ordered by their encodings: the first key's
			// certificate comes first; the signers' order follows the signatures' lengths, so sign
			// again until the second key's signer is the last one
			manager.sign(content, ckid, true, false);
			both = manager.sign(content, p10.getCKID(), false, true);
			signers = new ArrayList<>(new CMSSignedData(both).getSignerInfos().getSigners());
		} while (!signers.get(signers.size() - 1).getSID().getSerialNumber().equals(second.getSerialNumber()) && ++tries < 20);

		// Two signers in the output of the second sign call show it carries the first call's
		// signature as well.
		assertEquals(2, signers.size());
		assertTrue(manager.verify(both, null));
		// After verify, getCertEntry names the certificate of the signer last in order, which the
		// loop arranged to be the second key's.
		assertEquals(second.getStringSerialNumber(), manager.getCertEntry().getStringSerialNumber());
	}

	@Test
	public void pkcs1SignsWithTheCardAndVerifies() throws Exception {
		PKCS1Signer signer = new PKCS1Signer();
		signer.setbind(ctx, "");
		signer.setHandler(cryptoHandler);
		signer.setDigestAlg("SM3");
		signer.setCertPwd(PIN);
		byte[] data = "transfer 100".getBytes();
		byte[] sig = signer.sign(data, ckid);

		assertTrue(signer.verify(data, sig, ckid));
		try {
			// Unlike the PKCS#7 case, a changed original is not answered with false: verify throws
			// PNXCryptoException with C0200016.
			signer.verify("transfer 900".getBytes(), sig, ckid);
			fail("a changed original verified");
		} catch (PNXCryptoException e) {
			assertEquals("C0200016", e.getErrorCode());
		}
	}

	@Test
	public void sm2EncryptedDataDecryptsWithTheCardKey() throws Exception {
		SysCrypto sysCrypto = new SysCrypto();
		sysCrypto.setbind(ctx, "");
		sysCrypto.setHandler(cryptoHandler);
		byte[] raw = "id 110101".getBytes();
		// Encrypts off the card with the certificate's public key; asyDecrypt takes the ciphertext
		// as Base64 and decrypts with the card key named by ckid under the PIN.
		byte[] cipher = sysCrypto.asySMEncrpt(raw, cert.getPublicKey().getKey());

		assertArrayEquals(raw, sysCrypto.asyDecrypt(Base64.toBase64String(cipher), ckid, PIN));
	}

	@Test
	public void anEnvelopeForTheCertificateOpensWithTheCardKey() throws Exception {
		Enevlope envelope = new Enevlope();
		envelope.setbind(ctx, "");
		envelope.setHandler(cryptoHandler);
		byte[] secret = "the session key is 0x1234".getBytes();
		List<byte[]> recipients = new ArrayList<byte[]>();
		// Recipients are given as DER-encoded certificates, and this envelope has one.
		recipients.add(cert.getEncoded());
		byte[] sealed = envelope.encryptByPubkey(secret, recipients, "SM4_CBC");

		assertArrayEquals(secret, envelope.decryptWithPrivKey(sealed, ckid, PIN));
		try {
			// Any exception counts as the card refusing the wrong PIN.
			envelope.decryptWithPrivKey(sealed, ckid, "000000");
			fail("opened with a wrong PIN");
		} catch (Exception expected) {
			// the card refuses the PIN
		}
	}
}
