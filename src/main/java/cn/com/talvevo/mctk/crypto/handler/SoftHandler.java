package cn.com.talvevo.mctk.crypto.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.mctk.cert.handler.SoftCertExtHandler;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

/**
 * Crypto handler over the soft key store (BKS file and SM2 key files), computing on JSOFT_LIB.
 */
public class SoftHandler extends AbstractCardHandler implements ICryptoHandler {
	private KeyStoreManager ksm;

	public SoftHandler(PNXClientContext context) {
		super(context);
	}

	@Override
	public void init() {
		this.extHandler = new SoftCertExtHandler(this.mContext, this.bind);
	}

	@Override
	public void destory() {
		this.ksm = null;
	}

	/** The argument must be the KeyStoreManager of the soft key store. */
	@Override
	public void setStorageManager(StorageManager storageManager) {
		this.ksm = (KeyStoreManager) storageManager;
		SoftCertExtHandler ext = (SoftCertExtHandler) this.extHandler;
		ext.setSoftCardManager(this.ksm);
		ext.setBind(this.bind);
		ext.setContext(this.mContext);
	}
}
