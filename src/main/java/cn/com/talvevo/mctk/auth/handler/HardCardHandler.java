package cn.com.talvevo.mctk.auth.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.mctk.cert.handler.HardExtCertHandler;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

/**
 * Authentication over the card (JHARD_ANDROID session and its keys).
 */
public class HardCardHandler extends AbstractCardHandler implements IAuthHandler {
	public HardCardHandler(PNXClientContext context) {
		super(context);
	}

	@Override
	public void init() {
		this.extHandler = new HardExtCertHandler();
	}

	@Override
	public void destory() {
	}

	/** The argument must be the HardCardManager of the hard key store. */
	@Override
	public void setStorageManager(StorageManager storageManager) {
		((HardExtCertHandler) this.extHandler).setHardCardManager((HardCardManager) storageManager);
	}
}
