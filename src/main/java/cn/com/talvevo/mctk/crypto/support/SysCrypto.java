package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.crypto.constant.CryptoExceptionCodeDec;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.manager.SysCryptoManager;
import cn.com.talvevo.mctk.crypto.util.SysAlgEnum;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Facade over SysCryptoManager. Symmetric operations wrap every Throwable into PNXCryptoException:
 * C0200029 for encryption, C0200030 for decryption. Asymmetric calls and key generation pass
 * through unwrapped.
 */
public class SysCrypto extends PNXClientSupport<SysCryptoManager> implements Serializable{

	public SysCrypto()
	{
		super(new SysCryptoManager());
	}

	public void setHandler(ICryptoHandler handler) {
		pnxManager.setHandler(handler);	
	}
	/**
	 * Computed per instance from the runtime class, so a subclass logs under its own name.
	 */
	private String TAG=getClass().getSimpleName();
	/**
	 * 对称算法加密：根据指定的算法和IV向量，密钥标识对待加密数据进行加密操作
	 * @param keyId - 密钥id
	 * @param plain - 待加密数据
	 * @param alg - 算法标识
	 * @param IV - IV向量
	 * @return 密文
	 * @throws PNXCryptoException
	 */
	public byte[] encrypt(String keyId,byte[] plain,SysAlgEnum alg,byte[] IV) throws PNXCryptoException{
		// Catching Throwable means callers only ever see PNXCryptoException. The original is kept
		// as the cause and its message is copied.
		try {
			return pnxManager.encrypt(keyId, plain, alg, IV);
		} catch (Throwable e) {
			MLog.e(TAG, "encrypt", e);
			throw new PNXCryptoException("C0200029",e.getMessage(),e);
		}
	}  
	
	
	/**
	 * 对称算法加密：根据指定的算法和IV向量，密钥对待加密数据进行加密操作
	 * @param key - 密钥
	 * @param plain - 待加密数据
	 * @param alg - 算法标识
	 * @param IV - IV向量
	 * @return 密文
	 * @throws PNXCryptoException
	 */
	public byte[] encrypt(byte[] key,byte[] plain,SysAlgEnum alg,byte[] IV) throws PNXCryptoException{
		try {
			// Same mapping as the key-id overload, but the raw key bytes are supplied by the
			// caller instead of looked up by id.
			return pnxManager.encrypt(key, plain, alg, IV);
		} catch (Throwable e) {
			MLog.e(TAG, "encrypt", e);
			throw new PNXCryptoException("C0200029",e.getMessage(),e);
		}
	}
	
	/**
	 * 对称算法解密：根据指定的算法和IV向量，密钥标识对待解密数据进行解密操作
	 * @param keyId - 密钥id
	 * @param encrypt - 密文
	 * @param alg - 算法标识
	 * @param IV - IV向量
	 * @return 明文
	 * @throws PNXCryptoException
	 */
	public byte[] decrypt(String keyId,byte[] encrypt,SysAlgEnum alg,byte[] IV) throws PNXCryptoException{
		try {
			return pnxManager.decrypt(keyId, encrypt, alg, IV);
		} catch (Throwable e) {
			MLog.e(TAG, "decrypt", e);
			throw new PNXCryptoException("C0200030",e.getMessage(),e);
		}
	}
	
	
	/**
	 * 对称算法解密：根据指定的算法和IV向量，密钥对待解密数据进行解密操作
	 * @param key - 密钥
	 * @param encrypt - 密文
	 * @param alg - 算法标识
	 * @param IV - IV向量
	 * @return 明文
	 * @throws PNXCryptoException
	 */
	public byte[] decrypt(byte[] key,byte[] encrypt,SysAlgEnum alg,byte[] IV) throws PNXCryptoException{
		try {
			return pnxManager.decrypt(key, encrypt, alg, IV);
		} catch (Throwable e) {
			MLog.e(TAG, "decrypt", e);
			throw new PNXCryptoException("C0200030",e.getMessage(),e);
		}
	}
	/**
	 * 对称算法流式加密： 根据指定的算法和IV向量，密钥对待加密数据进行加密操作
	 * @param input - 待加密的输入流
	 * @param key - 密钥
	 * @param alg - 算法标识
	 * @param IV -  iv向量
	 * @param output - 存放加密后数据的输出流
	 * @return 加密的数据长度
	 * @throws PNXCryptoException
	 */
	public long flowEncrypt(InputStream input,byte[] key,SysAlgEnum alg,byte[] IV,OutputStream output) throws PNXCryptoException {
		try {
			// Returns the processed length. After a failure the output stream may already hold
			// partial ciphertext.
			return pnxManager.flowEncrypt(input,key,alg,IV,output);
		} catch (Throwable e) {
			MLog.e(TAG, "flowEncrypt", e);
			throw new PNXCryptoException("C0200029",e.getMessage(),e);
		}
	}


