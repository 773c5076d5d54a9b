/*
 * Reads a CRL made by BouncyCastle whose revoked entries are long enough to need long-form DER
 * lengths. It checks that X509CRLParser and X509CRLStreamParser find the serials, count the
 * entries and verify the signature. The stream parser is used in three ways: with a key for the
 * header, without a key for the entries, and as a single instance that does both in order.
 */
package cn.com.talvevo.ida.util.pki.crl;

import cn.com.talvevo.ida.util.pki.cert.TestCerts;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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

public class X509CRLParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Revoked entries of 128 bytes and more carry a long-form length. */
	@Test
	public void readsAndVerifiesACrlWithLongEntries() throws Exception {
		KeyPair ca = TestCerts.rsa();
		X509Cert caCert = new X509Cert(TestCerts.selfSigned(ca, "CN=Long CA,C=CN", "SHA256withRSA").getEncoded());
		JKey caPub = caCert.getPublicKey();
		Session session = TestCerts.soft();
		Date now = new Date(1700000000000L);
		X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=Long CA,C=CN"), now);
		b.setNextUpdate(new Date(now.getTime() + 86400000L));
		// There are three entries with serials 101 to 103; each carries a critical
		// certificateIssuer extension whose long URI pushes the encoded entry past 127 bytes.
		for (int i = 1; i <= 3; i++) {
			ExtensionsGenerator ext = new ExtensionsGenerator();
			ext.addExtension(Extension.certificateIssuer, true, new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
					"http://issuer.example.test/a-rather-long-path/to/make/the/entry/longer/than/one/hundred/twenty-seven/bytes/" + i)));
			b.addCRLEntry(BigInteger.valueOf(100 + i), now, ext.generate());
		}
		byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(ca.getPrivate())).getEncoded();

		X509CRLParser parser = new X509CRLParser(der, caPub, session);
		assertTrue(parser.isRevoke(BigInteger.valueOf(103)));
		// 104 lies just past the last serial added.
		assertFalse(parser.isRevoke(BigInteger.valueOf(104)));
		assertEquals(3, parser.getRevokedCerts().size());

		File file = tmp.newFile("long.crl");
		Files.write(file.toPath(), der);
		assertTrue(new X509CRLStreamParser(file, caPub, session).parseCRLInfo().verify());
		BigInteger[] serials = new BigInteger[10];
		CRLInputStream in = new X509CRLStreamParser(file).parseRevokeds();
		// read fills the first three of the ten slots and reports 3.
		assertEquals(3, in.read(serials));
		in.close();
		assertTrue(Arrays.asList(serials).contains(BigInteger.valueOf(102)));

		// one parser: its entries read after the info, the info's signature still verifies
		X509CRLStreamParser both = new X509CRLStreamParser(file, caPub, session);
		X509CRLInfo info = both.parseCRLInfo();
		both.parseRevokeds().close();
		assertTrue(info.verify());
	}
}
