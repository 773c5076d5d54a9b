/*
 * Rejects a server certificate whose validity period does not cover the current time, which is
 * read anew on every call. A PKIException from the check and a false result are each logged and
 * turned into a CertificateException.
 */
package cn.com.talvevo.mctk.net.ssl.checker;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.mctk.log.config.MLog;

import java.security.cert.CertificateException;
import java.util.Date;

/**
 * 校验服务端证书有效期.
 */
public class SSLServCertDateValidChecker implements SSLTrustChecker {

    @Override
    public void check(X509Cert serverCert) throws CertificateException {
    
    	boolean valid = true;
    	try {
    		valid = serverCert.checkValidity(new Date());
    	} catch (PKIException e) {
    		MLog.e("httpclient", "checkValidity serverCert =" + serverCert.getSubject(),e);
    		throw new CertificateException("checkValidity error",e);
    	}
    	
    	// Reached only when checkValidity returned normally, so this branch covers a certificate
    	// that is expired or not yet valid.
    	if (!valid) {
    		MLog.e("httpclient", "checkValidity error serverCert =" + serverCert.getSubject());
    		throw new CertificateException("serverCert checkValidity error");
    	}
    }

}
