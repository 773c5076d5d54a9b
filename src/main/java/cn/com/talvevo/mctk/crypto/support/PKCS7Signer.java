package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.crypto.constant.CryptoExceptionCodeDec;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.manager.PKCS7SignerManager;

import java.io.Serializable;

/**
 * PKCS#7 signing and verifying (ATTACH / DETACH) with a certificate of the key store.
 */
public class PKCS7Signer extends PNXClientSupport<PKCS7SignerManager> implements Serializable {
	private static final long serialVersionUID = 1L;
	/** the container (alias) sign(byte[]) uses; null signs with the first key */
	private String container;

	public PKCS7Signer() {
		super(new PKCS7SignerManager());
	}

	/**
	 * @param strContainer the alias to sign with
	 * @param pin its password or PIN
	 */
	public PKCS7Signer(String strContainer, String pin) {
		super(new PKCS7SignerManager());
		this.container = strContainer;
		pnxManager.certPwd = pin;
	}

	public void setHandler(ICryptoHandler handler) {
		pnxManager.setHandler(handler);
	}

	/** "ATTACH" (the original inside the signature) or "DETACH" */
	public void setSignType(String signType) {
		pnxManager.signType = signType;
	}

	/** "SHA1", "SHA256", "MD5" or "SM3" */
	public void setDigestAlg(String digestAlg) {
		pnxManager.digestAlg = digestAlg;
	}

	public void setCertPwd(String certPwd) {
		pnxManager.certPwd = certPwd;
	}

	public byte[] sign(byte[] plainData) throws PNXCryptoException {
		return container == null ? pnxManager.sign(plainData) : pnxManager.sign(plainData, container);
	}

	public byte[] sign(byte[] plainData, String alias) throws PNXCryptoException {
		return pnxManager.sign(plainData, alias);
	}

	/**
	 * @param plainData the original of a DETACH signature; null for ATTACH
	 */
	public boolean verify(byte[] signedData, byte[] plainData) throws PNXCryptoException {
		return pnxManager.verify(signedData, plainData);
	}

	/** the signer's certificate found by the last verify */
	public CertEntry getCertEntry() {
		return pnxManager.getCertEntry();
	}

	/** the original carried by the last verified ATTACH signature */
	public byte[] getPlainDta() {
		return pnxManager.getPlainDta();
	}

	@Override
	protected String getErrorInfo(String errorCode) {
		return CryptoExceptionCodeDec.getDec(errorCode);
	}
}
