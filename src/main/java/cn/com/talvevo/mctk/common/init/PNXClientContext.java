/*
 * Process-wide entry point that sets up storage, the security provider and logging, checks the
 * license, and chooses between a hardware (SDKEY) and a software (STORAGEAREA) key store.
 * getInstance must come first with a non-null Android Context: it creates the single instance,
 * fixes the cache directory and installs BouncyCastle. register performs the license check, and
 * findKeyType and initKeyStore re-check it, build the matching IInitHandler and initialize it.
 * Handlers and observers added through add and addObserver are finalized or reset by reset(),
 * which also runs at the end of every initKeyStore call.
 */
package cn.com.talvevo.mctk.common.init;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.cipher.param.LoginKeyInfo;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.jce.JitJCEInterface;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.handler.HardHandler;
import cn.com.talvevo.mctk.common.handler.IBaseHandler;
import cn.com.talvevo.mctk.common.handler.IInitHandler;
import cn.com.talvevo.mctk.common.handler.SoftHandler;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.common.util.io.StorageUtil;
import cn.com.talvevo.mctk.lincense.LicContext;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.LogConfig;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PNXClientContext implements IObserver {
	private String TAG = "init";
	private IInitHandler keyStoreHandler;
	private String bind;
	private Context context;
	/**
	 * Observers whose reset() is called by this context's reset(); the list is created on the
	 * first addObserver.
	 */
	public List<IObserver> PnxList;

	// 提供设置是否为单体模式
	private static boolean singleMode = true;
	/**
	 * While singleMode is true, only the first construction succeeds and each later one throws
	 * IllegalArgumentException.
	 */
	private static boolean isFirst = true;
	/**
	 * Set by the first successful getInstance before the instance is created, so loadLog in the
	 * constructor records it.
	 */
	private static String pkgName = "";
	private static PNXClientContext pnxclientContext;

	/**
	 * Handlers that registered themselves, as AbstractCardHandler does in its constructor; reset()
	 * calls finalizes() on each entry, duplicates included.
	 */
	public List<IBaseHandler> handlerList;

	public PNXClientContext() {
		if (!isFirst && singleMode) {
			throw new IllegalArgumentException("PNXClientContext is signle mode..");
		}
		if(isFirst && singleMode){
			isFirst = false;
		}
		loadLog();
	}


	public Context getContext() {
		return context;
	}

	public String getBind() {
		return bind;
	}

	/**
	 * The holder's field is initialized on the first getInstance with a non-null context, which
	 * runs the constructor once.
	 */
	private static class PNXClientContextHolder {
		static PNXClientContext instance = new PNXClientContext();
	}

	/**
	 * 获取PNXClientContext实例
	 * @param context  安卓上下文实例
	 * @param bind 	绑定参数
	 * @return	PNXClientContext实例，首次调用且context为null时返回null
	 */
	public static PNXClientContext getInstance(Context context, String bind) {
		// Later calls reuse the instance: a null context keeps the stored one, but bind is always
		// overwritten, even with null.
		if (pnxclientContext != null) {
			if(context != null){
				pnxclientContext.context = context;
			}
			pnxclientContext.bind = bind;
			return pnxclientContext;
		}
		if(context == null){
			return null;
		}
		// Must run before the holder is touched on the next line, because constructing the
		// instance calls loadLog, which copies pkgName.
		pkgName = context.getPackageName();
		pnxclientContext = PNXClientContextHolder.instance;
		pnxclientContext.context = context;
		pnxclientContext.bind = bind;
		// assignStore needs the context set just above.
		pnxclientContext.assignStore();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			JitJCEInterface.isAndroid = true;
		}
		MLog.i(pnxclientContext.TAG, "provider:"+Security.getProvider("BC")+",sdk:"+Build.VERSION.SDK_INT+",isAndroid:"+ JitJCEInterface.isAndroid);

		// Adds BouncyCastle only when no provider named BC is already registered.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		return pnxclientContext;
	}

	/**
	 * 注册授权<br/>
	 * 
	 * @param applacationKye
	 *            用于初始化的应用秘钥
	 * @param appType
	 *            应用类型
	 * @throws PNXClientException
	 *             SDK接入失败
	 */
	public synchronized void register(String applacationKye, int appType) throws PNXClientException {
		// License failures are rethrown as PNXClientException carrying the license or network
		// error code and message.
		try {
			LicContext.getLincenseContext(context).check(applacationKye, appType);
		} catch (PNXLicException e) {
			MLog.e(LicUtil.TAG, "register", e);
			throw new PNXClientException(e.getErrorCode(), e.getErrorDesc());
		} catch (NetException e) {
			MLog.e(LicUtil.TAG, "register", e);
			throw new PNXClientException(e.getErrorCode(), e.getErrorMsg());
		}
	}

	/**
	 * 注册授权，附带机构信息<br/>
	 *
	 * @param applacationKye
	 *            用于初始化的应用秘钥
	 * @param appType
	 *            应用类型
	 * @param orgName
	 * 			  全称
	 * @param orgCode
	 * 			  简称
	 * PNXClientException 在SDK接入失败时抛出
	 */
	public synchronized void register(String applacationKye, int appType,String orgName,String orgCode) {
		try {
			try {
				LicContext.getLincenseContext(context).check_andorg(applacationKye, appType,orgName,orgCode);

			} catch (PNXLicException e) {
				MLog.e(LicUtil.TAG, "register", e);
				throw new PNXClientException(e.getErrorCode(), e.getErrorDesc());
			}catch (NetException e) {
				MLog.e(LicUtil.TAG, "register", e);
				throw new PNXClientException(e.getErrorCode(), e.getErrorMsg());
			}
		} catch (Throwable t) {
			// Rethrows the wrapped PNXClientException unchecked, since this overload declares no
			// checked exceptions.
			throw sneakyThrow(t);
		}
	}

	public boolean isExitL(){
		return	LicContext.getLincenseContext(context).check_andorg_exitL();
	}
	/**
	 * 按下标依次尝试初始化密钥库，两个列表需一一对应<br/>
	 * 某一下标初始化失败时，继续尝试下一个下标；全部失败时抛出异常<br/>
	 *
	 * @param keyStoreModeArry
	 *            读取密钥的方式
	 * @param inithardTypeArry
	 *            硬件版本
	 * @throws PNXClientException 初始化错误
	 */
	public synchronized  LoginKeyInfo findKeyType(List<String> keyStoreModeArry,List<String> inithardTypeArry) throws PNXClientException {
		checkL();
		if(keyStoreModeArry == null || keyStoreModeArry.size() == 0){
			MLog.e(TAG, "keyStoreModeArry == null");
			throw new NullPointerException("keyStoreModeArry == null");
		}
		if(inithardTypeArry == null || inithardTypeArry.size() == 0){
			MLog.e(TAG, "inithardTypeArry == null");
			throw new NullPointerException("inithardTypeArry == null");
		}

		// LoginKeyInfo is shared: once it holds a key, later calls only verify that the requested
		// modes match and return it with init status false, without touching the key store.
		LoginKeyInfo lki = LoginKeyInfo.getInstance();

		boolean isErrorTip = false;

		if(lki.hasKey()){
			if(!lki.hasMatchKey(keyStoreModeArry, inithardTypeArry)){
				MLog.e("findKeyType","初始化key类型不匹配");
				throw new PNXClientException("C0000003","初始化key类型不匹配");
			}
			lki.setInitStatus(false);
			return lki;
		}

		// Tries index pairs in order and stops at the first success. Example: modes [SDKEY,
		// STORAGEAREA] with types [A, B]; if SDKEY with A throws, STORAGEAREA with B is tried and,
		// if it works, becomes the mode. If the type list is shorter, its missing indexes throw
		// IndexOutOfBoundsException, which is logged and skipped like any other failure.
		for (int i = 0; i < keyStoreModeArry.size(); i++) {
			try {
				initKeyStore(keyStoreModeArry.get(i), inithardTypeArry.get(i));
				isErrorTip = true;
				lki.setMode(keyStoreModeArry.get(i));
				lki.setInitStatus(true);
				break;
			} catch (Exception e) {
				MLog.e(TAG, "keystoremode:" + keyStoreModeArry.get(i) + "==>", e);
			}
		}

		// Reached only when every index failed.
		if (!isErrorTip) {
			MLog.e(TAG, "all mode:" + keyStoreModeArry + ",init fail");
			throw new PNXClientException("C0000000");
		}
		return lki;
	}

	/**
	 * 初始化密钥库 <br/>
	 * keyStoreMode 为 "SDKEY" 时使用硬件版本，为 "STORAGEAREA" 时使用文件版本 <br/>
	 *
	 * @param keyStoreMode
	 *            读取密钥的方式
	 * @param inithardType
	 *            硬件版本
	 * @throws PNXClientException 初始化错误
	 */
	public synchronized void initKeyStore(String keyStoreMode, String inithardType) throws PNXClientException {
		checkL();
		// A null or empty mode falls back to the software key store.
		if (TextUtils.isEmpty(keyStoreMode)) {
			MLog.e(TAG, "KeyStoreMode is empty,will use default Configure. ");
			keyStoreMode = "STORAGEAREA";
		}
		// This hardware type is accepted only while isOverdue returns true, that is, before a
		// fixed cutoff day.
		if("FEITIAN_USB_KEY".equals(inithardType)){
			boolean isOverdue = isOverdue();
			if(!isOverdue){
				throw new PNXClientException("C0000000","超过有效使用期限");
			}
		}
		try {
			// 要求初始化的是硬件版本的密钥库
			if ("SDKEY".equals(keyStoreMode)) {
				loadPKIConfig();
				// Only the hardware branch finalizes the previous handler before replacing it.
				if(keyStoreHandler!=null){
					keyStoreHandler.finalizes();
				}
				keyStoreHandler = new HardHandler();
			}
			// 要求初始化的是文件版本的密钥库
			else if ("STORAGEAREA".equals(keyStoreMode)) {
				keyStoreHandler = new SoftHandler();
			} else {
				throw new PNXClientException("C0000000","unknow keystoremode");
			}
			// PKIConstant gets the context and hardware type before initialize runs;
			// getModulCertFilePathByPkg later reads the package name from this context.
			keyStoreHandler.setContext(context);
			PKIConstant.setAndroidContext(context);
			PKIConstant.setJHardType(inithardType);
			keyStoreHandler.initialize();

		}catch(PNXClientException e){
			MLog.e(TAG, "initKeyStore PNXClientExceptions", e);
			throw e;
		} catch (Exception e) {
			MLog.e(TAG, "initKeyStore Exception", e);
			// Any other failure, such as a runtime exception from initialize, becomes C0000000
			// with the cause attached.
			throw new PNXClientException("C0000000", e);
		} finally {
			// reset() runs on success and failure alike, finalizing every registered handler and
			// resetting every observer.
			reset();
		}
	}

	/**
	 * 初始化Log部分属性
	 */
	private void loadLog(){
		// Enables console and file logging; pkgName is empty unless getInstance set it first.
		LogConfig.logSwitch = true;
		LogConfig.fileSwitch = true;
		LogConfig.setLogLevel(6);
		LogConfig.setSaveFileLevel(6);
		LogConfig.CLEAR_SWITCH = true;
		LogConfig.DELAY_DATE = 10;
		LogConfig.apkPackage = pkgName;
	}
	/**
	 * 加载pkitool.ini,启用硬件版本时会加载配置文件
	 */
	private void loadPKIConfig() {
		// Relies on CACHEDIR from assignStore, so getInstance must have run.
		File f = new File(PNXConfigConstant.CACHEDIR+"/pkitool.ini");

		// The asset copy happens only while the file is missing. Copy failures are only logged,
		// and the property below is set to the path whether or not the file exists.
		if (!f.exists()) {
			try {
				InputStream inputStream = context.getAssets().open("pkitool.ini");
				FileUtil.copyFile(inputStream, f);
			} catch (FileNotFoundException e) {
				MLog.e(TAG, "loadPKIConfig FileNotFoundException", e);
			} catch (IOException e) {
				MLog.e(TAG, "loadPKIConfig IOException", e);
			}

		}
		System.setProperty("PKIToolConfig",f.getPath());
	}

	/**
	 * 分配内外存储空间
	 */
	private void assignStore() {
		// Chosen once per process: the external app files directory when storage is mounted, with
		// StorageUtil as the fallback if the platform returns null; otherwise the internal files
		// directory.
		if (PNXConfigConstant.CACHEDIR == null) {
			String state = Environment.getExternalStorageState();
			MLog.i(TAG, "state:" + state);
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				MLog.i(TAG, "external storage available,certificate store will use the SD card");

				File externalFilesDir = context.getExternalFilesDir(null);
				if(externalFilesDir == null){
					externalFilesDir = StorageUtil.getExternalStorageAppFilesFile(context);
				}
				PNXConfigConstant.CACHEDIR = externalFilesDir.getPath();
			} else {
				MLog.i(TAG, "external storage is not available, certificate store will use internal storage");
				PNXConfigConstant.CACHEDIR = context.getFilesDir().getPath();
			}
		}
	}

	/**
	 * 校验授权
	 * 
	 * @throws PNXClientException 授权校验失败
	 */
	private final void checkL() throws PNXClientException {

		try {
			// check() does not declare NetException; this keeps the catch clause below legal
			if (false) {
				throw (NetException) null;
			}
			LicContext.getLincenseContext(context).check();
		} catch (PNXLicException e) {
			MLog.e(LicUtil.TAG, "checkL", e);
			throw new PNXClientException(e.getErrorCode(), e.getErrorDesc());
		} catch (NetException e) {
			MLog.e(LicUtil.TAG, "checkL", e);
			throw new PNXClientException(e.getErrorCode(), e.getErrorMsg());
		}
	}

	/**
	 * Finalizes the active key store handler, then resets all registered handlers and observers.
	 */
	public void finalizes() {
		if (keyStoreHandler != null) {
			keyStoreHandler.finalizes();
		}
		reset();
	}
	public void removeDefaultKey() {
		LoginKeyInfo.remove();
	}

	/**
	 * Not synchronized; the list is created lazily on first use and accepts duplicates.
	 */
	public  void add(IBaseHandler pnxBaseContext){
		if(handlerList == null){
			handlerList = new ArrayList<IBaseHandler>();
		}
		handlerList.add(pnxBaseContext);
	}

	public void addObserver(IObserver pnxObser){
		if(PnxList == null){
			PnxList = new ArrayList<IObserver>();
		}
		PnxList.add(pnxObser);
	}

	@Override
	public void reset() {
		MLog.i(TAG, "-----------reset---------------");
		if(handlerList != null){
		// Handlers are finalized before observers are reset, each in registration order.
		for (int i = 0; i < handlerList.size(); i++) {
			handlerList.get(i).finalizes();
		}

		}

		if(PnxList != null){
			for (int i=0;i < PnxList.size(); i++) {
				PnxList.get(i).reset();
			}
		}
	}

	@Override
	public void clearHandler() {
		throw new RuntimeException("stub");
	}

	@Override
	public void clearSupport() {
		throw new RuntimeException("stub");
	}

	public Enum<HandlerTypeEnum> getHandlerType() {
		try {
			// Before any initKeyStore, fails with C0000203, thrown unchecked through sneakyThrow.
			if(keyStoreHandler == null){
				throw new PNXClientException("C0000203");
			}
			return keyStoreHandler.getHandlerType();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}



	public StorageManager getStorageManager() {
		// Throws NullPointerException until initKeyStore has set a handler.
		return keyStoreHandler.getStorageManager();
	}

	/**
	 * 设置硬件版本口令
	 */
	public void setJHardPassword(String password) {
		PKIConstant.setJHardPassword(password);
	}

	/**
	 * 设置硬件加密设备接口
	 */
	public void setJKeyInterface(String jKeyInterface) {
		PKIConstant.setJKeyInterface(jKeyInterface);
	}

	/**
	 * 设置目录应用存放的目录
	 * 
	 * @param path
	 *            应用存放的目录
	 * @throws PNXClientException 无外部存储时抛出
	 */
	public void setModulCertFilePath(String path) throws PNXClientException {
		// The path is passed to PKIConstant only when external storage is mounted; otherwise
		// C0000116 is thrown.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			MLog.i(TAG, "external storage available,certificate store will use the SD card");
			PKIConstant.setJitModelAppPath(path);
		} else {
			MLog.i(TAG, "external storage is not available, certificate store will use internal storage");
			throw new PNXClientException("C0000116", "无 sd外部存储，无法设置路径");
		}
	}

	/**
	 * 根据包名获取路径(默认为"外部存储根目录/Android/data/包名/files")
	 * @param pkgName 包名
	 * @return 该包名对应的证书文件目录
	 * @throws PNXClientException 无外部存储时抛出
	 */
	public String getModulCertFilePathByPkg(String pkgName) throws PNXClientException {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			MLog.e(TAG, "external storage available,certificate store will use the SD card");
		} else {
			MLog.e(TAG, "external storage is not available, certificate store will use internal storage");
			throw new PNXClientException("C0000116", "无 sd存储，无法设置路径");
		}
		String result = "";
		boolean isModul = false;
		try {
			// Swaps this app's package name in its own external files path for pkgName. Example:
			// own path /storage/emulated/0/Android/data/a.b/files with own package a.b and pkgName
			// c.d gives /storage/emulated/0/Android/data/c.d/files.
			result = context.getExternalFilesDir(null).getPath();
			int indexOf = result.indexOf(context.getPackageName());
			if (indexOf > 0) {
				// The replaced name comes from PKIConstant's context; if that context was never
				// set, the resulting exception is logged and the fallback path below is used.
				result = result.replace(PKIConstant.getAndroidContext().getPackageName(), pkgName);
				isModul = true;
			}
		} catch (Exception e) {
			MLog.e(TAG, "getModulCertFilePathByPkg", e);
		}

		// Fallback builds the path from the external storage root, for example
		// root/Android/data/c.d/files.
		if (!isModul) {
            result = String.format("%s/Android/data/%s/files",Environment.getExternalStorageDirectory().getAbsolutePath().trim(), pkgName);
		}

		return result;

	}

	private boolean isOverdue() {
		// Formatting and then parsing today's date drops the time of day, so the comparison is by
		// whole days.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
		long l=0;
		try {
			Date dateNow = sdf.parse(sdf.format(new Date()));
			Date date = sdf.parse("2018-10-31");
			l = (date.getTime() - dateNow.getTime()) / (1000*3600*24);
			l = date.getTime() - dateNow.getTime();
			// True only when today is strictly before the cutoff day. On the cutoff day itself the
			// difference is zero and false is returned, and parse failures also return false.
			if(l>0){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
