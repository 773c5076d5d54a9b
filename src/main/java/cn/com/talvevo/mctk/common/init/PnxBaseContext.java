/*
 * Base for contexts that, on construction, pick the soft or hard environment loader matching the
 * client context's active key store. The chosen loader then receives that handler type and storage
 * manager.
 */
package cn.com.talvevo.mctk.common.init;

import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.log.config.MLog;

public abstract class PnxBaseContext {
	public abstract ILoadEnv loadSoftHandler(PNXClientContext clientContext);
	public abstract ILoadEnv loadHardHandler(PNXClientContext clientContext);
	public abstract String getVersion();
	public PnxBaseContext(PNXClientContext clientContext){

		try {
			// loadHandler throws PNXClientException undeclared; this keeps the catch clause below legal
			if (false) {
				throw (PNXClientException) null;
			}
			// When no key store has been initialized, getHandlerType throws C0000203; it is caught
			// and logged here, so construction still succeeds with nothing loaded.
			loadHandler(clientContext);
		} catch (PNXClientException e) {
			e.printStackTrace();
			MLog.e("PnxBaseContext","init",e);
		}
	}
	/**
	 * Runs from the constructor, so the subclass loaders run before subclass fields are
	 * initialized.
	 */
	public final void loadHandler(PNXClientContext clientContext){
		ILoadEnv handler = null;
		if(HandlerTypeEnum.SOFT == clientContext.getHandlerType()){
			handler = loadSoftHandler(clientContext);
		}else if(HandlerTypeEnum.HADR == clientContext.getHandlerType()){
			handler = loadHardHandler(clientContext);
		}
		handler.setHandlerType(clientContext.getHandlerType());
		handler.setStorageManager(clientContext.getStorageManager());

	}


}
