package cn.com.talvevo.mctk.net.ssl;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ssl.checker.SSLServCertDateValidChecker;
import cn.com.talvevo.mctk.net.ssl.checker.SSLTrustChecker;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The HTTPS socket factory of HttpConnect: the server's certificate is accepted when every
 * SSLTrustChecker passes (by default: it is within its validity dates).
 */
public class JitSSLSocketFactory {
	private static final List<SSLTrustChecker> CHECKERS = new ArrayList<SSLTrustChecker>();

	static {
		CHECKERS.add(new SSLServCertDateValidChecker());
	}

	public static void addChecker(SSLTrustChecker checker) {
		CHECKERS.add(checker);
	}

	/** @return the factory, or null when TLS cannot be set up */
	public static SSLSocketFactory getHttpSSLSocketFactory() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new CheckerTrustManager() }, null);
			// the constructor Android's org.apache.http (first on the class path) has
			return new SSLSocketFactory(ctx.getSocketFactory());
		} catch (Exception e) {
			MLog.e("JitSSLSocketFactory", "getHttpSSLSocketFactory", e);
			return null;
		}
	}

	static class CheckerTrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("client certificates are not checked here");
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (chain == null || chain.length == 0) {
				throw new CertificateException("no server certificate");
			}
			X509Cert serverCert;
			try {
				serverCert = new X509Cert(chain[0].getEncoded());
			} catch (Exception e) {
				throw new CertificateException("server certificate unreadable", e);
			}
			for (SSLTrustChecker checker : CHECKERS) {
				checker.check(serverCert);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
