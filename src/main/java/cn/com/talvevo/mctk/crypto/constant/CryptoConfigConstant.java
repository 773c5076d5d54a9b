package cn.com.talvevo.mctk.crypto.constant;

/**
 * Values the crypto module leaves for its callers: the serial number of the certificate that
 * signed the last PKCS#7 verified.
 */
public class CryptoConfigConstant {
	public static String CERT_SERIALNUM_P7;
}
