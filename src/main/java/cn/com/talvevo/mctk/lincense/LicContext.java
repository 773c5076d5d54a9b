/*
 * Implements the license steps as an application-wide singleton bound to an Android Context. A
 * stored license file is parsed and its signature checked against this device's id. Without one,
 * the address is validated, a request goes to a service chosen by PropertiesUtil.isPlatForm, and
 * the reply is checked and saved as the license file. verifySign is the shared gate, so a license
 * is written only after it passes.
 */
package cn.com.talvevo.mctk.lincense;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.pki.util.DevUtil;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.lincense.bean.Lic;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.signure.CheckerFactory;
import cn.com.talvevo.mctk.lincense.signure.CheckerInf;
import cn.com.talvevo.mctk.lincense.util.AsniUtil;
import cn.com.talvevo.mctk.lincense.util.JsonUtil;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.lincense.util.PropertiesUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicContext extends BaseLic{
	private String TAG=LicUtil.TAG;
	private static final String licName="mctk.lic";
	private Context mContext;
	private static LicContext lincenseContext;

	private LicContext() {
	}
	/**
	 * Synchronized so only one instance is created; each later call replaces the stored context
	 * with the one passed in.
	 */
	public static synchronized LicContext getLincenseContext(Context ctx){
		if(ctx==null){
			throw new NullPointerException("ctx is null");
		}
		if(lincenseContext==null){
			lincenseContext=new LicContext();
			lincenseContext.mContext=ctx;
		}else{
			if(ctx!=null)
				lincenseContext.mContext=ctx;
		}
		return lincenseContext;
	}

	@Override
	boolean isExistLic() {
		// Any PNXLicException from the file check is taken to mean there is no license, so this
		// returns false instead of failing.
		try {
			LicUtil.isExistAsniFile(mContext);
			return true;
		} catch (PNXLicException e) {
			MLog.e(TAG, "isExistLic", e);
			return false;
		}
	}

	/* 验证已有的lic签名
	 */
	@Override
	void verifyLic() throws PNXLicException{
		Lic lic=AsniUtil.parseAsni(mContext);
		verifySign(lic);
	}

	@Override
	void verifyParam(String ip, int port)throws PNXLicException{
		if(TextUtils.isEmpty(ip)){
			throw new PNXLicException("C0400000");
		}
		if(port<=0){
			throw new PNXLicException("C0400001");
		}
	}
	/** register with the organisation: the organisation goes with the licence request */
	public final void check_andorg(String ip, int port, String orgName, String orgCode) throws PNXLicException, NetException {
		LicUtil.setOrg(orgName, orgCode);
		check(ip, port);
	}

	public boolean check_andorg_exitL() {
		return isExistLic();
	}
	private static final String RESULT_SUCESS_CODE="true";
	private static final String GATEWAY_LIC_SERVNAME="mctkService";
	private static final String PLATFORM_LIC_SERVNAME="api/JabQueryService/v1/jab/mctkService";
	/* 下载lic 根据ip port 去服务端获取lic
	 */
	@Override
	void downLoadLic(String ip, int port) throws PNXLicException,NetException{
		//请求参数  xml
		String bodyParam=LicUtil.requestXml(mContext);
		Map<String, String> headerParam=new HashMap<String, String>();
		headerParam.put("User-Agent", "Example Http Client/Android");
		String serviceName=null;
		// Platform mode uses the longer service path with an application/xml body type; otherwise
		// the gateway name with text/xml is used.
		if(PropertiesUtil.isPlatForm()){
			StringBuffer sb=new StringBuffer("https://");
			sb.append(ip).append(":").append(port).append("/");
			sb.append(PLATFORM_LIC_SERVNAME);
			headerParam.put("Content-Type", "application/xml;charset=UTF-8");
			serviceName=PLATFORM_LIC_SERVNAME;

		}else{
			StringBuffer sb=new StringBuffer("https://");
			sb.append(ip).append(":").append(port).append("/").append(GATEWAY_LIC_SERVNAME);

			headerParam.put("Content-Type", "text/xml;charset=UTF-8");
			serviceName=GATEWAY_LIC_SERVNAME;
		}
		ConnectParam param=new ConnectParam(ip, port, serviceName, 1);
		param.setHeaderParams(headerParam);
		param.setBodyParams(bodyParam);
		byte[] response= NetExecutors.getHttpExecutor().execute(param);
		JsonUtil.parseJson(response);
		Lic lic=LicUtil.parseXml(response);
		// isAuthPass throws for a null Lic or for a result other than "true", so getting past it
		// means the request succeeded.
		if(!isAuthPass(lic))
		{
			return;
		}
		// Whatever key list the reply carried is replaced by the single key from AsniUtil.getCert,
		// so the signature is checked only against that key before the file is created.
		List<JKey> JkeyList=new ArrayList<JKey>();
		JkeyList.add(AsniUtil.getCert());
		lic.setPubkeyList(JkeyList);
		verifySign(lic);
		createAsniFile(lic);
	}

	/**
	 * 
	 * 验证lic有效期
	 * @throws PNXLicException 
	 */
	@Override
	boolean verifyLicSingure2Date() throws PNXLicException {
		// Each checker runs in order, and an exception from any one stops the loop. When all
		// finish the method returns false; it returns true only when the factory gives no list.
		List<CheckerInf> checkerList=CheckerFactory.getCheckerList();
		if(checkerList !=null){
			for (CheckerInf checker : checkerList) {
				checker.check();
			}
		}else{
			return true;
		}
		return false;
	}
	/**
	 * 
	 * 判断请求是否成功
	 * @param lic lic
	 * @return 成功返回true，失败就抛出异常
	 * @throws PNXLicException
	 */
	private boolean isAuthPass(Lic lic) throws PNXLicException{
		if(lic==null){
			throw new PNXLicException("C0400002");
		}else if(!RESULT_SUCESS_CODE.equals(lic.getResult())){
			throw new PNXLicException("C0400004",lic.getErrorMessage());
		}
		return true;
	}
	/**
	 * 
	 * 验证lic签名，失败就抛出异常
	 * @param lic lic
	 * @throws PNXLicException
	 */
	private void verifySign(Lic lic) throws PNXLicException{
		// The checks run in order, so the first missing piece decides the code. An empty signature
		// gives C0400007, no keys gives C0400008, and an empty hard id gives C0400009. A hard id
		// that differs from DevUtil.getDevIDFilter for this context gives C0400011.
		if(TextUtils.isEmpty(lic.getSignature())){
			throw new PNXLicException("C0400007");
		}else if(lic.getPubkeyList()==null||lic.getPubkeyList().size()==0){
			throw new PNXLicException("C0400008");
		}else if(TextUtils.isEmpty(lic.getHardId())){
			throw new PNXLicException("C0400009");
		}else if(!DevUtil.getDevIDFilter(mContext).equals(lic.getHardId())){
			throw new PNXLicException("C0400011");
		}
		JCrypto jcrypto=JCrypto.getInstance();
		Session session=null;
		boolean verifyResult=false;
		try {
			// A failure to initialise or open the JSOFT_LIB session becomes C0400006, and the
			// library's message appears only in the log.
			jcrypto.initialize("JSOFT_LIB", null);
			session=jcrypto.openSession("JSOFT_LIB");
		} catch (PKIException e) {
			MLog.e(TAG, "verifySign", e);
			throw new PNXLicException("C0400006");
		}
		// Keys are tried in list order against the hard id bytes and the Base64-decoded signature.
		// An RSA_Public key uses SHA1withRSAEncryption and any other type uses
		// SM3withSM2Encryption, and a PKIException counts as a failure for that key. For example,
		// with an RSA key that fails and then an SM2 key that passes, one failure is logged, the
		// loop breaks on the SM2 success, and nothing is thrown.
		for (JKey jKey : lic.getPubkeyList()) {
			try {
				if("RSA_Public".equalsIgnoreCase(jKey.getKeyType())){
					verifyResult=session.verifySign(new Mechanism("SHA1withRSAEncryption"), jKey, lic.getHardId().getBytes(), Base64.decode(lic.getSignature()));
				}else{
					verifyResult=session.verifySign(new Mechanism("SM3withSM2Encryption"), jKey, lic.getHardId().getBytes(), Base64.decode(lic.getSignature()));
				}
			} catch (PKIException e) {
				MLog.e(TAG, String.format("verifySign[%s]",jKey.getKeyType()), e);
			}
			if(verifyResult){
				MLog.e(TAG, String.format("verifySign is success[%s]",jKey.getKeyType()));
				break;
			}else{
				MLog.e(TAG, String.format("verifySign is fail[%s]",jKey.getKeyType()));

			}
		}
		if(!verifyResult){
			MLog.e(TAG, "all verifySign is fail =>C0400005");
			throw new PNXLicException("C0400005");
		}
	}

	/**
	 * 
	 * 生成lic文件
	 * @param lic lic
	 */
	private void createAsniFile(Lic lic){
		AsniUtil.createAsniFile(lic, mContext);
	}

}
