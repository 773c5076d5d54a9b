/*
 * Adapts the soft key store to IAuthHandler by delegating to a SoftCertExtHandler that init
 * creates and setStorageManager configures.
 */
package cn.com.talvevo.mctk.auth.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.mctk.cert.handler.SoftCertExtHandler;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

/**
 * Authentication over the soft key store (JSOFT_LIB).
 */
public class SoftKeyStoreHandler extends AbstractCardHandler implements IAuthHandler {
	public SoftKeyStoreHandler(PNXClientContext context) {
		super(context);
	}

	@Override
	public void init() {
		// The extension handler is built from the bind and context this handler holds at this
		// moment.
		this.extHandler = new SoftCertExtHandler(this.mContext, this.bind);
	}

	@Override
	public void destory() {
	}

	/** The argument must be the KeyStoreManager of the soft key store. */
	@Override
	public void setStorageManager(StorageManager storageManager) {
		// The cast assumes init has already installed a SoftCertExtHandler; bind and context are
		// read again here, so values set after init reach the extension handler as well.
		SoftCertExtHandler ext = (SoftCertExtHandler) this.extHandler;
		ext.setSoftCardManager((KeyStoreManager) storageManager);
		ext.setBind(this.bind);
		ext.setContext(this.mContext);
	}
}
