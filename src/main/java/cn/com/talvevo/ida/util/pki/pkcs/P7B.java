package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A certificate chain in PKCS#7 form (.p7b): a SignedData that carries only certificates.
 */
public class P7B {

	/**
	 * The certificates of a P7B given as DER, Base64 or PEM.
	 */
	public X509Cert[] parseP7b(byte[] p7b) throws PKIException {
		PKCS7 p7 = new PKCS7();
		if (p7.load(p7b) != PKCS7.SIGNED_DATA) {
			throw new PKIException("8211", "Load P7 object error, not a P7B");
		}
		X509Cert[] certs = p7.GetP7Cnt().GetCerts();
		return certs == null ? new X509Cert[0] : certs;
	}

	/**
	 * The certificates of a P7B file, or of a P7B given as Base64 or PEM text.
	 */
	public X509Cert[] parseP7b(String p7b) throws PKIException {
		if (p7b == null) {
			throw new PKIException("8211", "Load P7 object error, no data");
		}
		File file = new File(p7b);
		if (p7b.length() < 4096 && file.isFile()) {
			try {
				return parseP7b(Files.readAllBytes(file.toPath()));
			} catch (IOException e) {
				throw new PKIException("8211", "Load P7 object error, read " + p7b + " failed", e);
			}
		}
		return parseP7b(p7b.getBytes());
	}
}
