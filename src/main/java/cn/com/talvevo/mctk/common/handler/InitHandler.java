/*
 * Stores the handler type, Android context and bind value that a context gives a key store loader.
 * Subclasses read mContext and bind directly, while handlerType is reachable only through its
 * getter.
 */
package cn.com.talvevo.mctk.common.handler;

import android.content.Context;

/**
 * Shared state of the key store loaders (common Hard/SoftHandler).
 */
public abstract class InitHandler implements IInitHandler {
	private Enum<HandlerTypeEnum> handlerType;
	protected Context mContext;
	protected String bind;

	@Override
	public void setHandlerType(Enum<HandlerTypeEnum> handlerType) {
		this.handlerType = handlerType;
	}

	@Override
	public Enum<HandlerTypeEnum> getHandlerType() {
		return handlerType;
	}

	@Override
	public void setContext(Context context) {
		this.mContext = context;
	}

	@Override
	public void setBind(String bind) {
		this.bind = bind;
	}
}
