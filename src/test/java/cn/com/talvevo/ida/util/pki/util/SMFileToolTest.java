/*
 * Writes an SM2 certificate and private key into an SM file with SMFileTool and parses it back.
 * getCert and getPrvKey are static and take no arguments, so they return what the preceding
 * parseSMFile call loaded. A wrong password must raise a PKIException with code 8196.
 */
package cn.com.talvevo.ida.util.pki.util;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.TestCerts;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import org.junit.Test;

import java.security.KeyPair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SMFileToolTest {

	@Test
	public void writesAndReadsAnSm2FileAndRejectsAWrongPassword() throws Exception {
		KeyPair kp = TestCerts.sm2();
		X509Cert cert = new X509Cert(TestCerts.selfSigned(kp, "CN=SM2 File,C=CN", "SM3withSM2").getEncoded());
		JKey key = TestCerts.sm2Private(kp);
		// The password given here is the one the parse call below must use.
		byte[] file = SMFileTool.genSM2FileFromJIT("123456", cert, key);

		SMFileTool.parseSMFile(file, "123456");
		assertArrayEquals(cert.getEncoded(), SMFileTool.getCert().getEncoded());
		assertArrayEquals(key.getKey(), SMFileTool.getPrvKey().getKey());
		try {
			SMFileTool.parseSMFile(file, "654321");
			fail("parsed with a wrong password");
		} catch (PKIException e) {
			assertEquals("8196", e.getErrCode());
		}
	}
}
