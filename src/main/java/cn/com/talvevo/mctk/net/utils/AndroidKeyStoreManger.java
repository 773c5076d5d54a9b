package cn.com.talvevo.mctk.net.utils;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.jce.JitJCEInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;

public class AndroidKeyStoreManger {
	/**
	 * 存放服务端证书的格式类型.
	 */
	public String sType = "BKS";

	public AndroidKeyStoreManger() {
		super();
	}

	/**
	 * 加载证书到keystore https.
	 *
	 * @param password the password
	 * @param certInfoLs 服务器证书列表
	 * @return 存放所填服务器证书的 keystore
	 * @throws PKIException the PKI exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws KeyStoreException the key store exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchProviderException the no such provider exception
	 * @throws CertificateException the certificate exception
	 */
	public KeyStore getTrustCert(String password, List<X509Cert> certInfoLs)
			throws PKIException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException,
			CertificateException {
		KeyStore keyStore = openNewAndroidKeyStore(password);
		int index = 0;
		for (X509Cert x509Cert : certInfoLs) {
			keyStore.setCertificateEntry(x509Cert.getPublicKey().getKeyType()
					+ String.valueOf(System.currentTimeMillis()) + "_" + (index++),
					convert2JavaCert(x509Cert));
		}
		return keyStore;
	}
	/**
	 * 打开证书存储介质,当介质文件不存在时创建keystore.
	 *
	 * @param sfilePath 证书存放路径
	 * @param password 密码
	 * @return the key store
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws KeyStoreException the key store exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws CertificateException the certificate exception
	 */
	public KeyStore openAndroidKeyStore(String sfilePath, String password)
			throws IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {
		KeyStore keyStore = KeyStore.getInstance(sType);
		// 判断文件是否已经存在，不存在的话就创建一个
		File f = new File(sfilePath);
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		if (!f.exists()) {
			f.createNewFile();
			keyStore.load((InputStream) null, (char[]) null);
		} else {
			FileInputStream inputStream = new FileInputStream(sfilePath);
			try {
				keyStore.load(inputStream, password.toCharArray());
			} finally {
				inputStream.close();
			}
		}
		return keyStore;
	}
	/**
	 * 创建新的keystore.
	 *
	 * @param password 密码
	 * @return the key store
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws KeyStoreException the key store exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws CertificateException the certificate exception
	 */
	public KeyStore openNewAndroidKeyStore(String password)
			throws IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {
		KeyStore keyStore = KeyStore.getInstance(sType);
		keyStore.load(null, password.toCharArray());
		return keyStore;
	}
	/**
	 * 转换格式，X509Cert与java证书转换.
	 *
	 * @param x509Cert
	 * @return
	 * @throws PKIException the PKI exception
	 * @throws NoSuchProviderException the no such provider exception
	 * @throws CertificateException the certificate exception
	 */
	private Certificate convert2JavaCert(X509Cert x509Cert)
			throws PKIException, NoSuchProviderException, CertificateException {
		byte[] encode = x509Cert.getEncoded();
		ByteArrayInputStream bIn = new ByteArrayInputStream(encode);
		CertificateFactory fact = null;
		if (JitJCEInterface.isAndroid) {
			 fact = CertificateFactory.getInstance("X.509");
		} else {
			 fact = CertificateFactory.getInstance("X.509", "BC");
		}

		return fact.generateCertificate(bIn);
	}

	/**
	 * 获取证书的别名.
	 *
	 * @param x509Cert
	 * @return
	 * @throws PKIException the PKI exception
	 */
	public String getAlias(X509Cert x509Cert) throws PKIException {
		return getAlias(x509Cert.getPublicKey());
	}

	/**
	 * 获取证书的别名
	 *
	 * @param key
	 * @return
	 * @throws PKIException the PKI exception
	 */
	public String getAlias(JKey key) throws PKIException {

		Session s = openSession("JSOFT_LIB");
		byte[] hashData = s.digest(new Mechanism("SHA1"),
				key.getKey());
		String skid = new String(Base64.encode(hashData));
		return skid;
	}
	/**
	 * 打开指定的Session.
	 *
	 * @param name the name
	 * @return the session
	 * @throws PKIException the PKI exception
	 */
	private Session openSession(String name) throws PKIException {
		JCrypto jcrypto = JCrypto.getInstance();
		jcrypto.initialize(name, null);
		return jcrypto.openSession(name);
	}
}
