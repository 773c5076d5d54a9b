/*
 * Keeps one process-wide crypto context that holds a crypto handler and hands it, with the Android
 * context and bind string, to cached signer, envelope and system-crypto objects. getInstance
 * builds the single instance on the first call, loads the handler through the base class and
 * registers the instance as an observer of the client context; later calls only refresh the
 * context and bind. Most create methods reuse or replace their cached object and rewire it on each
 * call. reset drops the handler, the cached objects and the singleton, so the next getInstance
 * builds everything again.
 */
package cn.com.talvevo.mctk.crypto;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.init.IObserver;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.common.init.PnxBaseContext;
import cn.com.talvevo.mctk.crypto.handler.HardHandler;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.handler.SoftHandler;
import cn.com.talvevo.mctk.crypto.support.Enevlope;
import cn.com.talvevo.mctk.crypto.support.PKCS1Signer;
import cn.com.talvevo.mctk.crypto.support.PKCS7Signer;
import cn.com.talvevo.mctk.crypto.support.PKCS7SignerAndroid;
import cn.com.talvevo.mctk.crypto.support.SysCrypto;
import cn.com.talvevo.mctk.log.config.MLog;

public class PNXCryptoContext extends PnxBaseContext implements IObserver {
	private Context context;
	private String bind;
	private ICryptoHandler cryptoHandler;
	private PKCS7Signer pKCS7Signer = null;
	private PKCS1Signer pKCS1Signer = null;
	private Enevlope enevlope = null;
	private PKCS7SignerAndroid pKCS7SignerAndroid = null;
	private SysCrypto sysCrypto = null;
	/**
	 * Shared singleton; getInstance sets it and reset clears it.
	 */
	private static PNXCryptoContext pnxCryptoContext;

	private PNXCryptoContext(PNXClientContext pc) {
		super(pc);
	}
	
	
	/**
	 * 获取指定的crypto模块操作上下文对象
	 * 
	 * @param pc
	 *            应用上下文对象。
	 * @return crypto模块操作上下文对象
	 * @throws PNXClientException
	 *             在初始化过程中发生异常，抛出此异常。
	 */
	public synchronized static PNXCryptoContext getInstance(
			PNXClientContext pc) throws PNXClientException {
		// On an existing instance a null context or an empty bind in pc leaves the stored value;
		// for example, a pc with bind "" keeps the previous bind.
		if (pnxCryptoContext != null) {

			if (pc.getContext() != null) {
				pnxCryptoContext.context = pc.getContext();
			}
			if (!TextUtils.isEmpty(pc.getBind())) {
				pnxCryptoContext.bind = pc.getBind();
			}
			return pnxCryptoContext;

		} else {
			MLog.i("PNXCryptoContext", "new getInstance.........");
			pnxCryptoContext = new PNXCryptoContext(pc);
			pnxCryptoContext.context = pc.getContext();
			pnxCryptoContext.bind = pc.getBind();
			try {
				// The handler is loaded from the client context returned by
				// PNXClientContext.getInstance for pc's context and bind, not from pc itself.
				pnxCryptoContext
						.loadHandler(PNXClientContext.getInstance(
								pc.getContext(), pc.getBind()));
			} catch (PNXClientException e) {
				// Clearing the static before rethrowing means the next call builds a new instance
				// instead of returning one without a handler.
				pnxCryptoContext = null;
				throw e;
			}
			// Registration happens only after a successful load, so the client context never holds
			// a failed instance.
			pc.addObserver(pnxCryptoContext);
			return pnxCryptoContext;
		}
	}

	@Override
	public ILoadEnv loadSoftHandler(PNXClientContext pnxContext) { // 加载软实现模块
		// Replaces any earlier handler, and the new one takes its bind, context and storage
		// manager from pnxContext.
		cryptoHandler = new SoftHandler(pnxContext);
		cryptoHandler.setBind(pnxContext.getBind());
		cryptoHandler.setContext(pnxContext.getContext());
		cryptoHandler.setStorageManager(pnxContext.getStorageManager());
		return cryptoHandler;

	}
	

	@Override
	public ILoadEnv loadHardHandler(PNXClientContext pnxContext) { // 加载硬实现模块
		// Same wiring as loadSoftHandler, but with a HardHandler, which then becomes the current
		// cryptoHandler.
		cryptoHandler = new HardHandler(pnxContext);
		cryptoHandler.setBind(pnxContext.getBind());
		cryptoHandler.setContext(pnxContext.getContext());
		cryptoHandler.setStorageManager(pnxContext.getStorageManager());
		return cryptoHandler;

	}

