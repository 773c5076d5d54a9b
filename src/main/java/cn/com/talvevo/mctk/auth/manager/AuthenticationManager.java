/*
 * Produces PKCS#7 signatures over an original text, using the key and certificate that the
 * configured authentication handler looks up. The signing mechanism is chosen per call: the RSA
 * setting by default, or the SM2 setting with the SM P7 format when the key's certificate is SM2.
 * setHandler must run before any signing, because getP7SignData reads authHandler directly.
 * Failures are turned into PNXAuthClientException with codes that depend on the failure type. Only
 * a handler-raised exception stores its code in the inherited error state, which getErrorDesc
 * turns into text.
 */
package cn.com.talvevo.mctk.auth.manager;

import android.text.TextUtils;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.mctk.auth.constant.MessageCodeDesc;
import cn.com.talvevo.mctk.auth.constant.PNXClientSignMechanism;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.handler.HardCardHandler;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.IOException;

/**
 * 认证基础Manager
 */
public class AuthenticationManager extends BaseManager {
	private String TAG = getClass().getSimpleName();
	/**
	 * Supplies the key entry and session for signing. It is also checked by isHardCard to pick the
	 * fallback error code.
	 */
	IAuthHandler authHandler;
	//默认签名类型
	protected PNXClientSignMechanism rsaSignType = PNXClientSignMechanism.SHA256_RSA;
	protected PNXClientSignMechanism sm2SignType = PNXClientSignMechanism.SM3_SM2;

	/**
	 * 设置认证处理器
	 * 
	 * @param authHandler
	 */
	public void setHandler(IAuthHandler authHandler) {
		// Pushes this manager's inherited bind and context into the handler, so the handler shares
		// the manager's settings.
		this.authHandler = authHandler;
		this.authHandler.setBind(bind);
		this.authHandler.setContext(context);
	}
	
	/**
	 * 设置签名类型
	 * @param rsaSignType RSA类型签名
	 * @param sm2SignType SM2类型签名
	 */
	public void setSignMechanism(PNXClientSignMechanism rsaSignType, PNXClientSignMechanism sm2SignType) {
		// Each argument is accepted only when its encryption family matches its slot. For example,
		// passing an SM2 mechanism as rsaSignType leaves SHA256_RSA in place, and a null keeps the
		// previous value.
		if(rsaSignType != null && "RSA".equals(rsaSignType.getEncrptyMechanism())){
			this.rsaSignType = rsaSignType;
		}
		if(sm2SignType != null && "SM2".equals(sm2SignType.getEncrptyMechanism())){
			this.sm2SignType = sm2SignType;
		}
	}

	
	/**
	 * 产生签名
	 * @param keySn 私钥标识
	 * @param cert 证书
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected byte[] getCertSignData(String keySn, String cert)
			throws PNXAuthClientException {
		return getCertSignData(keySn, cert, null);
	}

	
	/**
	 * 产生签名
	 * @param keySn 私钥标识
	 * @param cert 证书
	 * @param signOriginal 原文
	 * @return
	 * @throws PNXAuthClientException
	 */
	protected byte[] getCertSignData(String keySn, String cert,
			String signOriginal) throws PNXAuthClientException {
		// A null or empty original is replaced by a generated one, so the signature always covers
		// some text.
		if (TextUtils.isEmpty(signOriginal)) {
			signOriginal = CommonUtil.genOriginal();
		}
		return getP7SignData(keySn, signOriginal, cert);
	}
	/** 产生标准密码机签名
	 * @param keySn
	 * @param signOriginal
	 * @param cert
	 * @return
	 * @throws PNXAuthClientException
	 */			
	protected byte[] getP7SignData(String keySn, String signOriginal,
			String cert) throws PNXAuthClientException {
		this.reset();
		// Starts from the RSA mechanism and switches to the SM2 one only after the key entry's
		// certificate is recognised as SM2.
		String mechName = rsaSignType.getSignMechanism();
		boolean isSMP7 = false;
		try {
			KeyEntry keyEntry = authHandler.queryKeyEntry(keySn, cert);
			if (CommonUtil.isSM2Cert(keyEntry.getCert())) {//是SM2
				mechName = sm2SignType.getSignMechanism();
				isSMP7 = true;
			}
			Session session = authHandler.getSession();
			Mechanism signMech = new Mechanism(mechName);
			PKCS7 p7 = new PKCS7(session);
			p7.setIsSMP7(isSMP7);
			P7Param p7Param = new P7Param();
			p7Param.SetSignParam(keyEntry.getKey(), signMech,
					new X509Cert[] { keyEntry.getCert() }, null, null, null);
			// The original is converted with the platform default charset, so the verifier must
			// use the same bytes.
			return p7.genP7_Sign(signOriginal.getBytes(),
					new P7Param[] { p7Param }, true);
		} catch (PNXAuthClientException e) {
			// Only this branch records the handler's own error code in the manager before
			// rethrowing it unchanged.
			MLog.e("getP7SignData","PNXAuthClientException", e);
			this.setErrorCode(e.getErrorCode());
			throw e;
		} catch (IOException e) {
			MLog.e(TAG, "CertSign IOException", e);
			throw new PNXAuthClientException("C0200001", e);
		} catch (PKIException e) {
			MLog.e(TAG, "CertSign PKIException", e);
			e.printStackTrace();
			throw new PNXAuthClientException("C0200002", e);
		} catch (Exception e) {
			MLog.e(TAG, "CertSign Exception", e);
			// For an unexpected failure, the code depends on whether the handler is the
			// hardware-card kind.
			String validCode = isHardCard() ? "C0200701" : "C0200202";
			throw new PNXAuthClientException(validCode, e);
		}

	}
	/**
	 * 是否是硬件卡处理器
	 * @return
	 */
	protected boolean isHardCard(){
		if(authHandler instanceof HardCardHandler){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 错误描述
	 * 
	 * @return
	 */
	public String getErrorDesc() {
		// With no stored error code, this returns an empty string instead of looking up a
		// description.
		String errorCode = this.getErrorCode();
		if (errorCode != null && errorCode.length() > 0) {
			return MessageCodeDesc.getDesc(errorCode);
		}
		return "";
	}

}
