/*
 * Software key store initializer: initialize builds a KeyStoreManager with store type BKS, which
 * getStorageManager returns (null before initialize), and setStorageManager is ignored. finalizes
 * asks JCrypto to finalize its JHARD_ANDROID PKITOOL library and logs the boolean result.
 */
package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.mctk.log.config.MLog;

public class SoftHandler extends InitHandler implements IInitHandler {
    private String TAG = getClass().getSimpleName();
	private KeyStoreManager ksm;
	public SoftHandler(){
		setHandlerType(HandlerTypeEnum.SOFT);
	}
	@Override
	public void initialize() {
		// Each call replaces the previous manager without finalizing it.
		ksm = new KeyStoreManager();
		ksm.setStoreType("BKS");
		ksm.UserPrivateKeyPassWord();
	}
	@Override
	public void setStorageManager(StorageManager storageManager) {
		
	}
	@Override
	public StorageManager getStorageManager() {
		return ksm;
	}
	@Override
	public void finalizes() {
		try {
			boolean isTf = JCrypto.getInstance().finalize("JHARD_ANDROID", "PKITOOL");
			MLog.i(TAG,"finalizes isTf:"+isTf);
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e(TAG,"finalizes", e);
		}

	}


}
