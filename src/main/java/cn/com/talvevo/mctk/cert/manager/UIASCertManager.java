/*
 * Manages a client's certificates. It lists entries from the installed certificate handler plus
 * SM2 certificates cached as .cer files, deletes them, changes their passwords, and enrolls new
 * RSA and/or SM2 certificates through HTTP form posts to a CA server. setCertHandler must run
 * first, because every other operation goes through certHandler, and whether it is a SoftHandler
 * or a HardHandler decides alias naming, listing and cleanup. Enrollment builds a subject from
 * mCode and has the handler generate a P10. It derives an alias as the Base64 SHA1 of the P10's
 * public key, posts to mbl/applyAndDownload.do, and saves the issued certificate whose public-key
 * digest equals that alias. Failed enrollments delete the new key material in finally blocks;
 * successful ones remove the certificate named by the response's old serial number.
 */
package cn.com.talvevo.mctk.cert.manager;

import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.handler.SoftHandler;
import cn.com.talvevo.mctk.cert.pojo.ApplyResult;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.CertReturnResult;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UIASCertManager extends BaseManager {
	private String TAG = this.getClass().getSimpleName();
	
	/**
	 * Stays null until setCertHandler is called; every listing, deletion, password change and
	 * enrollment dereferences it.
	 */
	ICertHandler certHandler = null;
	
	/**
	 * The inherited bind and context are handed over once, at this point, so a later reassignment
	 * of those fields is not forwarded to the handler.
	 */
	public void setCertHandler(ICertHandler ICertHandler){
		this.certHandler = ICertHandler;
		certHandler.setBind(bind);
		certHandler.setContext(context);
	}
	
	/**
	 * SoftHandler lists keystore entries except the "_dle" ones, which tranceKeyEntry attaches to
	 * their base entry as the encryption certificate, and then appends the SM2 certificates found
	 * in the cache directory. HardHandler lists every keystore entry and no cached files. Any
	 * other handler type contributes nothing. A null keystore list still yields the cached SM2
	 * entries for SoftHandler.
	 */
	public List<CertEntry> getCertList() throws PNXCertException{
		List<KeyEntry> keyEntryList = getKeyEntryList();
		
		List<CertEntry> certList = new ArrayList<CertEntry>();
		if(keyEntryList!=null){
			CertEntry certEntry = null;
			for (KeyEntry keyEntry : keyEntryList) {
				if (certHandler instanceof SoftHandler) {
					// lastIndexOf returns -1 only when "_dle" occurs nowhere in the alias, so
					// "abc_dle" and "abc_dlex" are both skipped, not only aliases ending in it.
					if (keyEntry.getAilas().lastIndexOf("_dle") == -1) {
						certEntry = tranceKeyEntry(keyEntry);
						certList.add(certEntry);
					}
				} else if (certHandler instanceof HardHandler) {
					certEntry = tranceKeyEntry(keyEntry);
					certList.add(certEntry);
				}
			}
		}
		if(certHandler instanceof SoftHandler){
			List<CertEntry> sm2CertList = loadSM2Certs();
			certList.addAll(sm2CertList);
		}
		return certList;
	}
	
	/**
	 * Calls reset() before every keystore query. An IOException becomes C0100001 and anything else
	 * becomes C0100002, so callers only see PNXCertException.
	 */
	private List<KeyEntry> getKeyEntryList() throws PNXCertException {
		reset();
		List<KeyEntry> keyEntryList;
		try {
			keyEntryList = certHandler.getKeyEntryList();
		} catch (IOException e) {
			MLog.e("getKeyEntryList", "IOException", e);
			throw new PNXCertException("C0100001", e);
		} catch (Exception e) {
			MLog.e("getKeyEntryList", "Exception", e);
			throw new PNXCertException("C0100002", e);
		}
		
		return keyEntryList;
	}
	
	/**
	 * Copies the certificate fields, then looks up the paired encryption entry. HardHandler uses
	 * the same alias, while SoftHandler appends "_dle", matching the entries getCertList skips.
	 * Lookup errors are only logged, so the entry is still returned, just without Base64EncCert.
	 */
	private CertEntry tranceKeyEntry(KeyEntry keyEntry){
		CertEntry certEntry = new CertEntry();
		certEntry.setAilas(keyEntry.getAilas());
		setCertEntry(certEntry, keyEntry.getCert());
		
		if(certHandler instanceof HardHandler){
			try {
				KeyEntry doubleKeyEntry = certHandler.getPublicEncKeyEntry(certEntry.getAilas());
				if(doubleKeyEntry!=null){
					certEntry.setBase64EncCert(new String(Base64.encode(doubleKeyEntry.getCert().getEncoded())));
				}
				
			}catch (Throwable e) {
				MLog.e(TAG, "HardHandler tranceKeyEntry", e);
			}
		}else if(certHandler instanceof SoftHandler){
			try {
				KeyEntry doubleKeyEntry = certHandler.getPublicEncKeyEntry(certEntry.getAilas()+"_dle");
				if (doubleKeyEntry != null && doubleKeyEntry.getCert() != null) {
					certEntry.setBase64EncCert(new String(Base64.encode(doubleKeyEntry.getCert().getEncoded())));
				}
			}catch (Throwable e) {
				MLog.e(TAG, "SoftHandler tranceKeyEntry", e);
			}
		}
		
		try {
			// The public key type decides the label: a type such as "SM2" gives "SM2", and any
			// type not starting with "SM" gives "RSA". If reading the key throws, the key type
			// stays unset.
			if (keyEntry.getCert().getPublicKey().getKeyType().startsWith("SM")) {
				certEntry.setKeyType("SM2");
			} else {
				certEntry.setKeyType("RSA");
			}
		} catch (Exception e) {
			MLog.e(TAG, "tranceKeyEntry", e);
		}

		return certEntry;
	}
	
	/**
	 * Scans the cache directory for .cer files and keeps only those CommonUtil.isSM2Cert accepts.
	 * The alias is built from the certificate's public-key digest rather than the file name. One
	 * unreadable file aborts the whole scan with C0100001, so no partial list is returned.
	 */
	private List<CertEntry> loadSM2Certs() throws PNXCertException {
		List<CertEntry> sm2CertList = new ArrayList<CertEntry>();
		CertEntry certEntry;
		File[] sm2Certs = FileUtil.loadFilesByEXT(PNXConfigConstant.CACHEDIR,
				".cer").toArray(new File[0]);
		X509Cert sm2Cert;
		try {
			for (File cert : sm2Certs) {
				// The stream is closed in the finally block even when X509Cert parsing throws.
				FileInputStream certIn = new FileInputStream(cert);
				try {
					sm2Cert = new X509Cert(certIn);
				} finally {
					certIn.close();
				}
				if (CommonUtil.isSM2Cert(sm2Cert)) {
					certEntry = new CertEntry();
					// 检查base64
					certEntry.setAilas(FileUtil.convertBase64Biagonal(getAlias(sm2Cert.getPublicKey())));
					setCertEntry(certEntry, sm2Cert);
					certEntry.setKeyType("SM2");
					// only the trailing extension is swapped for the encryption certificate
					String doubleCertPath = cert.getAbsolutePath().replaceAll("\\.cer$", ".doublecer");
					File doubleCertFile = new File(doubleCertPath);
					if(doubleCertFile.exists()){
						X509Cert doubleCert;
						FileInputStream doubleCertIn = new FileInputStream(doubleCertFile);
						try {
							doubleCert = new X509Cert(doubleCertIn);
						} finally {
							doubleCertIn.close();
						}
						certEntry.setBase64EncCert(new String(Base64.encode(doubleCert.getEncoded())));
					}
					sm2CertList.add(certEntry);
				}
			}
		} catch (Exception e) {
			MLog.e("loadSM2Certs", "Exception", e);
			throw new PNXCertException("C0100001", e);
		}
		MLog.d("SM2 Certs num", sm2CertList.size()+" ");
		return sm2CertList;
	}
	
	/**
	 * The expire flag is derived from notAfter through differentDaysByMillisecond. A failed Base64
	 * encoding is only logged, leaving base64Cert unset while the other fields are filled.
	 */
	private void setCertEntry(CertEntry certEntry, X509Cert x509Cert){
		certEntry.setIssuer(x509Cert.getIssuer());
		certEntry.setNotAfter(x509Cert.getNotAfter());
		certEntry.setNotBefore(x509Cert.getNotBefore());
		certEntry.setSerialNumber(x509Cert.getSerialNumber());
		certEntry.setSubject(x509Cert.getSubject());
		certEntry.setVersion(x509Cert.getVersion());
		certEntry.setSignalGid(x509Cert.getSignatureAlgName());
		certEntry.setStringSerialNumber(x509Cert.getStringSerialNumber());
		certEntry.setExpireFlag(differentDaysByMillisecond(certEntry.getNotAfter()));
		try {
			certEntry.setBase64Cert(new String(Base64.encode(x509Cert.getEncoded())));
		} catch (PKIException e1) {
			MLog.e("setCertEntry", "PKIException", e1);
		}
	
	}
	
	/**
	 * Initializes JSOFT_LIB before opening a session, then returns the Base64 SHA1 of the raw key
	 * bytes. SHA1 gives 20 bytes, which encode to a 28-character Base64 string. Digest failures
	 * become C0100109.
	 */
	private String getAlias(JKey pk) throws PNXCertException{
		String ailas = "";
		try {
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
			byte[] bres = session.digest(new Mechanism("SHA1"), pk.getKey());
			ailas = new String(Base64.encode(bres));
		} catch (PKIException e) {
			MLog.e("getAlias", "generate Cert pubkey digest PKIException", e);
			throw new PNXCertException("C0100109", e);
		}
		return ailas;
	}
	
	/**
	 * Returns "" for a null date, "2" once notAfter has passed, "3" when 30 days or fewer remain,
	 * and "1" otherwise. For example, notAfter 10 days ahead gives 864,000,000 ms, which is within
	 * the limit, so the result is "3".
	 */
	public String differentDaysByMillisecond(Date date) {
		if (date == null) {
			return "";
		}
		Date nowDate = new Date();
		long miSeconds = date.getTime() - nowDate.getTime();
		if (miSeconds < 0) {
			return "2";
		}
		// The L suffix keeps the product in long arithmetic: 30 days is 2,592,000,000 ms, which
		// exceeds Integer.MAX_VALUE (2,147,483,647) and would wrap to a negative int.
		if (miSeconds <= 30L * 24 * 60 * 60 * 1000) {
			return "3";
		} else {
			return "1";
		}
	}
	
	/**
	 * Tries the SM2 file stores first and falls back to the handler's keystore only when
	 * deleteSM2Cert finds nothing under the alias. PNXClientException keeps its code and
	 * description; any other unexpected exception becomes C0100301.
	 */
	public boolean deleteCert(String alias) throws PNXCertException {
		reset();
		boolean delSuccess = false;
		try {
			if(deleteSM2Cert(alias)){
				return true;
			}
			delSuccess = certHandler.delKeyEntry(alias);
		} catch (PNXCertException e){
			MLog.e("deleteCert", "deleteCert PNXCertException", e);
			throw e;
		} catch (PNXClientException e){
			MLog.e("deleteCert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(),e.getErrorDesc());
		} catch (Exception e){
			MLog.e("deleteCert", "deleteCert exception", e);
			throw new PNXCertException("C0100301", e);
		}
		
		return delSuccess;
	}
	
	/**
	 * Returns false only when neither the alias's .p12 file nor its split files exist. Otherwise
	 * it deletes the signing .cer plus either the .p12 or the single split files, then does the
	 * same for the double variants, and always returns true.
	 */
	private boolean deleteSM2Cert(String alias) throws PNXCertException {
		String pkSm2 = FileUtil.buildFilePathByChdir(alias, ".p12");
		if(!FileUtil.isFileExist(pkSm2)){
			if(!CertFileUtil.isSm2SplitFileExists(alias)){
				return false;
			}
		}
		String certSm2 = FileUtil.buildFilePathByChdir(alias, ".cer");
		FileUtil.deleteFile(certSm2);
		if(FileUtil.isFileExist(pkSm2)){
			FileUtil.deleteFile(pkSm2);
			MLog.i("SM2Cert", "rm p alias:" + alias);
		}else{
			MLog.i("Split singleSM2Cert", "rm p alias:" + alias);
			CertFileUtil.deleteSignleSplitFile(alias);
		}
		
		pkSm2 = FileUtil.buildFilePathByChdir(alias, ".doublep12");
		certSm2 = FileUtil.buildFilePathByChdir(alias, ".doublecer");
		FileUtil.deleteFile(certSm2);
		// When .doublep12 is absent, the double split deletion runs without first checking that
		// split double files exist.
		if(FileUtil.isFileExist(pkSm2)){
			FileUtil.deleteFile(pkSm2);
			MLog.i("SM2Cert", "rm dp alias:" + alias);
		}else{
			MLog.i("Split doubleSM2Cert", "rm p alias:" + alias);
			CertFileUtil.deleteDoubleSplitFile(alias);
		}
		
		return true;
	}
	
	/**
	 * Handles three storage forms in priority order: a .p12 file with an optional .doublep12,
	 * split files with .jit and an optional .doublejit extension, or the handler's own keystore.
	 * The old password is checked by loading the key entry with it. The double file is updated
	 * only after the first update succeeds, and the returned flag reflects the last update
	 * performed.
	 */
	public boolean changeCertPwd(String alias, String oldPwd, String newPwd){
		boolean changePwdSuccess = false;
		reset();
		try {
			String pkSm2 = FileUtil.buildFilePathByChdir(alias, ".p12");
			if(FileUtil.isFileExist(pkSm2)){
				KeyEntry ke = null;
				// The rethrow hands the exception unchanged to the outer handlers, which map
				// PKIException to C0100401 and anything else to C0100402.
				try {
					ke = CertFileUtil.loadSM2KeyEntry(oldPwd, pkSm2, context, bind);
				} catch (Exception e) {
					throw e;
				}
				
				changePwdSuccess =  certHandler.updateSM2Pwd(ke, pkSm2, newPwd);
				if(changePwdSuccess){
					pkSm2 = FileUtil.buildFilePathByChdir(alias, ".doublep12");
					if(FileUtil.isFileExist(pkSm2)){
						KeyEntry keDle = CertFileUtil.loadSM2KeyEntry(oldPwd, pkSm2, context, bind);
						if(keDle != null){
							// Overwrites the first result, so the method reports the double file's
							// outcome; when keDle is null, the earlier true is kept.
							changePwdSuccess =  certHandler.updateSM2Pwd(keDle, pkSm2, newPwd);
							MLog.i("changeCertPwd", "...dle success");
						}
					}
				}
				
			}else if(CertFileUtil.isSm2SplitFileExists(alias)){
				KeyEntry ke = null;
				try {
					ke = CertFileUtil.loadSM2SplitFile(alias, oldPwd, context, bind);
				} catch (Exception e) {
					throw e;
				}
				String jitPath = ".jit";
				changePwdSuccess = updateSM2Pwd(alias, jitPath, newPwd, ke);
				if (changePwdSuccess) {
					jitPath = ".doublejit";
					boolean isExit = CertFileUtil.isSm2SplitFileExists(alias,
							jitPath);
					if (isExit) {
						KeyEntry keDle = CertFileUtil.loadSM2SplitFile(alias,
								oldPwd, context, bind, jitPath);
						if (keDle != null) {
							changePwdSuccess = updateSM2Pwd(alias, jitPath,
									newPwd, keDle);
							MLog.i("changeCertPwd",
									"sm2doubleSplitpwdcert...dle success");
						}
					}
				}
			} else {
				changePwdSuccess = certHandler.changePassword(alias,
						oldPwd, newPwd);
			}
			
		}catch (PNXCertException e){
			MLog.e("changeCertPwd", "PNXCertException", e);
			throw sneakyThrow(e);
		}catch (PKIException e) {
			MLog.e("changeCertPwd", "changeCertPwd PKIException", e);
			throw sneakyThrow(new PNXCertException("C0100401", e));
		} catch (Exception e) {
			MLog.e("changeCertPwd", "changeCertPwd exception", e);
			throw sneakyThrow(new PNXCertException("C0100402", e));
		}
		
		return changePwdSuccess;
	}
	
	/**
	 * A split key is stored in three parts named alias_1, alias_2 and alias_3 with the given
	 * extension, and each part is rewritten with the same KeyEntry. For alias "k" and ".jit", the
	 * parts are built from "k_1", "k_2" and "k_3". All three updates run before the results are
	 * combined, so one failure does not stop the others.
	 */
	private boolean updateSM2Pwd(String alias, String path, String newPwd,
			KeyEntry ke) throws PKIException, IOException {
		String sm2Byte = alias + "_1";

		String jitPath = FileUtil.buildFilePathByChdir(sm2Byte, path);
		boolean changePwdSuccess1 = certHandler.updateSM2Pwd(ke, jitPath, newPwd);

		sm2Byte = alias + "_2";
		jitPath = FileUtil.buildFilePathByChdir(sm2Byte, path);
		boolean changePwdSuccess2 = certHandler.updateSM2Pwd(ke, jitPath, newPwd);

		sm2Byte = alias + "_3";
		jitPath = FileUtil.buildFilePathByChdir(sm2Byte, path);
		boolean changePwdSuccess3 = certHandler.updateSM2Pwd(ke, jitPath, newPwd);
		return changePwdSuccess1 && changePwdSuccess2 && changePwdSuccess3;
	}
	
	/**
	 * Posts "mId=" plus the value as a form body to mbl/toApply.do. An empty mId gives C0100126,
	 * an empty reply gives C0100133, and a reply whose JSON is not successful gives C0100127 with
	 * the server's message.
	 */
	public ApplyResult sendSmsWithIdentifyCode(String mId, String ip, int port) throws PNXCertException, NetException {
		ApplyResult result = null;
		if(TextUtils.isEmpty(mId)){
			throw new PNXCertException("C0100126");
		}
		
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Content-Type", "application/x-www-form-urlencoded");
		ConnectParam connectParam = new ConnectParam(ip, port, "mbl/toApply.do", 0);
		connectParam.setHeaderParams(headerParams);
		connectParam.setBodyParams("mId="+mId);
		
		byte[] bytes = NetExecutors.getHttpExecutor().execute(connectParam);
		if (bytes == null || bytes.length == 0) {
			throw new PNXCertException("C0100133");
		}
		String response = null;
		try {
			response = new String(bytes, "UTF-8");
			MLog.i("parserResponse", "parserCertResponse OUTPARAM:" + response);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this catch does not run in
			// practice.
			e.printStackTrace();
		}
		result = JSON.parseObject(response, ApplyResult.class);
		if(!result.isSuccess()){
			throw new PNXCertException("C0100127", result.getMessage());
		}
		
		return result;
	}

	/**
	 * Stores the password in the handler before generating the key pair, so the handler can
	 * protect the key it creates. Every response in the array must pass verfiyCertResponseFail.
	 * The first failing response returns false, and because success is still false the finally
	 * block removes the key material under the new alias.
	 */
	public boolean genSM2Cert(String mCode, String password, String ip, int port) throws PNXCertException, NetException{
		String p10Alias = null;
		P10RequestData p10 = null;
		CertResponse certResponse = null;
		boolean success = false;
		reset();
		try {
			certHandler.setPrivateKeyPassWord(password);
			p10 = genSM2P10(mCode, 1024);
			
			p10Alias = genP10Alias(p10.getP10Request());
			MLog.i("p10alias", "sm2 p10alias:"+p10Alias);
			CertReturnResult result = requestCertsFromCA(mCode, p10.getP10Request(), p10.getP10Request(), ip, port);
			for (CertResponse cs : result.getArray()) {
				certResponse = cs;
				// Responses are validated and saved one at a time, so earlier responses in the
				// array may already be saved when a later one fails.
				if(!verfiyCertResponseFail(certResponse, "SM2", true)){
					saveSM2Cert(certResponse, p10Alias, password, p10.getCKID(), true);
				}else{
					return false;
				}
			}
			success = true;
			
		}catch (PNXCertException e) {
			MLog.e("genSM2Cert", "request SM2 cert PNXCertException", e);
			throw e;
		}catch (NetException e) {
			MLog.e("genSM2Cert", "request SM2 cert NetException", e);
			throw e;
		}catch (PNXClientException e) {
			MLog.e("genSM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("genSM2Cert", "request SM2 cert Exception", e);
			// PKIException keeps its own code and description where present; an empty code becomes
			// C1111111 and an empty description becomes the exception's toString().
			if (e instanceof PKIException) {
				String errCode = ((PKIException) e).getErrCode();
				if (TextUtils.isEmpty(errCode)) {
					errCode = "C1111111";
				}
				String errDesc = ((PKIException) e).getErrDesc();
				if (TextUtils.isEmpty(errDesc)) {
					errDesc = e.toString();
				}
				throw new PNXCertException(errCode, errDesc, e);
			} else {
				throw new PNXCertException("C0100103", e);
			}
			
		}finally{
			// on failure, remove what was generated for this request
			if(!success){
				if(p10Alias!=null){
					// HardHandler keys are removed by the CKID the handler reported, and soft keys
					// by the digest alias they were saved under.
					if(certHandler instanceof HardHandler){
						if(p10!=null){
							deleteExistCert(p10.getCKID());
						}
					}else{
						deleteExistCert(p10Alias);
					}
				}else if(certResponse!=null&&!TextUtils.isEmpty(certResponse.getOldCertSn())){
					delOldCert(certResponse.getOldCertSn());
				}
			}
		}
		// Runs only after the try block completes without exception or early return. Only the last
		// response's old serial is used, because certResponse holds the last array element.
		if(certResponse!=null&&!TextUtils.isEmpty(certResponse.getOldCertSn())){
			delOldCert(certResponse.getOldCertSn());
		}
		return true;
	}
	
	/**
	 * Follows the same flow as genSM2Cert with a caller-chosen key size and RSA validation. Unlike
	 * genSM2Cert, it does not call reset(), and a PKIException is not mapped by its own code but
	 * falls to C0100103.
	 */
	public boolean genRSACert(String mCode, String password, String ip, int port, int keySize) throws PNXCertException, NetException{
		String p10Alias = null;
		P10RequestData p10 = null;
		CertResponse certResponse = null;
		boolean success = false;
		
		try{
			MLog.i("CertSize", "keySize:"+keySize);
			certHandler.setPrivateKeyPassWord(password);
			p10 = genRSAP10(mCode, keySize);
			p10Alias = genP10Alias(p10.getP10Request());
			MLog.e("p10alias", p10Alias);
			CertReturnResult result = requestCertsFromCA(mCode, p10.getP10Request(), p10.getP10Request(), ip, port);
			for (CertResponse cs : result.getArray()) {
				certResponse = cs;
				if(!verfiyCertResponseFail(certResponse, "RSA",true)){
					saveRSACert(certResponse, p10Alias, p10.getCKID(),true,null);
				}else{
					return false;
				}
			}
			success = true;
			
		}catch (PNXCertException e) {
			MLog.e("genRSACert", "request RSA cert PNXCertException", e);
			throw e;
		}catch (NetException e) {
			MLog.e("genRSACert", "request RSA cert NetException", e);
			throw e;
		}catch (PNXClientException e) {
			MLog.e("genRSACert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		}catch (Exception e) {
			MLog.e("genRSACert", "request RSA cert Exception", e);
			throw new PNXCertException("C0100103", e);
		}finally{
			// on failure, remove what was generated for this request
			if(!success){
				if(p10Alias!=null){
					if(certHandler instanceof HardHandler){
						if(p10!=null){
							deleteExistCert(p10.getCKID());
						}
					}else{
						deleteExistCert(p10Alias);
					}
				}else if(certResponse!=null&&!TextUtils.isEmpty(certResponse.getOldCertSn())){
					delOldCert(certResponse.getOldCertSn());
				}
			}
		}
		if(certResponse!=null&&!TextUtils.isEmpty(certResponse.getOldCertSn())){
			delOldCert(certResponse.getOldCertSn());
		}
		
		return true;
	}
	/***
	 * 生产SM2公私钥对
	 */
	private P10RequestData genSM2P10(String mCode, int keySize) throws PNXCertException{
		String subject = createSubject(mCode);
		
		P10RequestData p10 = null;
		//生产SM2公私钥对
		try {
			p10 = certHandler.genP10Request(subject, "SM2", keySize);
		}catch (PNXCertException e){
			MLog.e("genSM2P10", "generate SM2 P10 requestData PNXCertException", e);
			throw e;
		} catch (Exception e) {
			MLog.e("genSM2P10", "generate SM2 P10 requestData Exception", e);
			throw new PNXCertException("C0100107", e);
		}
		return p10;
	}
	/**
	 * 生成RSA公私钥对，设置证书主体
	 */
	private P10RequestData genRSAP10(String mCode, int keySize, String subject) throws PNXCertException{
		P10RequestData p10 = null;
		try {
			p10 = certHandler.genP10RequestWithSubject(mCode, "RSA", keySize, subject);
		} catch (PNXCertException e) {
			MLog.e("genRSAP10", "genRSAP10 RSA P10 requestData PNXCertException", e);
			throw e;
		} catch (Exception e) {
			MLog.e("genRSAP10", "genRSAP10 RSA P10 requestData Exception", e);
			throw new PNXCertException("C0100108", e);
		}
		return p10;
	}
	
	/**
	 * 生成RSA公私钥对
	 */
	private P10RequestData genRSAP10(String mCode, int keySize) throws PNXCertException{
		String subject = createSubject(mCode);
		
		P10RequestData p10 = null;
		//生产RSA公私钥对
		try {
			p10 = certHandler.genP10Request(subject, "RSA", keySize);
		} catch(PNXCertException e){
			MLog.e("genRSAP10", "PNXCertException", e);
			throw e;
		} catch (Exception e) {
			MLog.e("genRSAP10", "generate RSA P10 requestData Exception", e);
			throw new PNXCertException("C0100108", e);
		}
		
		return p10;
	}
	
	
	
	/**
	 * Parses the P10 text and digests its public key exactly as getSoftAlias digests a
	 * certificate's key. This equality is what lets saveSM2Cert and saveRSACert pick the issued
	 * certificate that belongs to this request. The text is converted with the platform default
	 * charset.
	 */
	private String genP10Alias(String p10Requst) throws PNXCertException {
		String ailas = "";
		try {
			// 对P10请求进行解析
			Session p10Session = JCrypto.getInstance().openSession("JSOFT_LIB", null);
			PKCS10 pkcs10 = new PKCS10(p10Session);
			pkcs10.load(p10Requst.getBytes());

			// 获取公钥
			JKey pubKey = pkcs10.getPubKey();
			byte[] bres = p10Session.digest(new Mechanism("SHA1"), pubKey.getKey());
			ailas = new String(Base64.encode(bres));
		} catch (PKIException e) {
			MLog.e("genP10Alias", "generate P10 pubkey digest PKIException", e);
			throw new PNXCertException("C0100109", e);
		}
		return ailas;
	}
	
	/**
	 * An empty mCode is rejected with C0100102 before any key is generated, and the subject is
	 * assembled from a "CN=" prefix, mCode and ",C=CN".
	 */
	private String createSubject(String mCode) throws PNXCertException{
		if(CommonUtil.isEmpty(mCode)){
			throw new PNXCertException("C0100102");
		}
		MLog.i("cert Credential", mCode);
		return CommonUtil.buildString("CN=", mCode, ",C=CN");
	}
	
	/**
	 * Errors here are only logged, so cleanup in the enrollment finally blocks cannot replace the
	 * exception already being thrown.
	 */
	public void deleteExistCert(String ailas){
		try {
			if(deleteSM2Cert(ailas)){
				MLog.i("deleteCert", "alias:"+ ailas +",del sm2 soft cert success");
			}else{
				certHandler.delKeyEntry(ailas);
				MLog.i("deleteCert", "alias:"+ ailas +",del hard cert success");
			}
		} catch (Exception e){
			MLog.e(TAG, "deleteCert exception", e);
		}
	}
	/***
	 * 转换AndroidAttr
	 */
	private Map<String,String> getAndroidAttrMap(
			Map<CertAndroidAttrEnum, String> androidAttr) throws PNXCertException {
		Map<String,String> attrMap = null;
		
		if(androidAttr!=null){
			attrMap = new HashMap<String,String>();
			Iterator<Map.Entry<CertAndroidAttrEnum, String>> iter = androidAttr.entrySet().iterator();
			Map.Entry<CertAndroidAttrEnum, String> entry = null;
			while(iter.hasNext()){
				entry = iter.next();
				attrMap.put(entry.getKey().getAttr(), entry.getValue());
			}
			
			if(!attrMap.containsKey("deviceType")){
				throw new PNXCertException("C0100125");
			}
			
			String deviceID = "";
			try {
				deviceID = CommonUtil.genDeviceId(context);
			} catch (Exception e) {
				MLog.e("getAndroidAttrMap", "getAndroidAttrMap exception", e);
			}
			attrMap.put("deviceID", deviceID);
		}
		return attrMap;
	}
	
	/**
	 * Lists all certificates again and deletes only the first whose serial string matches
	 * case-insensitively, so "0A1B" matches "0a1b". Listing errors are only logged.
	 */
	private void delOldCert(String serialNumber) {
		try {
			List<CertEntry> certList = getCertList();
			if (certList != null) {
				for (CertEntry ce : certList) {
					MLog.d("delOldCert", "serialNumber1："+ce.getStringSerialNumber() + ",serialNumber2:" + serialNumber);
					if (ce.getStringSerialNumber().equalsIgnoreCase(serialNumber)) {
						MLog.e("delOldCert", "alias:" + ce.getAilas()+ ",success...");
						deleteExistCert(ce.getAilas());
						break;
					}
				}
			}
		} catch (PNXCertException e) {
			MLog.e("delOldCert", "PNXCertException", e);
		}
	}
	
	/**
	 * Callers pass the same P10 text as both p10 and double10. The values go into the form body as
	 * given. An empty reply gives C0100133, and a reply whose JSON is not successful gives
	 * C0100103 with the server's message.
	 */
	private CertReturnResult requestCertsFromCA(String mCode, String sm2P10, String sm2Double10, String ip, int port) throws PNXCertException, NetException{
		String inParam = "mCode="+mCode+"&p10="+sm2P10+"&double10="+sm2Double10;
		MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM:"+inParam);
		
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Content-Type", "application/x-www-form-urlencoded");
		ConnectParam connectParam = new ConnectParam(ip, port, "mbl/applyAndDownload.do", 0);
		connectParam.setHeaderParams(headerParams);
		connectParam.setBodyParams(inParam);
		
		byte[] bytes = NetExecutors.getHttpExecutor().execute(connectParam);
		
		if (bytes == null || bytes.length == 0) {
			throw new PNXCertException("C0100133");
		}
		
		String response = null;
		try {
			response = new String(bytes, "UTF-8");
			MLog.i("parserCertResponse", "parserCertResponse OUTPARAM:" + response);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		CertReturnResult result = JSON.parseObject(response, CertReturnResult.class);
		if(!result.isSuccess()){
			throw new PNXCertException("C0100103", result.getMessage());
		}
		
		return result;
	}

	/**
	 * Returns true and sets error code C0100105 when the response is unusable. A missing signing
	 * P7B always fails. When an encryption P7B is present and isNeedVerify is set, RSA also needs
	 * the encrypted session key, its algorithm and the encrypted private key, while other
	 * algorithms need only the encrypted private key. For example, an SM2 response with both P7Bs
	 * but no encrypted private key fails.
	 */
	public boolean verfiyCertResponseFail(CertResponse certResponse, String alg, boolean isNeedVerify) {
		boolean isFail = false;
		String signCert = certResponse.getP7b();
		String encCert = certResponse.getDoubleP7b();
		
		if(CommonUtil.isEmpty(signCert)){
			isFail = true;
			this.setErrorCode("C0100105");
		}else if(!CommonUtil.isEmpty(encCert)){
			if("RSA".equals(alg)){
				if(isNeedVerify&&(
						CommonUtil.isEmpty(certResponse.getDoubleEncryptedSessionKey())
						||CommonUtil.isEmpty(certResponse.getSessionKeyAlg())
						||CommonUtil.isEmpty(certResponse.getDoubleEncryptedPrivateKey()))
				){
					isFail = true;
					this.setErrorCode("C0100105");
				}
			}else if(isNeedVerify&&CommonUtil.isEmpty(certResponse.getDoubleEncryptedPrivateKey())){
				isFail = true;
				this.setErrorCode("C0100105");
			}
			
		}
		return isFail;
	}
	
	/***
	 * 保存SM2证书
	 */
	private void saveSM2Cert(CertResponse certResponse, String sm2Ailas, String password, String ckId, boolean isNeedPri) throws Exception{
		X509Cert[] x509Certs = getP7bCert(certResponse, false);
		
		String sm2Subject;
		X509Cert[] encCerts = null;
		for (X509Cert x509Cert : x509Certs) {
			sm2Subject = getSoftAlias(x509Cert.getPublicKey());
			 //条件成熟 生成证书 （条件为证书base64摘要相等）
			if (sm2Ailas.equals(sm2Subject)) {
				if (certResponse.getDoubleP7b() != null
						&& !certResponse.getDoubleP7b().isEmpty()) {
					encCerts = getP7bCert(certResponse, true);
					for (X509Cert encCert : encCerts) {
						if (x509Cert.getSubject().equals(encCert.getSubject())) {
							MLog.i("DoubleCert", "create subject=>"
									+ x509Cert.getSubject() + ",cert ing");
							byte[] sm2DoubleKeyStatus = null;
							if(isNeedPri){
								sm2DoubleKeyStatus = Base64
										.decode(certResponse
												.getDoubleEncryptedPrivateKey());
							}
							certHandler.saveSM2DoubleCert(ckId, x509Cert,
									encCert, sm2DoubleKeyStatus, password,
									sm2Ailas, isNeedPri);
							break;
						}
					}
					break;
				} else {
					MLog.i("signleCert", "create subject=>"
							+ x509Cert.getSubject() + ",cert ing");
					certHandler.saveSM2Cert(ckId, x509Cert, password, sm2Ailas, isNeedPri);
					break;
				}
			}
		}
	}

	/**
	 * Parses the bytes of either the encryption P7B or the signing P7B, chosen by isFromDouble,
	 * into the certificate array.
	 */
	private X509Cert[] getP7bCert(CertResponse certResponse, boolean isFromDouble) throws PKIException{
		String certOfp7b = null;
		if(isFromDouble){
			certOfp7b = certResponse.getDoubleP7b();
		}else{
			certOfp7b = certResponse.getP7b();
		}
		P7B p7b = new P7B();
		X509Cert[] x509Certs = p7b.parseP7b(certOfp7b.getBytes());
		return x509Certs;
	}
	
	/***
	 * 保存RSA证书
	 */
	private void saveRSACert(CertResponse certResponse, String p10Alias, String password, boolean isNeedPri, JKeyPair jKeyPair ) throws Exception{
		X509Cert[] x509Certs = getP7bCert(certResponse, false);
		if (x509Certs == null) {
			return;
		}
		
		String softAlias;
		X509Cert[] encCerts = null;
		for(int i = 0; i < x509Certs.length; i++){
			softAlias = getSoftAlias(x509Certs[i].getPublicKey());
			//条件成熟 生成证书 （条件为证书base64摘要相等）
			if(p10Alias.equals(softAlias)){
				
				if(certResponse.getDoubleP7b() != null && !certResponse.getDoubleP7b().isEmpty() ){
					encCerts = getP7bCert(certResponse, true);
					boolean exist1 = false;
					for (X509Cert encCert : encCerts) {
						if (x509Certs[i].getSubject().equals(encCert.getSubject())) {
							// 证书链中与签名证书匹配的加密证书
							certHandler.saveDoubleCert(password, x509Certs[i], encCert,
									certResponse.getDoubleEncryptedSessionKey(),
									certResponse.getSessionKeyAlg(),
									certResponse.getDoubleEncryptedPrivateKey(), isNeedPri,jKeyPair);
							exist1 = true;
							break;
						}
					}
					
					if(!exist1){
						//判断是否存在匹配证书
						if(i == x509Certs.length -1 ){
							throw new PNXCertException("C0100113", new Exception());
						}else{
							continue;
						}
					}
				}else{
					certHandler.saveCert(password, x509Certs[i]);
				}
				
				break;
			}
			
			// Reached only when entry i did not match, so running out of certificates without a
			// match throws C0100113.
			if( i == x509Certs.length-1 ){
				throw new PNXCertException("C0100113", new Exception());
			}
			
		}
	}
	
	/**
	 * Computes the same Base64 SHA1 alias as getAlias, but opens the session without getAlias's
	 * initialize call.
	 */
	private String getSoftAlias(JKey pk) throws PNXCertException{
		String ailas = "";
		try {
			Session session = JCrypto.getInstance().openSession("JSOFT_LIB", null);
			byte[] bres = session.digest(new Mechanism("SHA1"), pk.getKey());
			ailas = new String(Base64.encode(bres));
		} catch (PKIException e) {
			MLog.e("getSoftAlias", "generate Cert pubkey digest PKIException", e);
			throw new PNXCertException("C0100109", e);
		}
		return ailas;
	}
	
	/**
	 * Generates both an SM2 P10 (size 256) and an RSA P10 (caller size) whatever certType says,
	 * and certType only chooses which requests are posted: "RSA-SM2", "RSA" or "SM2". Each
	 * response is routed by its type to the matching save, without verfiyCertResponseFail. On
	 * failure, the keys of both requests are deleted.
	 */
	public boolean genCerts(String mCode, String password, String ip, int port, int size, String certType) throws PNXCertException, NetException{
		String p10Alias_SM2 = null;
		String p10Alias_RSA = null;
		P10RequestData p10_SM2 = null;
		P10RequestData p10_RSA = null;
		CertResponse certResponse = null;
		CertReturnResult result = new CertReturnResult();
		boolean success = false;
		
		reset();
		try{
			certHandler.setPrivateKeyPassWord(password);
			p10_SM2 = genSM2P10(mCode, 256);
			p10Alias_SM2 = genP10Alias(p10_SM2.getP10Request());
			MLog.i("p10alias", "sm2 p10alias:"+p10Alias_SM2);
			
			p10_RSA = genRSAP10(mCode, size);
			p10Alias_RSA = genP10Alias(p10_RSA.getP10Request());
			MLog.e("p10alias", p10Alias_SM2);
			
			if(certType.equals("RSA-SM2")){
				result = requestCertsFromCA(mCode, p10_RSA.getP10Request(), p10_RSA.getP10Request(), p10_SM2.getP10Request(), p10_SM2.getP10Request(), ip, port);
			}else if(certType.equals("RSA")){
				result = requestRSACertsFromCA(mCode, p10_RSA.getP10Request(), p10_RSA.getP10Request(), ip, port);
			}else if(certType.equals("SM2")){
				result = requestSM2CertsFromCA(mCode, p10_SM2.getP10Request(), p10_SM2.getP10Request(), ip, port);
			}
			
			for (CertResponse cs : result.getArray()) {
				certResponse = cs;
				if (certResponse.getType().equals("SM2")) {
					saveSM2Cert(certResponse, p10Alias_SM2, password,
							p10_SM2.getCKID(), true);
				} else if (certResponse.getType().equals("RSA")) {
					saveRSACert(certResponse, p10Alias_RSA, p10_RSA.getCKID(), true,null);
				}
			}
			success = true;
			
		}catch (PNXCertException e) {
			MLog.e("RSA-SM2", "request SM2 cert PNXCertException", e);
			throw e;
		}catch (NetException e) {
			MLog.e("RSA-SM2", "request SM2 cert NetException", e);
			throw e;
		}catch (PNXClientException e) {
			MLog.e("RSA-SM2", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("RSA-SM2", "request SM2 cert Exception", e);
			if (e instanceof PKIException) {
				String errCode = ((PKIException) e).getErrCode();
				if (TextUtils.isEmpty(errCode)) {
					errCode = "C1111111";
				}
				String errDesc = ((PKIException) e).getErrDesc();
				if (TextUtils.isEmpty(errDesc)) {
					errDesc = e.toString();
				}
				throw new PNXCertException(errCode, errDesc, e);
			} else {
				throw new PNXCertException("C0100103",e);
			}
			
		}finally{
			// on failure, remove what was generated for this request
			if(!success){
				// Cleanup is attempted only when both aliases were derived; the hard handler path
				// deletes by each CKID and the soft path by each digest alias.
				if(p10Alias_SM2!=null&&p10Alias_RSA!=null){
					if(certHandler instanceof HardHandler){
						if(p10_SM2!=null){
							deleteExistCert(p10_SM2.getCKID());
						}
						if(p10_RSA != null){
							deleteExistCert(p10_RSA.getCKID());
						}
					}else{
						deleteExistCert(p10Alias_SM2);
						deleteExistCert(p10Alias_RSA);
					}
				}else if(certResponse!=null&&!TextUtils.isEmpty(certResponse.getOldCertSn())){
					delOldCert(certResponse.getOldCertSn());
				}
			}
		}
		if(certResponse!=null&&!TextUtils.isEmpty(certResponse.getOldCertSn())){
			delOldCert(certResponse.getOldCertSn());
		}
		
		return true;
	}
	
	/**
	 * Posts both key types in one request using the sm2_p10, sm2_double10, rsa_p10 and
	 * rsa_double10 keys. Errors map the same way as in the single-request version: C0100133 for an
	 * empty reply and C0100103 for an unsuccessful one.
	 */
	private CertReturnResult requestCertsFromCA(String mCode, String rsaP10, String rsaDouble10, String sm2P10, String sm2Double10,
			String ip, int port) throws PNXCertException, NetException {
		String inParam = "mCode=" + mCode + "&sm2_p10=" + sm2P10
				+ "&sm2_double10=" + sm2Double10 + "&rsa_p10=" + rsaP10
				+ "&rsa_double10=" + rsaDouble10;
		
		MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM:" + inParam);
		
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Content-Type", "application/x-www-form-urlencoded");
		ConnectParam connectParam = new ConnectParam(ip, port, "mbl/applyAndDownload.do", 0);
		connectParam.setHeaderParams(headerParams);
		connectParam.setBodyParams(inParam);
		
		byte[] bytes = NetExecutors.getHttpExecutor().execute(connectParam);
		
		if (bytes == null || bytes.length == 0) {
			throw new PNXCertException("C0100133");
		}
		
		String response = null;
		try {
			response = new String(bytes, "UTF-8");
			MLog.i("parserCertResponse", "parserCertResponse OUTPARAM:" + response);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		CertReturnResult result = JSON.parseObject(response, CertReturnResult.class);
		if(!result.isSuccess()){
			throw new PNXCertException("C0100103", result.getMessage());
		}
		
		return result;
	}

	/**
	 * Posts only the rsa_p10 and rsa_double10 keys, with the same reply handling and error codes
	 * as the combined request.
	 */
	private CertReturnResult requestRSACertsFromCA(String mCode, String rsaP10, String rsaDouble10,
			String ip, int port) throws PNXCertException, NetException {
		String inParam = "mCode=" + mCode + "&rsa_p10=" + rsaP10
				+ "&rsa_double10=" + rsaDouble10 ;
		
		MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM:" + inParam);
		
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Content-Type", "application/x-www-form-urlencoded");
		ConnectParam connectParam = new ConnectParam(ip, port, "mbl/applyAndDownload.do", 0);
		connectParam.setHeaderParams(headerParams);
		connectParam.setBodyParams(inParam);
		
		byte[] bytes = NetExecutors.getHttpExecutor().execute(connectParam);
		
		if (bytes == null || bytes.length == 0) {
			throw new PNXCertException("C0100133");
		}
		
		String response = null;
		try {
			response = new String(bytes, "UTF-8");
			MLog.i("parserCertResponse", "parserCertResponse OUTPARAM:" + response);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		CertReturnResult result = JSON.parseObject(response, CertReturnResult.class);
		if(!result.isSuccess()){
			throw new PNXCertException("C0100103", result.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Posts only the sm2_p10 and sm2_double10 keys, with the same reply handling and error codes
	 * as the combined request.
	 */
	private CertReturnResult requestSM2CertsFromCA(String mCode, String sm2P10, String sm2Double10,
			String ip, int port) throws PNXCertException, NetException {
		String inParam = "mCode=" + mCode + "&sm2_p10=" + sm2P10
				+ "&sm2_double10=" + sm2Double10 ;
		
		MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM:" + inParam);
		
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Content-Type", "application/x-www-form-urlencoded");
		ConnectParam connectParam = new ConnectParam(ip, port, "mbl/applyAndDownload.do", 0);
		connectParam.setHeaderParams(headerParams);
		connectParam.setBodyParams(inParam);
		
		byte[] bytes = NetExecutors.getHttpExecutor().execute(connectParam);
		
		if (bytes == null || bytes.length == 0) {
			throw new PNXCertException("C0100133");
		}
		
		String response = null;
		try {
			response = new String(bytes, "UTF-8");
			MLog.i("parserCertResponse", "parserCertResponse OUTPARAM:" + response);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		CertReturnResult result = JSON.parseObject(response, CertReturnResult.class);
		if(!result.isSuccess()){
			throw new PNXCertException("C0100103", result.getMessage());
		}
		
		return result;
	}

	// rethrows a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
