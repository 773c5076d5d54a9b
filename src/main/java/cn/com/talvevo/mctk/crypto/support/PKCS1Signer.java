package cn.com.talvevo.mctk.crypto.support;

import android.content.Context;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.crypto.constant.CryptoExceptionCodeDec;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.manager.PKCS1SignerManager;

import java.io.Serializable;

/**
 * 使用证书对文本、图片等数据生成签名值及验证签名值
 *
 */
public class PKCS1Signer extends PNXClientSupport<PKCS1SignerManager> implements
		Serializable {

	/**
	 * Fixed so that serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 2789722242009262725L;

	public PKCS1Signer() {
		super(new PKCS1SignerManager());
	}

	public void setHandler(ICryptoHandler handler) {
		pnxManager.setHandler(handler);
	}

	/**
	 * Binds the manager to a certificate alias and PIN at construction; the no-argument
	 * constructor passes none of these.
	 */
	public PKCS1Signer(Context context, String certAlia, String certPin) {
		super(new PKCS1SignerManager(context, certAlia, certPin));
	}

	/**
	 * 签名值生成
	 * @param source - 待签名数据
	 * @param digest - 摘要算法标识
	 * @return 签名值 byte[]
	 * @throws PNXCryptoException
	 */
	public  byte[]  sign(byte[] source,String digest)
			throws PNXCryptoException {
		// The digest identifier is passed straight through to the manager.
		return pnxManager.sign(source,digest);
	}

	/**
	 * 签名值生成
	 * @param source - 待签名数据
	 * @return 签名值 byte[]
	 * @throws PNXCryptoException
	 */

	public  byte[]  sign(byte[] source) throws PNXCryptoException  {
		// Takes no digest identifier, so the choice of digest rests with the manager.
		return pnxManager.sign(source);
	}

	/**
	 * 签名值验证
	 * @param sourceData  - 待验签数据
	 * @param signData  - 签名值
	 * @param digest - 摘要算法标识
	 * @return 验签结果 true|false
	 * @throws PNXCryptoException
	 */

	public  boolean verify(byte[] sourceData, byte[] signData,String digest)
			throws PNXCryptoException {
		return pnxManager.verify(sourceData, signData, digest);
	}

	/**
	 * 证书用户验证
	 * @param sourceData  - 待验签数据
	 * @param signData  - 签名值
	 * @param der - 用户证书
	 * @return  验签结果  true|false
	 * @throws  PNXCryptoException
	 */
	public  boolean verifyByCert(byte[] sourceData,byte[] signData,byte[] der)
			throws PNXCryptoException {
		return pnxManager.verifyByCert(sourceData, signData, der);
	}

	/**
	 * 公钥值验签
	 * @param sourceData - 待验签数据
	 * @param signData  - 签名值
	 * @param pubkey - 公钥
	 * @return 验签结果
	 * @throws PNXCryptoException
	 */

	public  boolean verifyByPubKey(byte[] sourceData, byte[] signData, byte[] pubkey)
			throws PKIException, PNXCryptoException {
		// Unlike the other verify methods, this one also declares PKIException, so callers must
		// handle both exception types.
		return pnxManager.verifyByPubkey(sourceData, signData, pubkey);
	}

	/**
	 * 获取证书实例
	 *
	 * @return 证书实例对象
	 */
	public CertEntry getCertEntry() {
		return pnxManager.getCertEntry();
	}

	/**
	 * 设置摘要算法
	 * @param digestAlg 摘要算法
	 */
	public void  setDigestAlg(String digestAlg)
	{
		// Writes the manager field directly, with no check here. Later calls on this instance see
		// the new value.
		pnxManager.digestAlg=digestAlg;
	}
	/**
	 * 设置签名证书密码
	 * @param certPwd - 签名证书密码
	 */
	public void  setCertPwd(String certPwd)
	{
		// Writes the password straight into the manager field. It is used by later operations of
		// this instance.
		pnxManager.certPwd=certPwd;
	}

	@SuppressWarnings("static-access")
	@Override
	protected String getErrorInfo(String errorCode) {
		return CryptoExceptionCodeDec.getDec(errorCode);
	}

}
