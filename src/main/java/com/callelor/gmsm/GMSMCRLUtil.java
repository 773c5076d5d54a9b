package com.callelor.gmsm;

import com.callelor.gmsm.gmhelper.GMBaseUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Collection;

/**
 * CRL 工具类
 */
public class GMSMCRLUtil extends GMBaseUtil {

    /**
     * 读取证书吊销列表
     *
     * @param crlData   字节数组表示X509CRLEntry
     * @return 证书吊销列表对象
     * @see X509CRL
     */
    public static X509CRL getX509CRL(byte[] crlData) throws NoSuchProviderException,
            CRLException, CertificateException {
        return getX509CRL(new ByteArrayInputStream(crlData));
    }

    /**
     * 读取证书吊销列表(单个)
     *
     * @param in input stream containing the CRLs
     * @return 证书吊销列表对象
     * @see X509CRL
     */
    public static X509CRL getX509CRL(InputStream in) throws NoSuchProviderException,
            CRLException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
        return (X509CRL) cf.generateCRL(in);
    }

    /**
     * 读取证书吊销列表（多个）
     *
     * @param crlData   字节数组（可以是多个X509CRLEntry的情况）
     * @return 证书吊销列表对象
     * @see X509CRL
     */
    public static Collection<? extends CRL> getX509CLRs(byte[] crlData) throws NoSuchProviderException,
            CRLException, CertificateException {
        return getX509CLRs(new ByteArrayInputStream(crlData));
    }

    /**
     * 读取证书吊销列表（多个）
     *
     * @param in input stream containing the CRLs
     * @return 证书吊销列表对象
     * @see X509CRL
     */
    public static Collection<? extends CRL> getX509CLRs(InputStream in) throws NoSuchProviderException,
            CRLException, CertificateException {

        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
        return cf.generateCRLs(in);
    }
}
