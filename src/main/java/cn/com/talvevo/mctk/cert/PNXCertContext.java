/*
 * Holds one process-wide certificate context. Its load methods build a soft or hard handler from a
 * client context, and the support objects it creates get that handler plus the current Android
 * context and bind. getInstance builds the singleton once, loads the handler and registers the
 * singleton as an observer. Later calls only refresh the context and bind. reset drops the
 * handler, the support and the singleton, so the next getInstance starts over.
 */
package cn.com.talvevo.mctk.cert;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.handler.SoftHandler;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.cert.support.UIASCertSupport;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.init.IObserver;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.common.init.PnxBaseContext;
import cn.com.talvevo.mctk.log.config.MLog;

import lombok.SneakyThrows;

/**
 * 类说明：初始化证书模块上下文
 * 
 */
public class PNXCertContext extends PnxBaseContext implements IObserver {
	private String TAG = getClass().getSimpleName();

	private Context mContext;
	private String bind;

	/**
	 * Replaced by whichever load method ran last. Every support object created here is given this
	 * same handler.
	 */
	private ICertHandler certHandler;
	private CertSupport certSupport;
	private UIASCertSupport uiasCertSupport;
	private static PNXCertContext pnxcertContext;

	private PNXCertContext(PNXClientContext pnxClientContext) {
		super(pnxClientContext);
	}

	@Override
	public ILoadEnv loadSoftHandler(PNXClientContext pnxClientContext) {
		certHandler = new SoftHandler(pnxClientContext);
		// Bind, Android context and storage manager come from the client context passed in, not
		// from this object's fields.
		certHandler.setBind(pnxClientContext.getBind());
		certHandler.setContext(pnxClientContext.getContext());
		certHandler.setStorageManager(pnxClientContext.getStorageManager());
		return certHandler;
	}

	@Override
	public ILoadEnv loadHardHandler(PNXClientContext pnxClientContext) {
		// Same wiring as loadSoftHandler, with a HardHandler in place of the SoftHandler.
		certHandler = new HardHandler(pnxClientContext);
		certHandler.setBind(pnxClientContext.getBind());
		certHandler.setContext(pnxClientContext.getContext());
		certHandler.setStorageManager(pnxClientContext.getStorageManager());
		return certHandler;
	}

	@SneakyThrows
	public synchronized static PNXCertContext getInstance(
			PNXClientContext pnxClientContext) {

		// 根据intent（bind）进行每次传入hander及support等上下文
		if (pnxcertContext != null) {
			// A null context or empty bind leaves the stored value unchanged rather than
			// overwriting it.
			if (pnxClientContext.getContext() != null) {
				pnxcertContext.mContext = pnxClientContext.getContext();
			}
			if (!TextUtils.isEmpty(pnxClientContext.getBind())) {
				pnxcertContext.bind = pnxClientContext.getBind();
			}
			return pnxcertContext;
		}
		MLog.i("PNXCertContext", "new getInstance.........");
		pnxcertContext = new PNXCertContext(pnxClientContext);
		pnxcertContext.mContext = pnxClientContext.getContext();
		pnxcertContext.bind = pnxClientContext.getBind();
		try {
			// The handler is loaded with the context from PNXClientContext.getInstance for this
			// Android context and bind, not with the argument itself.
			pnxcertContext.loadHandler(PNXClientContext.getInstance(
					pnxClientContext.getContext(),
					pnxClientContext.getBind()));
		} catch (PNXClientException e) {
			// Clearing the static on failure keeps a half-built instance from being returned, and
			// the next call tries again.
			pnxcertContext = null;
			throw e;
		}
		// Registration happens only after the handler loaded without an exception.
		pnxClientContext.addObserver(pnxcertContext);

		return pnxcertContext;

	}

	/** 每次进入证书功能前调用，用于传递上下文参数 */
	public CertSupport createCertSupport() {
		// The support object is reused, but bind and handler are reapplied on every call. This
		// keeps it in step with the latest getInstance values and any reloaded handler.
		if (certSupport == null) {
			certSupport = new CertSupport();

		}
		certSupport.setbind(mContext, bind);

		certSupport.setCertHandler(certHandler);
		return certSupport;

	}

	@Deprecated
	public CertSupport getCertSupport(Context context, String bind) {

		// Unlike createCertSupport, bind and handler are set only when the object is first made,
		// so later arguments are ignored.
		if (certSupport == null) {
			certSupport = new CertSupport();
			if (context != null && bind != null) {
				certSupport.setbind(context, bind);
			}
			certSupport.setCertHandler(certHandler);
		}
		return certSupport;
	}

	public UIASCertSupport createUIASCertSupport() {
		if (uiasCertSupport == null) {
			uiasCertSupport = new UIASCertSupport();
		}
		uiasCertSupport.setbind(mContext, bind);
		uiasCertSupport.setCertHandler(certHandler);
		return uiasCertSupport;
	}

	@Override
	public void reset() {
		MLog.i("PNXCertContext", "....PNXCertContext clear...");
		clearHandler();
		clearSupport();
		// With the static cleared, the next getInstance builds, loads and registers a fresh
		// context.
		pnxcertContext = null;
	}

	@Override
	public void clearHandler() {
		MLog.i("PNXCertContext", "....certHandler clear...");
		certHandler = null;
	}

	@Override
	public void clearSupport() {
		MLog.i("PNXCertContext", "....certSupport clear...");
		certSupport = null;
	}

	@Override
	public String getVersion() {
		return "MCTK_CERT_1.0.0";
	}

}
