/*
 * Keeps the decoded PFX bytes from load; decrypt then opens them through a BouncyCastle PKCS12
 * KeyStore and stores the first private key with its chain. getPrivateKey, getCerts and
 * getCertificate only read what decrypt stored, and they throw while it is absent. A new load
 * clears both results, so the call order is load, decrypt, then the getters. The JKey form of the
 * key is chosen from the key's algorithm name and, for EC keys, from the curve OID in the PKCS#8
 * parameters.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * A PKCS#12 (PFX) file: load it, decrypt it with its password, then read its private key (as a
 * JKey: "RSA_Private" and "ECDSA_Private" PKCS#8, or the toolkit's "SM2_Private" form for a key on
 * the SM2 curve) and its certificates, the key's own certificate first.
 */
public class PKCS12 {

	/**
	 * DER bytes after PEM and Base64 decoding. Set only by load and read by decrypt; null means
	 * nothing has been loaded.
	 */
	private byte[] pfxData = null;

	private JKey privateKey = null;

	private X509Cert[] certs = null;

	/**
	 * PEM armour is unwrapped first and Base64 text decoded second, so DER, Base64 and PEM input
	 * all end up as DER.
	 */
	public void load(byte[] pfx) throws PKIException {
		if (pfx == null) {
			throw new PKIException("8191", "PFX data is empty");
		}
		byte[] data = Parser.decodePem(pfx);
		if (Parser.isBase64Encode(data)) {
			data = Base64.decode(data);
		}
		this.pfxData = data;
		// Clears the results of an earlier decrypt so they cannot be read against the newly loaded
		// data.
		this.privateKey = null;
		this.certs = null;
	}

	public void load(InputStream in) throws PKIException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Collects the whole stream before parsing, because KeyStore.load needs the complete
			// PFX.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			// The stream is closed here after it has been read to its end, so the caller must not
			// reuse it.
			in.close();
			load(out.toByteArray());
		} catch (IOException e) {
			throw new PKIException("8191", "read PFX failed", e);
		}
	}

	public void load(String fileName) throws PKIException {
		try {
			load(new FileInputStream(fileName));
		} catch (IOException e) {
			throw new PKIException("8191", "read PFX failed", e);
		}
	}

	/**
	 * Opens the loaded PFX with its password (a wrong one throws) and reads the first key entry.
	 */
	public void decrypt(char[] password) throws PKIException {
		if (pfxData == null) {
			throw new PKIException("8191", "PFX not loaded");
		}
		try {
			// KeyStore.getInstance by provider name fails unless "BC" is registered. Registering
			// it here changes the JVM-wide provider list.
			if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
			KeyStore ks = KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
			ks.load(new ByteArrayInputStream(pfxData), password);
			// Only the first alias that is a key entry holding a PrivateKey is used, in the order
			// the key store enumerates aliases; certificate-only entries are skipped.
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
				String alias = e.nextElement();
				if (!ks.isKeyEntry(alias)) {
					continue;
				}
				Key key = ks.getKey(alias, password);
				if (!(key instanceof PrivateKey)) {
					continue;
				}
				privateKey = toJKey((PrivateKey) key);
				Certificate[] chain = ks.getCertificateChain(alias);
				// Some PFX files store a key certificate without a chain; this wraps that single
				// certificate as a one-element chain.
				if (chain == null && ks.getCertificate(alias) != null) {
					chain = new Certificate[] { ks.getCertificate(alias) };
				}
				// With neither a chain nor a certificate, certs is not set here, and getCerts then
				// throws 8194.
				if (chain != null) {
					certs = new X509Cert[chain.length];
					for (int i = 0; i < chain.length; i++) {
						certs[i] = new X509Cert(chain[i].getEncoded());
					}
				}
				return;
			}
			throw new PKIException("8192", "PFX holds no private key");
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			// A wrong password surfaces from KeyStore.load or getKey as an exception and ends here
			// as 8192, as do provider and encoding failures.
			throw new PKIException("8192", "PFX decryption failed, may be a wrong password", e);
		}
	}

	public JKey getPrivateKey() throws PKIException {
		if (privateKey == null) {
			throw new PKIException("8193", "PFX not decrypted");
		}
		return privateKey;
	}

	public X509Cert[] getCerts() throws PKIException {
		if (certs == null) {
			throw new PKIException("8194", "PFX holds no certificate");
		}
		return certs;
	}

	/**
	 * The certificate of the private key.
	 */
	public X509Cert getCertificate() throws PKIException {
		return getCerts()[0];
	}

	private static JKey toJKey(PrivateKey key) throws Exception {
		byte[] pkcs8 = key.getEncoded();
		// A name match: any algorithm name containing "RSA" keeps its PKCS#8 encoding unchanged.
		if (key.getAlgorithm().indexOf("RSA") >= 0) {
			return new JKey("RSA_Private", pkcs8);
		}
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(pkcs8);
		X962Parameters params = X962Parameters.getInstance(info.getPrivateKeyAlgorithm().getParameters());
		// Only a named curve equal to sm2p256v1 takes the SM2 path; explicit curve parameters or
		// other named curves fall through to ECDSA_Private.
		if (params.isNamedCurve() && GMObjectIdentifiers.sm2p256v1.equals(params.getParameters())) {
			// The private scalar is left-padded to exactly 32 bytes. For example, a scalar with
			// only 31 significant bytes gets one leading zero byte, the fixed length an SM2 key on
			// a 256-bit curve uses.
			byte[] d = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32,
					((java.security.interfaces.ECPrivateKey) key).getS());
			return Util.getPrvKey(d);
		}
		return new JKey("ECDSA_Private", pkcs8);
	}
}
