package cn.com.talvevo.mctk.common.handler;

import android.content.Context;

import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;

/**
 * What a context hands to a handler when it loads it.
 */
public interface ILoadEnv {
	void setHandlerType(Enum<HandlerTypeEnum> handlerType);

	Enum<HandlerTypeEnum> getHandlerType();

	void setStorageManager(StorageManager storageManager);

	void setContext(Context context);

	void setBind(String bind);
}
