package cn.com.talvevo.mctk.crypto.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.mctk.cert.handler.HardExtCertHandler;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

/**
 * Crypto handler over the card (JHARD_ANDROID): keys and certificates come from the
 * HardCardManager; verifying and digesting run on the soft library (getSoftSession).
 */
public class HardHandler extends AbstractCardHandler implements ICryptoHandler {
	private HardCardManager hardCardManager;

	public HardHandler(PNXClientContext context) {
		super(context);
	}

	@Override
	public void init() {
		this.extHandler = new HardExtCertHandler();
	}

	@Override
	public void destory() {
		this.hardCardManager = null;
	}

	/** The argument must be the HardCardManager of the hard key store. */
	@Override
	public void setStorageManager(StorageManager storageManager) {
		this.hardCardManager = (HardCardManager) storageManager;
		((HardExtCertHandler) this.extHandler).setHardCardManager(this.hardCardManager);
	}

	/** a JSOFT_LIB session, for the work that needs no private key */
	public Session getSoftSession() throws PKIException {
		JCrypto jCrypto = JCrypto.getInstance();
		jCrypto.initialize("JSOFT_LIB", null);
		return jCrypto.openSession("JSOFT_LIB");
	}
}
