package cn.com.talvevo.mctk.cert.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ICommonExtHandler;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.handler.ISessionHandler;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Certificate operations layered on the key lookup, environment and session contracts it extends.
 */
public interface ICertHandler extends ICommonExtHandler,ILoadEnv,ISessionHandler{
	
    /**
     * 生成P10请求
     *
     * @param keyName         密钥别名
     * @param dn              主题项
     * @param keyStrength     密钥长度
     * @return                P10请求
     * @throws Exception      异常
     */
	P10RequestData genP10Request(String keyName, String dn, int keyStrength) throws Exception;

    /**
     * 删除密钥证书
     *
     * @param keyName      密钥名称
     * @return             是否成功
     * @throws Exception
     */
	boolean delKeyEntry(String keyName) throws Exception;

    /**
     *  删除密钥证书
     * @param keyName   密钥别名
     * @param password  密钥password
     * @return          是否删除成功
     * @throws Exception
     */
	boolean delKeyEntry(String keyName, String password) throws Exception;

	/**
	 * 修改密码
	 *
	 * @param keyName         密钥别名
	 * @param oldPassword     旧password
	 * @param newPassword     新password
	 * @return                是否成功
	 * @throws Exception      异常
	 */
	boolean changePassword(String keyName, String oldPassword, String newPassword) throws Exception;
	
	   /**
     * 
     * @return  pin码剩余错误次数
     */
	int getPinErrNum();
	
	   /**
     * 
     * @return  管理员pin码剩余错误次数
     */
	int getAdminErrNum();

	/**
	 * These lookups take no password. HardHandler reads the encryption entry directly from the
	 * card.
	 */
	@Override
	KeyEntry getPublicEncKeyEntry(String alias) throws PKIException, PNXClientException;

	@Override
	KeyEntry getPublicKeyEntry(String alias) throws PKIException, PNXClientException;

    /**
     * 生成一个Updated P10请求
     *
     * @param keyName        密钥名称
     * @param dn             主题项
     * @param keyEntry       密钥证书
     * @return               P10请求
     * @throws Exception
     */
	P10RequestData genUpdatedP10Request(String keyName, String dn, KeyEntry keyEntry) throws Exception;

    /**
     * 密钥证书入库
     *
     * @param keyEntry       密钥证书
     * @throws Exception
     */
	void saveKeyCert(KeyEntry keyEntry) throws PKIException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

    /**
     * 证书保存
     *
     * @param keyName     密钥名称
     * @param cert        证书
     * @throws Exception
     */
	void saveCert(String keyName, X509Cert cert) throws Exception;

    /**
     * 双证书入库，分单密钥对和双密钥对，分别入库
     *
     * @param keyName        密钥名称
     * @param certSign       签名证书
     * @param certEncrypt    加密证书
     * @param encSessionKey  加密密钥
     * @param algorithm      算法
     * @param encPrivKey     加密私钥
     * @param isKeyExist     密钥对是否存在
     * @param keyPair        密钥对
     * @throws Exception
     */
	void saveDoubleCert(String keyName, X509Cert certSign, X509Cert certEncrypt, String encSessionKey, String algorithm, String encPrivKey, boolean isKeyExist, JKeyPair keyPair) throws Exception;



    /**
     * HardHandler passes subject as the PIN and returns null when no entry has keyAlias.
     */
    KeyEntry getSm2KeyEntry(String keyAlias, String subject) throws PKIException, PNXCertException, PNXClientException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException;

    /**
     * isSignCert true imports both certificates with encKey; false updates the certificates of an
     * existing key.
     */
    void saveSM2DoubleCert(String keyAlias, X509Cert eRCert, X509Cert sMCert, byte[] encKey, String randomKey, String algorithm, boolean isSignCert) throws Exception;

    void saveSM2Cert(String keyAlias, X509Cert eRCert, String randomKey, String algorithm, boolean isSignCert) throws PKIException, PNXCertException, PNXClientException, IOException;

    P10RequestData genSM2P10Request(String keyAlias,String  subject,int genKeyLen) throws PKIException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

	/**
	 * password carries the PIN. HardHandler also saves the request as a .hardpub file, which
	 * getPubCertFileWithP7b later matches.
	 */
	P10RequestData genP10RequestWithSubject(String keyAlias, String subject, int genKeyLen, String password) throws PKIException, PNXClientException, IOException;

	/**
	 * type carries the PIN. Throws PNXCertException when no certificate in certArray matches a
	 * stored request.
	 */
	PubFileVo getPubCertFileWithP7b(X509Cert[] certArray, String type) throws PNXCertException;

	void saveRsaSignleWithP7b(String keyAlias, X509Cert eRCert, String dn) throws PKIException, PNXCertException;
	void saveSm2SignleWithP7b(String keyAlias, String subject, X509Cert eRCert,String algorithm) throws PKIException, PNXCertException;
	/**
	 * keyAlias comes last, unlike the other P7b savers. The response must hold the encrypted
	 * session key, its algorithm and the encrypted private key.
	 */
	void saveRsaDoubleWithP7b(X509Cert eRCert, X509Cert sMCert, CertResponse response,String dn,String keyAlias) throws Exception;
	void saveSm2DoubleWithP7b(String keyAlias,  String subject, X509Cert eRCert, X509Cert sMCert, CertResponse response, String randomKey) throws PKIException, PNXCertException, IOException;

	/**
	 * Sets newPin after the storage checks puk; the result comes from the storage.
	 */
	boolean unblockpincode(String newPin, String puk) throws PKIException;

	X509Certificate getCert();


	void saveKeyCertWithAlias(KeyEntry keyEntry, String alias) throws PKIException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;


	boolean updateSM2Pwd(KeyEntry keyEntry, String subject, String newSubject) throws PKIException, IOException;
}
