/*
 * Runs the license check as a template: subclasses supply the existence, signature, parameter and
 * download steps, and check(ip, port) puts them in order. The no-argument check first asks a
 * filter chain whether a server check applies. If it does, it reads the address and port from
 * properties, runs the same sequence, and rethrows its checked failures without declaring them.
 */
package cn.com.talvevo.mctk.lincense;

import android.os.Looper;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.signure.LicFilterChain;
import cn.com.talvevo.mctk.lincense.signure.LocalTypeFilter;
import cn.com.talvevo.mctk.lincense.signure.SystemFilter;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.lincense.util.PropertiesUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;

public abstract class BaseLic {

	/**是否存在lic*/
	abstract boolean isExistLic();

	/**验证已有的lic签名*/
	abstract void verifyLic() throws PNXLicException;

	/**
	 * 
	 * 验证lic有效期
	 * @throws PNXLicException 
	 */
	abstract boolean verifyLicSingure2Date() throws PNXLicException;

	/**验证ip port*/
	abstract void verifyParam(String ip,int port)throws PNXLicException;

	/**下载lic*/
	abstract void downLoadLic(String ip,int port) throws PNXLicException,NetException ;

	/**
	 * Set from PropertiesUtil.isL() by the instance initializer. It becomes false once check(ip,
	 * port) finishes without throwing, so later calls return at once; a thrown failure leaves it
	 * true and the next call retries.
	 */
	private boolean licenseRequired=true;

	{
		/*
		 * 初始化注册文件是否需要下载可以用该变量控制是否需要指定下载过程
		 */
		this.licenseRequired=PropertiesUtil.isL();
	}

	public final void check() throws PNXLicException{
		LicFilterChain licFilterChain=new LicFilterChain();
		licFilterChain.addFilter(new SystemFilter());
		licFilterChain.addFilter(new LocalTypeFilter());
		boolean isServCheck=licFilterChain.doFilter();
		MLog.e(LicUtil.TAG, "isServCheck=>"+isServCheck);
		if(isServCheck){
			servCheck();
		}
	}

	public final void check(String ip,int port) throws PNXLicException,NetException{
		MLog.i(LicUtil.TAG,"isL:"+licenseRequired);
		if(!licenseRequired)
			return;
		// A call from the main thread throws C0400015 before any file or network step runs.
		if(Looper.myLooper()==Looper.getMainLooper()){
			MLog.e(LicUtil.TAG,"------->C0400015");
			throw new PNXLicException("C0400015");
		}
		if(isExistLic()){
			//有license
			MLog.i(LicUtil.TAG,"-----L-----------");
			verifyLic();
		}else{
			//无license
			MLog.i(LicUtil.TAG,"-----N-----------");
			verifyParam(ip,port);
			downLoadLic(ip,port);
		}
		licenseRequired=false;
	}
	/**
	 * A non-numeric port property surfaces as NumberFormatException from parseInt. The parameter
	 * codes C0400000 and C0400001 are replaced by C0400016.
	 */
	private void servCheck(){
		try {
			check(PropertiesUtil.getIP(),Integer.parseInt(PropertiesUtil.getPort()));
		} catch (PNXLicException e) {
			if("C0400000".equals(e.getErrorCode())||"C0400001".equals(e.getErrorCode())){
				throw sneakyThrow(new PNXLicException("C0400016"));
			}
			throw sneakyThrow(e);
		} catch (NetException e) {
			throw sneakyThrow(e);
		}
	}

	/** 不声明地重新抛出受检异常 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked after erasure, so the checked exception is thrown as-is without
		// callers declaring it. The RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}

}
