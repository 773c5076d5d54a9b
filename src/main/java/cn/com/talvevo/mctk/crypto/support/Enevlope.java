/*
 * Exposes digital-envelope operations by delegating to an EnevlopeManager, which the superclass
 * holds as pnxManager, plus a SysCryptoManager for symmetric stream work. Most methods pass their
 * arguments straight through and return the manager's result. Encryption in the two combined
 * stream methods builds a symmetric key and mechanism, wraps the key for the public keys, then
 * stream-encrypts with it and returns only the wrapped key. Decryption opens that wrapped key with
 * a certificate, then stream-decrypts. A handler set through setHandler reaches both managers.
 */
package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.crypto.constant.CryptoExceptionCodeDec;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.manager.EnevlopeManager;
import cn.com.talvevo.mctk.crypto.manager.SysCryptoManager;
import cn.com.talvevo.mctk.crypto.pojo.Mechanism2Key;
import cn.com.talvevo.mctk.crypto.util.SysAlgEnum;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

public class Enevlope extends PNXClientSupport<EnevlopeManager> implements
		Serializable {

	public Enevlope() {
		super(new EnevlopeManager());
	}

	/**
	 * Both managers get the same handler because the combined stream methods call into each of
	 * them.
	 */
	public void setHandler(ICryptoHandler handler) {
		pnxManager.setHandler(handler);
		sysCryptoManager.setHandler(handler);	
	}
	
	private SysCryptoManager sysCryptoManager=new SysCryptoManager();
	
	
	/**
	 * The manager takes an array of ids, so the single id is wrapped in a one-element array.
	 */
	public byte[] getEncCertByte(String keyid) throws PKIException, PNXClientException {
		String[] keyIds=new String[1];
		keyIds[0]=keyid;
		return pnxManager.getEncCertByte(keyIds);
	}
	
	public byte[] encrypt(String plainData,String[] certIds,String origFlag) throws PKIException, PNXCryptoException {
		return pnxManager.encrypt(plainData, certIds , origFlag);
	}
	
	public byte[] encryptByPubkey(byte[] plainData,List<byte[]> pubkeyList,String keyAlg) throws PKIException, PNXCryptoException {
		return pnxManager.encryptByPubkey(plainData, pubkeyList, keyAlg);
	}
	

	public byte[] encryptByTSP(byte[] plainData,byte[] TSPCertByte) throws PKIException, PNXCryptoException {
		return pnxManager.encryptByTSP(plainData, TSPCertByte);
	}

	public byte[] decryptWithPrivKey(byte[] envelopedData, String cerId,String cerPass) throws PKIException, PNXCertException, PNXClientException {
		return pnxManager.decryptWithPrivKey(envelopedData, cerId, cerPass);
	}

	public byte[] signAndEncP7(String keyId,String digestAlg,List<byte[]> pubkeyList,String enAlg,String cerId,String cerPin,byte[] sourceData) throws PKIException, PNXCryptoException {
		return pnxManager.signAndEncP7(keyId, digestAlg, pubkeyList, enAlg, cerId, cerPin, sourceData);
	}
	
	/**
	 * Delegates to open_enevlope and lets any exception through unchanged, unlike the combined
	 * stream methods, which wrap failures in PNXCryptoException.
	 */
	public byte[] decrypt(byte[]  encData,String certId,String certPin) throws Exception {
		return pnxManager.open_enevlope(encData, certId, certPin);
	}
	
	public byte[] encryptByCert(String plainData,String[] certBytesList,String encryAlgor) throws PKIException, PNXClientException, PNXCryptoException{
		return pnxManager.encryptByCert(plainData, certBytesList, encryAlgor);
	}
	public long flowEncrypt(InputStream plain,List<byte[]> pubkeyList,SysAlgEnum keyAlgor,OutputStream encOutput) throws PNXCryptoException{
		return pnxManager.flowEncrypt(plain, pubkeyList, keyAlgor, encOutput);
	}
	public long flowDecrypt(InputStream encInput,
			OutputStream plainfile, String certId, String certPass)
			throws PNXCryptoException {
		return pnxManager.flowDecrypt(encInput, plainfile, certId, certPass);
	}
	/**
	 * The generated Mechanism2Key carries the whole operation. inEnvlope wraps its key, then the
	 * mechanism and envelope from that call are copied onto it, so the stream step uses the same
	 * key that was enveloped. The ciphertext goes only to the output stream. The returned bytes
	 * are the envelope, which the caller must keep for openEnevlope2flowDecrypt.
	 */
	public byte[] inEnevlope2flowEncrypt(List<byte[]> pubkeyList,SysAlgEnum keyAlgor,InputStream plainInputStream,
			OutputStream encryptFileOutputStream) throws PNXCryptoException {
		Mechanism2Key mechan2Key=this.sysCryptoManager.createMechanism2Key(keyAlgor);
		try {
			Mechanism2Key mechanism2Key=pnxManager.inEnvlope(mechan2Key.getjKey().getKey(), pubkeyList, keyAlgor);
			mechan2Key.setMech(mechanism2Key.getMech());
			mechan2Key.setEnevlopeData(mechanism2Key.getEnevlopeData());
		} catch (Exception e) {
			MLog.e("inEnevlope2flowEncrypt", "Exception", e);
			throw new PNXCryptoException("C0200032",e);
		}
		
		try {
			sysCryptoManager.flowEncrypt(plainInputStream, mechan2Key.getMech(), mechan2Key.getjKey(), encryptFileOutputStream);
		} catch (PKIException e) {
			MLog.e("inEnevlope2flowEncrypt", "PKIException", e);
			throw new PNXCryptoException("C0200029",e);
		}
		return mechan2Key.getEnevlopeData();
	}
	/**
	 * Opens the envelope with the certificate id and password. It then passes the returned
	 * object's envelope-data field as the key argument of flowDecrypt, together with its
	 * mechanism. The result is the length that flowDecrypt reports.
	 */
	public long openEnevlope2flowDecrypt(byte[] encryptedKey,
			String certId, String certPass, InputStream inputStreamSec,
			OutputStream outputStreamFile) throws PNXCryptoException {
		Mechanism2Key mechanism2Key;
		try {
			mechanism2Key = pnxManager.openEnevlope2Mechan(encryptedKey, certId, certPass);
		} catch (Throwable e) {
			MLog.e("openEnevlope2flowDecrypt", "Throwable", e);
			throw new PNXCryptoException("C0200033",e);
		}
		try {
			return sysCryptoManager.flowDecrypt(inputStreamSec, mechanism2Key.getEnevlopeData(), mechanism2Key.getMech(), outputStreamFile);
		} catch (PKIException e) {
			MLog.e("openEnevlope2flowDecrypt", "PKIException", e);
			throw new PNXCryptoException("C0200030",e);
		}
		
	}
	@Override
	protected String getErrorInfo(String errorCode) {
		return CryptoExceptionCodeDec.getDec(errorCode);
	}

}
