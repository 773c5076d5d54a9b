/*
 * Keeps one process-wide authentication context that owns the current authentication handler and
 * hands out two cached support objects wired to that handler. getInstance builds the instance on
 * the first call, loads a handler through the inherited loadHandler, records the Android context
 * and bind, and registers the instance as an observer of the client context. Later calls only
 * refresh the context and bind, and only when the new values are present. reset drops the handler,
 * both supports and the static instance, so the next getInstance starts over.
 */
package cn.com.talvevo.mctk.auth;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talvevo.mctk.auth.handler.HardCardHandler;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.auth.handler.SoftKeyStoreHandler;
import cn.com.talvevo.mctk.auth.manager.AuthAskSupport;
import cn.com.talvevo.mctk.auth.manager.AuthenticationSupport;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.init.IObserver;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.common.init.PnxBaseContext;
import cn.com.talvevo.mctk.log.config.MLog;

/**
 * 鉴权Context管理 提供鉴权Handler和各个功能Support的初始化
 * 
 */
public class PNXAuthContext extends PnxBaseContext implements IObserver {

	private String TAG = getClass().getSimpleName();
	private Context mcontext;
	private String bind;
	/**
	 * Single shared instance, guarded by the synchronized getInstance and set back to null by
	 * reset.
	 */
	private static PNXAuthContext pnxAuthContext;
	private IAuthHandler authHandler;
	private AuthAskSupport authAskSupport = null;
	private AuthenticationSupport authenticationSupport = null;

	private PNXAuthContext(PNXClientContext context) {
		super(context);
	}

	@Override
	public ILoadEnv loadSoftHandler(PNXClientContext context) {
		// Each load replaces authHandler. A support created earlier keeps its old handler until
		// its create method is called again.
		authHandler = new SoftKeyStoreHandler(context);
		authHandler.setBind(context.getBind());
		authHandler.setContext(context.getContext());
		authHandler.setStorageManager(context.getStorageManager());
		return authHandler;
	}

	@Override
	public ILoadEnv loadHardHandler(PNXClientContext context) {
		authHandler = new HardCardHandler(context);
		authHandler.setBind(context.getBind());
		authHandler.setContext(context.getContext());
		authHandler.setStorageManager(context.getStorageManager());
		return authHandler;
	}

	public static synchronized PNXAuthContext getInstance(PNXClientContext context) {
		if (pnxAuthContext == null) {
			MLog.i("PNXAuthContext", "new PNXAuthContext.........");
			pnxAuthContext = new PNXAuthContext(context);
			/* 初始化Handler */
			pnxAuthContext.loadHandler(PNXClientContext.getInstance(
					context.getContext(), context.getBind()));

			pnxAuthContext.mcontext = context.getContext();
			pnxAuthContext.bind = context.getBind();
			// 将自己注册为PnxClientContext的观察者
			context.addObserver(pnxAuthContext);
		}else {
			// A later caller with no context or an empty bind leaves the stored values untouched
			// instead of wiping them.
			if (context.getContext() != null) {
				pnxAuthContext.mcontext = context.getContext();
			}
			if (!TextUtils.isEmpty(context.getBind())) {
				pnxAuthContext.bind = context.getBind();
			}
		}
		return pnxAuthContext;
	}

	public AuthAskSupport createAuthAskSupport() {
		if (authAskSupport == null) {
			authAskSupport = new AuthAskSupport();
		}
		// The cached support is refreshed on every call, so it always picks up the current
		// context, bind and handler.
		authAskSupport.setbind(mcontext, this.bind);
		authAskSupport.setAuthHandler(authHandler);
		return authAskSupport;
	}

	public AuthenticationSupport createAuthenticationSupport() {
		if (authenticationSupport == null) {
			authenticationSupport = new AuthenticationSupport();
		}
		authenticationSupport.setbind(mcontext, this.bind);
		authenticationSupport.setAuthHandler(authHandler);
		return authenticationSupport;
	}

	@Override
	public void reset() {
		MLog.i("PNXAuthContext", "....PNXAuthContext clear...");
		clearHandler();
		clearSupport();
		// Clearing the static reference makes the next getInstance build, load and register a new
		// instance.
		pnxAuthContext = null;
	}

	@Override
	public void clearHandler() {
		MLog.i("PNXAuthContext", "....authAskSupport clear...");
		authHandler = null;
	}

	@Override
	public void clearSupport() {
		MLog.i("PNXAuthContext", "....authAskSupport clear...");
		MLog.i("PNXAuthContext", "....authenticationSupport clear...");
		authAskSupport = null;
		authenticationSupport = null;
	}

	@Override
	public String getVersion() {
		return "MCTK_AUTH_1.0.0";
	}

}
