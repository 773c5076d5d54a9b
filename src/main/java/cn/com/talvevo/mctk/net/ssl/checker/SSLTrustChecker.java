package cn.com.talvevo.mctk.net.ssl.checker;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;

import java.security.cert.CertificateException;

/**
 * One check the client runs on the server's certificate during the TLS handshake.
 */
public interface SSLTrustChecker {
	void check(X509Cert serverCert) throws CertificateException;
}
