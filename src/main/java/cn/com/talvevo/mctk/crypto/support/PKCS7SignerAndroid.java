package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.crypto.constant.CryptoExceptionCodeDec;
import cn.com.talvevo.mctk.crypto.manager.PKCS7SignerManager;

/**
 * The PKCS#7 signer as PNXCryptoContext.createpKCS7SignerAndroid hands it out; it carries a
 * PKCS7SignerManager and the context's bind.
 */
public class PKCS7SignerAndroid extends PNXClientSupport<PKCS7SignerManager> {
	public PKCS7SignerAndroid() {
		super(new PKCS7SignerManager());
	}

	@Override
	protected String getErrorInfo(String errorCode) {
		return CryptoExceptionCodeDec.getDec(errorCode);
	}
}
