/*
 * Looks up key and certificate entries on a hardware card through a HardCardManager, which must be
 * supplied by the constructor or setHardCardManager before any lookup. getKeyEntry verifies the
 * PIN first and then searches the card's certificate list by alias. getPublicKeyEntry runs the
 * same search without any PIN check. The list is kept in a static field shared by all instances:
 * under the SKF key interface a list fetched once is reused, while other interfaces fetch it from
 * the card on every call.
 */
package cn.com.talvevo.mctk.cert.handler;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.constant.CertConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ICommonExtHandler;
import cn.com.talvevo.mctk.log.config.MLog;

import java.util.Iterator;
import java.util.List;

public class HardExtCertHandler implements ICommonExtHandler{
	private String TAG=getClass().getSimpleName();
	public HardCardManager hardCardManager;
	/**
	 * Because this field is static, under SKF a list fetched by one instance is reused by every
	 * other instance until getKeyEntryList runs again.
	 */
	private static List<KeyEntry> keyEntryList;
	
	public HardExtCertHandler(){
		
	}	
	
	
	
	public HardExtCertHandler(HardCardManager hardCardManager) {
		super();
		this.hardCardManager = hardCardManager;
	}

	@Override
	public List<KeyEntry> getKeyEntryList() throws PKIException {
		keyEntryList = hardCardManager.getCerts();
		return keyEntryList;
	}

	@Override
	public KeyEntry getKeyEntry(String keyName, String pwd) throws PKIException, PNXClientException {
		// The PIN is checked before the search, so a wrong PIN throws PNXClientException and no
		// lookup takes place.
		setPrivateKeyPassWord(pwd);
		Iterator<KeyEntry> iterator=null;
		List<KeyEntry> certlist=null;
		String keyInterface=PKIConstant.getJKeyInterface();
		// SKF 接口下复用已缓存的证书列表
		if(CertConfigConstant.KEYINTERFACE_SKF.equals(keyInterface)){
			if(keyEntryList==null){
				certlist=getKeyEntryList();
			}else{
				certlist=keyEntryList;
			}
		}else{
			certlist=getKeyEntryList();
		}
		iterator=certlist.iterator();
		while(iterator.hasNext()){
			KeyEntry keyEntry=iterator.next();
			// The first entry whose alias equals keyName exactly is returned; the method returns
			// null if no alias matches.
			if(keyEntry.getAilas().equals(keyName)){
				return keyEntry;
			}
		}
		return null;
	}

	@Override
	public void setPrivateKeyPassWord(String pwd)
			throws PNXClientException {
		// The password is stored in PKIConstant before verifyPin runs, so it remains set even when
		// verification fails.
		PKIConstant.setJHardPassword(pwd);
		try {
			this.hardCardManager.verifyPin(pwd);
		}catch (Exception e) {
			MLog.e(TAG, "verifyPin exception",e);
			// A PKIException keeps its own error code and description. Any other exception is
			// mapped to C0100202 with its message.
			if(e instanceof PKIException){
				PKIException jitException = (PKIException) e;
				throw new PNXClientException(jitException.getErrCode(),jitException.getErrDesc());
			}else{
				throw new PNXClientException("C0100202",e.getMessage());
			}
		}
	}

	@Override
	public KeyEntry getPublicKeyEntry(String alias) throws PKIException {
		Iterator<KeyEntry> iterator=null;
		List<KeyEntry> certlist=null;
		String keyInterface=PKIConstant.getJKeyInterface();
		if(CertConfigConstant.KEYINTERFACE_SKF.equals(keyInterface)){
			if(keyEntryList==null){
				certlist=getKeyEntryList();
			}else{
				certlist=keyEntryList;
			}
		}else{
			certlist=getKeyEntryList();
		}
		iterator=certlist.iterator();
		KeyEntry keyEntry;
		while(iterator.hasNext()){
			keyEntry=iterator.next();
			if(keyEntry.getAilas().equals(alias)){
				return keyEntry;
			}
		}
		return null;
	}
	@Override
	public KeyEntry getPublicEncKeyEntry(String alias) throws PKIException {
		// The encryption entry is read straight from the card, with no cached list and no PIN
		// check.
		return hardCardManager.getEnvCert(alias);
	}

	@Override
	public KeyEntry queryKeyEntry(String alias, String password)
			throws PKIException, PNXClientException {
		return getKeyEntry(alias, password);
	}

	public void setHardCardManager(HardCardManager hardCardManager) {
		this.hardCardManager = hardCardManager;
	}
	
	

}
