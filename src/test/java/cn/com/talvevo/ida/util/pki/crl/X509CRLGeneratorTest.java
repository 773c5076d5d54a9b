/*
 * Builds certificate revocation lists with X509CRLGenerator and checks that several readers accept
 * the same DER bytes: BouncyCastle's X509CRLHolder, X509CRL, X509CRLParser, and
 * X509CRLStreamParser working from a file. The main test sets the issuer, the update times, the
 * signature algorithm, two revoked serials and an issuer alternative name, then signs with a CA
 * key through a Session. It then asks each reader for the issuer, thisUpdate, revoked serials and
 * a signature check. The other tests cover a CRL checked against an unrelated key, and a CRL with
 * enough entries to make its signed part large.
 */
package cn.com.talvevo.ida.util.pki.crl;

import cn.com.talvevo.ida.util.pki.cert.TestCerts;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.extension.IssuerAlternativeNamesExt;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class X509CRLGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatesACrlThatEachReaderParsesAndVerifies() throws Exception {
		KeyPair ca = TestCerts.rsa();
		X509Cert caCert = new X509Cert(TestCerts.selfSigned(ca, "CN=CRL CA,C=CN", "SHA256withRSA").getEncoded());
		JKey caPub = caCert.getPublicKey();
		Session session = TestCerts.soft();
		Date thisUpdate = new Date(1700000000000L);

		X509CRLGenerator gen = new X509CRLGenerator();
		gen.setIssuer("CN=CRL CA,C=CN");
		gen.setThisUpdate(thisUpdate);
		// nextUpdate is thisUpdate plus 86400000 ms, which is 24 × 60 × 60 × 1000, so one day
		// later.
		gen.setNextUpdate(new Date(1700086400000L));
		gen.setSignatureAlg("SHA256withRSAEncryption");
		// The string serial is read as hex, as the parser check below shows: "0A1B" is 0x0A1B =
		// 2587. This entry carries a key-compromise reason, and the next one has none.
		gen.addRevokeCert("0A1B", thisUpdate, X509CRLGenerator.KEY_COMPROMISE);
		gen.addRevokeCert(BigInteger.valueOf(5), thisUpdate);
		IssuerAlternativeNamesExt ian = new IssuerAlternativeNamesExt();
		ian.addDNSName("ca.example.test");
		gen.addExtension(ian);
		// Signing needs the issuer's private key and a Session; the CA certificate built above
		// only supplies the public key the readers use.
		byte[] der = gen.generateCRL(TestCerts.rsaPrivate(ca), session);

		// BouncyCastle reads the same CRL and finds its signature good.
		X509CRLHolder holder = new X509CRLHolder(der);
		assertTrue(holder.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(ca.getPublic())));
		// There is one entry per addRevokeCert call, so two; serial 6 is used below as a serial
		// that was never added.
		assertEquals(2, holder.getRevokedCertificates().size());

		X509CRL crl = new X509CRL(der);
		assertTrue(crl.getIssuer(), crl.getIssuer().contains("CN=CRL CA"));
		assertEquals(thisUpdate, crl.getThisUpdate());
		// X509CRL accepts both the hex string form and a BigInteger for the same kind of lookup.
		assertTrue(crl.isRevoke("0A1B"));
		assertTrue(crl.isRevoke(BigInteger.valueOf(5)));
		assertFalse(crl.isRevoke(BigInteger.valueOf(6)));
		assertTrue(crl.verify(caPub, session));

		X509CRLParser parser = new X509CRLParser(der, caPub, session);
		assertTrue(parser.isRevoke(new BigInteger("0A1B", 16)));
		assertFalse(parser.isRevoke(BigInteger.valueOf(6)));
		assertEquals(thisUpdate, parser.getThisUpdate());

		File file = tmp.newFile("test.crl");
		Files.write(file.toPath(), der);
		// parseCRLInfo reads the header from the file; verify() uses the key and session given to
		// this constructor.
		X509CRLInfo info = new X509CRLStreamParser(file, caPub, session).parseCRLInfo();
		assertTrue(info.getIssuer(), info.getIssuer().contains("CN=CRL CA"));
		assertTrue(info.verify());
		// This parser gets only the file, with no key or session, and is used just to stream out
		// the revoked serials.
		CRLInputStream in = new X509CRLStreamParser(file).parseRevokeds();
		// The buffer holds up to 10 serials; read returns how many it filled, here 2, and leaves
		// the other 8 slots null, which List.contains tolerates.
		BigInteger[] serials = new BigInteger[10];
		int n = in.read(serials);
		in.close();
		assertEquals(2, n);
		assertTrue(Arrays.asList(serials).contains(BigInteger.valueOf(0x0A1B)));
		assertFalse(Arrays.asList(serials).contains(BigInteger.valueOf(6)));
	}

	@Test
	public void aCrlSignedByAnotherKeyFailsVerification() throws Exception {
		KeyPair ca = TestCerts.rsa();
		Session session = TestCerts.soft();
		X509CRLGenerator gen = new X509CRLGenerator();
		gen.setIssuer("CN=CRL CA,C=CN");
		gen.setThisUpdate(new Date());
		gen.setSignatureAlg("SHA256withRSAEncryption");
		gen.addRevokeCert("01", new Date());
		byte[] der = gen.generateCRL(TestCerts.rsaPrivate(ca), session);

		// A different key pair stands behind this certificate, so its public key does not match
		// the CRL signer and verify must return false.
		JKey otherPub = new X509Cert(TestCerts.selfSigned(TestCerts.rsa(), "CN=Other", "SHA256withRSA").getEncoded())
				.getPublicKey();
		assertFalse(new X509CRL(der).verify(otherPub, session));
	}

	/** A TBS over 1024 bytes, signed by a session opened without settings (getCfgTag() null). */
	@Test
	public void signsALargeCrl() throws Exception {
		KeyPair ca = TestCerts.rsa();
		Session session = TestCerts.soft();
		X509CRLGenerator gen = new X509CRLGenerator();
		gen.setIssuer("CN=CRL CA,C=CN");
		gen.setThisUpdate(new Date());
		gen.setSignatureAlg("SHA256withRSAEncryption");
		// Sixty entries with serials 1001 to 1060, each with a reason code, push the to-be-signed
		// part past 1024 bytes.
		for (int i = 1; i <= 60; i++) {
			gen.addRevokeCert(BigInteger.valueOf(1000 + i), new Date(), X509CRLGenerator.SUPERSEDED);
		}
		byte[] der = gen.generateCRL(TestCerts.rsaPrivate(ca), session);
		X509CRL crl = new X509CRL(der);
		// 1060 is the last serial added, so finding it shows the whole entry list was read back.
		assertTrue(crl.isRevoke(BigInteger.valueOf(1060)));
		assertTrue(new X509CRLHolder(der).isSignatureValid(
				new JcaContentVerifierProviderBuilder().setProvider("BC").build(ca.getPublic())));
	}
}