	/**
	 * 创建pkcs7签名封装对象。
	 * 
	 * @return pkcs7签名对象。
	 * 
	 *         {@link PKCS7Signer}
	 * 
	 */
	public PKCS7Signer createPKCS7Signer() {
		if (pKCS7Signer == null) {
			pKCS7Signer = new PKCS7Signer();
		}
		// setbind and setHandler run on every call, not only on creation, so a cached signer picks
		// up the latest context, bind and handler; after clearHandler the handler passed is null.
		pKCS7Signer.setbind(context, bind);
		pKCS7Signer.setHandler(cryptoHandler);
		return pKCS7Signer;
	}

	/**
	 * 创建指定证书的pkcs7签名封装对象。
	 * 
	 * @param strContainer
	 *            签名容器名称。
	 * @param pin
	 *            签名容器白名单应用的认证口令。
	 * @return pkcs7签名封装对象。
	 */
	public PKCS7Signer createPKCS7Signer(String strContainer, String pin) {
		// A new signer for each container and pin; it becomes the cached one.
		pKCS7Signer = new PKCS7Signer(strContainer, pin);
		pKCS7Signer.setbind(context, bind);
		pKCS7Signer.setHandler(cryptoHandler);
		return pKCS7Signer;
	}

	/**
	 * 创建pkcs1签名封装对象。
	 * 
	 * @return pkcs1签名对象。
	 * 
	 *         {@link PKCS1Signer}
	 * 
	 */
	public PKCS1Signer createPKCS1Signer() {
		if (pKCS1Signer == null) {
			pKCS1Signer = new PKCS1Signer();
		}
		pKCS1Signer.setbind(context, bind);
		pKCS1Signer.setHandler(cryptoHandler);
		return pKCS1Signer;
	}

	/**
	 * 创建指定容器pkcs1签名封装对象。
	 * 
	 * @param strContainer
	 *            签名容器名称。
	 * 
	 * @return pkcs1签名对象。
	 * 
	 *         {@link PKCS1Signer}
	 * 
	 */
	public PKCS1Signer createPKCS1Signer(String strContainer) {
		// A new signer for each container; it becomes the cached one.
		pKCS1Signer = new PKCS1Signer(context, bind, strContainer);
		// The constructor already received context and bind; setbind applies them again, and the
		// handler is set the same way as for the default signer.
		pKCS1Signer.setbind(context, bind);
		pKCS1Signer.setHandler(cryptoHandler);
		return pKCS1Signer;
	}

	/**
	 * 创建数字信封实例封装对像。
	 * 
	 * @return 数字信封实例。
	 * 
	 *         {@link Enevlope}
	 * 
	 */
	public Enevlope createEnevlope() {
		if (enevlope == null) {
			enevlope = new Enevlope();
		}
		enevlope.setbind(context, bind);
		enevlope.setHandler(cryptoHandler);
		return enevlope;
	}
	
	/**
	 * 创建android pkcs7签名封装对象。
	 * 
	 * @return android pkcs7签名对象。
	 * 
	 *         {@link PKCS7SignerAndroid}
	 * 
	 */
	public PKCS7SignerAndroid createpKCS7SignerAndroid() {
		if (pKCS7SignerAndroid == null) {
			pKCS7SignerAndroid = new PKCS7SignerAndroid();
		}
		// Unlike the other create methods, this object gets no context, bind or handler.
		return pKCS7SignerAndroid;
	}
	
	/**
	 * 创建系统加密封装对象。
	 * 
	 * @return 系统加密对象。
	 * 
	 *         {@link SysCrypto}
	 * 
	 */
	public SysCrypto createSysCrypto() {
		if (sysCrypto == null) {
			sysCrypto = new SysCrypto();
		}
		// As with the signers, the cached object is rewired with the current values on every call.
		sysCrypto.setbind(context, bind);
		sysCrypto.setHandler(cryptoHandler);
		return sysCrypto;
	}
	@Override
	public void reset() {
		MLog.i("reset", "....PNXCryptoContext clear...");
		// Callers that still hold this instance, or objects made by it, keep references to it, but
		// its handler and cached objects are now null.
		clearHandler();
		clearSupport();
		pnxCryptoContext = null;	
	}


	@Override
	public void clearHandler() {
		MLog.i("PNXCryptoContext", "-----------------cryptoHandler clear --------------");
		cryptoHandler = null;
	}

	@Override
	public void clearSupport() {
		MLog.i("PNXCryptoContext", "-----------------pKCS7Signer clear --------------");
		pKCS7Signer = null;
		MLog.i("PNXCryptoContext", "-----------------pKCS1Signer clear --------------");
		pKCS1Signer = null;
		MLog.i("PNXCryptoContext", "-----------------enevlope clear --------------");
		enevlope = null;
		MLog.i("PNXCryptoContext", "-----------------pKCS7SignerAndroid clear --------------");
		pKCS7SignerAndroid = null;
		MLog.i("PNXCryptoContext", "-----------------sysCrypto clear --------------");
		sysCrypto = null;
	}
	
	@Override
	public String getVersion() {
		// Fixed version string for the crypto module.
		return "MCTK_Crypto_1.0.0";
	}

}