	/**
	 * 对称算法流式解密：根据指定的算法和IV向量，密钥对待解密数据进行解密操作
	 * @param input - 待解密的输入流
	 * @param key - 密钥
	 * @param alg - 算法标识
	 * @param IV -  iv向量
	 * @param output - 存放解密后数据的输出流
	 * @return 解密的数据长度
	 * @throws PNXCryptoException
	 */
	public long flowDecrypt(InputStream input,byte[] key,SysAlgEnum alg,byte[] IV,OutputStream output) throws PNXCryptoException {
		try {
			// Returns the processed length. After a failure the output stream may already hold
			// partial plaintext.
			return pnxManager.flowDecrypt(input, key, alg, IV, output);
		} catch (Throwable e) {
			MLog.e(TAG, "flowDecrypt", e);
			throw new PNXCryptoException("C0200030",e.getMessage(),e);
		}
	}


	/**
	 * 非对称加密
	 * @param pubkeyData 公钥
	 * @param plainData 待加密的数据
	 * @return 加密后的数据
	 * @throws PNXCryptoException
	 */
	public byte[] asyEncrypt(String pubkeyData,String plainData) throws PNXCryptoException {
		// pubkeyData is Base64 text decoded here, while the SM2 and RSA variants take raw key
		// bytes. Decoding runs outside any try, so decode failures carry no crypto error code.
		return pnxManager.asyEncrypt(Base64.decode(pubkeyData), plainData);
	}
	
	/**
	 * 非对称解密
	 * @param encryptData 待解密的数据
	 * @param decKeyId 私钥id
	 * @param decKeyPin 私钥口令
	 * @return 原文
	 * @throws PNXCryptoException
	 */
	public byte[] asyDecrypt(String encryptData,String decKeyId,String decKeyPin) throws PNXCryptoException {
		// Passes null padding, leaving the padding choice to the manager. The four-argument
		// overload lets callers set it.
		return pnxManager.asyDecrypt(encryptData,decKeyId,decKeyPin,null);
	}
	
	/**
	 * SM2非对称加密
	 * @param pubkeyData 公钥
	 * @param plainData 待加密的数据
	 * @return 加密后的数据
	 * @throws PNXCryptoException
	 */
	public byte[] asySMEncrpt(byte[] pubkeyData,byte[] plainData) throws PNXCryptoException {
		return pnxManager.asySMEncrypt(pubkeyData, plainData);
	}
	
	/**
	 * RSA非对称加密
	 * @param pubkeyData 公钥
	 * @param plainData 待加密的数据
	 * @return 加密后的数据
	 * @throws PNXCryptoException
	 */
	public byte[] asyRSAEncrpt(byte[] pubkeyData,byte[] plainData) throws PNXCryptoException { 
		return pnxManager.asyRSAEncrypt(pubkeyData, plainData);
	}
	/**
	 * 非对称解密
	 * @param encryptData 待解密的数据
	 * @param decKeyId 私钥id
	 * @param decKeyPin 私钥口令
	 * @param rsaPadding padding
	 * @return 原文
	 * @throws PNXCryptoException
	 */
	public byte[] asyDecrypt(String encryptData,String decKeyId,String decKeyPin,String rsaPadding) throws PNXCryptoException {
		return pnxManager.asyDecrypt(encryptData,decKeyId,decKeyPin,rsaPadding);
	}


	/**
	 * 生成对称密钥
	 * @param keysize  密钥长度
	 * @return 对称密钥值
	 * @throws PNXCryptoException
	 */
	public byte[] genSysKey(int keysize) throws PNXCryptoException{
		// keysize is forwarded unchecked; any validation happens in the manager.
		return pnxManager.genSysKey(keysize);
	}
	@SuppressWarnings("static-access")
	@Override
	protected String getErrorInfo(String errorCode) {
		return CryptoExceptionCodeDec.getDec(errorCode);
	}
}
