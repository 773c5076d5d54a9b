/*
 * Adapts the library's mechanism-based crypto API to a native PKIToolkits instance, which is
 * opened in the constructor and used for every device call. Each overridden operation first checks
 * whether the mechanism belongs to the set it handles natively. If it does, it fills a fresh
 * HandleResult through the toolkit, checks isSuccess, and returns resultData or handle. Anything
 * else falls back to the inherited implementation. Streaming encryption and decryption work only
 * in order: init returns a JHandle wrapping the native handle, update feeds data through it, and
 * final runs one more update and then closes the stream. Key generation either produces exportable
 * key material or refers to keys held on the device by number, depending on a GenKeyAttribute
 * parameter.
 */
package cn.com.talvevo.ida.util.pki.cipher.lib;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JHandle;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.GenKeyAttribute;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;
import cn.com.talvevo.platform.pki.Flag;
import cn.com.talvevo.platform.pki.HandleResult;
import cn.com.talvevo.platform.pki.PKIToolkits;
import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class JSDFLib extends JSoftJNILib{
	/**
	 * Set once in the constructor and closed in finalize; all native calls reach it through
	 * getJniKits().
	 */
	private PKIToolkits jniKits;
	// header prepended to the raw SM2 public keys returned by the device
	private byte[] pubHead=Base64.decodeFast("MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgA=");
	/**
	 * Lombok's SneakyThrows lets the checked PKIException escape undeclared; any failure while
	 * setting up, including from getInstance, becomes code 8100 with the cause attached.
	 */
	@SneakyThrows
	public JSDFLib(String iniFilePath, String gatewayAddress, String password) {
		super();
		try{
			tag = "JSDF_LIB";
			jniKits = PKIToolkits.getInstance(iniFilePath, gatewayAddress, password);
		}catch (Exception e) {
			throw new PKIException("8100",e);
		}
	}

	/**
	 * Closes the toolkit instance when this object is finalized, tying the instance's lifetime to
	 * this library object.
	 */
	@Override
	public void finalize() {
		getJniKits().closeInstance();
	}

	/**
	 * Every method reads the toolkit through this getter, so an override here would redirect all
	 * native calls.
	 */
	@Override
	public PKIToolkits getJniKits() {
		return jniKits;
	}

	/**
	 * Rejects non-signable mechanisms, then mechanisms without a JNI digest name, both as 8125.
	 * Only SM3_SM2 and the six RSA digest mechanisms are signed by the toolkit's p1DigestSign,
	 * which receives the digest name and the raw plaintext. Other signable mechanisms with a
	 * digest name go to the superclass.
	 */
	@Override
	@SneakyThrows
	public byte[] signHash(Mechanism mechanism,
			JKey key, byte[] plainText){
		if(!mechanism.isSignabled())
		{
			throw new PKIException(
					"8125",
					"signature operation failed This operation does not support this type of mechanism "
							+ mechanism.getMechanismType());
		}
		// The SM2 bit comes from isSM2(mechanism) and reaches the native call as the int from
		// toFlag().
		Flag signFlag = new Flag(false);
		signFlag.setSM2(isSM2(mechanism));
		HandleResult handleResult = new HandleResult();
		String signAlgo=getJniDigestAlgo(mechanism);
		if(signAlgo==null){
			throw new PKIException("8125",
					"signature operation failed This operation does not support this type of mechanism "
							+ mechanism.getMechanismType() + "(in JSDFLib).");
		}else{
			// Converted before the mechanism list is tested, so the conversion runs even when the
			// call ends in the superclass.
			byte[] key1=JKey2JniKey(key);
			if(mechanism.equals(Mechanisms.SM3_SM2)||mechanism.equals(Mechanisms.SHA1_RSA)||mechanism.equals(Mechanisms.SHA224_RSA)||	
				mechanism.equals(Mechanisms.SHA256_RSA)||mechanism.equals(Mechanisms.SHA384_RSA)||mechanism.equals(Mechanisms.SHA512_RSA)||mechanism.equals(Mechanisms.MD5_RSA)){
				try{
					getJniKits().p1DigestSign(key1,signAlgo,signFlag.toFlag(), plainText, handleResult);
				}catch(Exception e){
					throw new PKIException("8125", e);
				}
				if(!handleResult.isSuccess()){
					throw new PKIException("8125",
							"signature operation failed JNI ERROR CODE: " + handleResult.hexErrorCode() + "(in JSDFLib).");	
				}
				return handleResult.getResultData();
			}else{
				return super.signHash(mechanism, key, plainText);
			}
			
		}
	}

	/**
	 * Mirrors signHash with p1DigestVerify and the same checks and fallback. On the device path it
	 * returns true when the toolkit reports success and throws 8125 with the hex error code when
	 * it reports failure.
	 */
	@Override
	@SneakyThrows
	public boolean verifySignHash(Mechanism mechanism, JKey key,
			byte[] plainText, byte[] signValue) {
		if (!mechanism.isSignabled()) {
			throw new PKIException(
					"8125",
					"signature operation failed This operation does not support this type of mechanism "
							+ mechanism.getMechanismType());
		}
		Flag signFlag = new Flag(false);
		signFlag.setSM2(isSM2(mechanism));
		HandleResult handleResult = new HandleResult();
		String signAlgo = getJniDigestAlgo(mechanism);
		if (signAlgo == null) {
			throw new PKIException(
					"8125",
					"signature operation failed This operation does not support this type of mechanism "
							+ mechanism.getMechanismType() + "(in JSDFLib).");
		} else {
			// As in signHash, the key is converted by JKey2JniKey before the branch, even for
			// mechanisms that go to the superclass.
			byte[] key1 = JKey2JniKey(key);

			if(mechanism.equals(Mechanisms.SM3_SM2)||mechanism.equals(Mechanisms.SHA1_RSA)||mechanism.equals(Mechanisms.SHA224_RSA)||	
			mechanism.equals(Mechanisms.SHA256_RSA)||mechanism.equals(Mechanisms.SHA384_RSA)||mechanism.equals(Mechanisms.SHA512_RSA)||mechanism.equals(Mechanisms.MD5_RSA)){
				try {
					getJniKits().p1DigestVerify(signValue, signAlgo, key1,
							signFlag.toFlag(), plainText, handleResult);
				} catch (Exception e) {
					throw new PKIException("8125", e);
				}
				if (!handleResult.isSuccess()) {
					throw new PKIException("8125",
							"signature operation failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				if (!handleResult.isSuccess()) {
					return false;
				}
				return true;
			}else{
				return super.verifySignHash(mechanism, key, plainText, signValue);
			}
		}
	}

	/**
	 * Computes a MAC on the device only for the five CMAC mechanisms; all others go to the
	 * superclass. Unlike signing, the raw key.getKey() bytes are passed, not JKey2JniKey output.
	 */
	@Override
	@SneakyThrows
	public byte[] mac(Mechanism mechanism, JKey key, byte[] message) {
		if(mechanism.equals(Mechanisms.CMAC_AES)||mechanism.equals(Mechanisms.CMAC_DES3)||mechanism.equals(Mechanisms.CMAC_SF33)||mechanism.equals(Mechanisms.CMAC_SM1)||mechanism.equals(Mechanisms.CMAC_SM4)){
		try {
			byte[] iv = null;
			HandleResult handleResult = new HandleResult();
			// The IV is taken from a CBCParam when present; otherwise null is passed.
			if(mechanism.getParam()!= null && mechanism.getParam()instanceof CBCParam){
				iv = ((CBCParam)mechanism.getParam()).getIv();
			}
			String algo=getJniMacAlgo(mechanism);
			// An unpadded mechanism gets the suffix appended, e.g. the JNI name for CMAC_SM4 plus
			// "/NO_PADDING".
			if(!mechanism.isPad()){
				algo+="/NO_PADDING";
			}
			getJniKits().calculateMAC(algo,
					key.getKey(), iv, message, handleResult);
			if (!handleResult.isSuccess()) {
				throw new PKIException("8120",
						"encryption failed JNI ERROR CODE: "
								+ handleResult.hexErrorCode()
								+ "(in JSDFLib).");
			}
			return handleResult.resultData;
		} catch (Exception e) {
			// This catch also encloses the 8120 thrown above, so every device-side failure,
			// including an unsuccessful result, surfaces as 8123 with the earlier exception as its
			// cause.
			throw new PKIException("8123",
					"MAC operation failed", e);
		}
		}else{
			return super.mac(mechanism, key, message);
		}
	}

	/**
	 * Recomputes the MAC through mac and compares it byte for byte. Arrays.equals gives false on
	 * any length difference and true when both arrays are null.
	 */
	@Override
	public boolean verifyMac(Mechanism mechanism, JKey jkey, byte[] message,
			byte[] signValue) {
		byte[] mac = mac(mechanism, jkey, message);
		return Arrays.equals(mac, signValue);
	}


	/**
	 * Accepts only a mechanism whose type is exactly "Random" (case-sensitive), and passes length
	 * straight to the toolkit.
	 */
	@Override
	@SneakyThrows
	public byte[] generateRandom(Mechanism mechanism, int length) {
		String mecType = mechanism.getMechanismType();
		if (!mechanism.getMechanismType().equals("Random")) {
			throw new PKIException(
					"8113",
					"Failed to generate random number This operation does not support this type of mechanism "
							+ mecType);
		}

		try {
			HandleResult result = new HandleResult();
			getJniKits().randomNumber(length, result);
			if (!result.isSuccess()) {
				throw new PKIException("8113",
						"Failed to generate random number" + "jni error:"
								+ result.hexErrorCode() + "(in JSDFLib).");
			}
			return result.getResultData();
		} catch (Exception e) {
			// The unsuccessful-result 8113 thrown inside the try is caught here and wrapped again
			// as 8113 with the first as cause.
			throw new PKIException("8113", e);
		}
	}
	
	
	/**
	 * Without a GenKeyAttribute parameter, isExport stays true and keyID stays 0. Exportable keys
	 * are keyLen random bytes from the toolkit's random generator. Otherwise the key comes from
	 * symmetricEncryptWithIPK_ECC with the GenKeyAttribute key number. Both paths type the JKey
	 * with the mechanism type.
	 */
	@Override
	@SneakyThrows
	public JKey generateKey(Mechanism mechanism, int keyLen) {
		boolean isExport=true;
		int keyID = 0;
		try{
			// instanceof is already false for null, so the null test only short-circuits.
			if(mechanism.getParam()!=null&&mechanism.getParam() instanceof GenKeyAttribute){
				GenKeyAttribute param=(GenKeyAttribute)mechanism.getParam();
				isExport=param.getIsExport();
				keyID=param.getKeyNum();
			}
			HandleResult result=new HandleResult();
			if(isExport){
				getJniKits().randomNumber(keyLen, result);
			
				if(!result.isSuccess()){
					throw new PKIException("8110","A symmetric key operation failed"+ "jni error:"+ result.hexErrorCode() + "(in JSDFLib).");
				}
				return new JKey(mechanism.getMechanismType(), result.getResultData());
			}else{
				// The two null arguments mean no extra data or IV is supplied; resultData becomes
				// the returned key's bytes.
				getJniKits().symmetricEncryptWithIPK_ECC(getJniGenKeyAlgo(mechanism), keyID, keyLen, null, null, result);
				if(!result.isSuccess()){
					throw new PKIException("8110","A symmetric key operation failed"+ "jni error:"+ result.hexErrorCode() + "(in JSDFLib).");
				}
				return new JKey(mechanism.getMechanismType(), result.resultData);
			}
		}catch(Exception e){
			// Also catches the 8110 thrown inside the try, so callers see 8110 wrapping 8110.
			throw new PKIException("8110",e);
		}
	}
	
	/**
	 * Maps mechanism type "SM2" to native type 1 and "RSA" to 0. Any other type goes to the
	 * superclass before any native call. Unlike most methods, PKIExceptions are rethrown
	 * unchanged, so the 8111 carrying the hex error code keeps its message.
	 */
	@Override
	@SneakyThrows
	public JKeyPair generateKeyPair(Mechanism mechanism, int keylen) {
		String keyType = mechanism.getMechanismType();
		boolean sm2 = "SM2".equals(keyType);
		boolean rsa = "RSA".equals(keyType);
		int type = 0;
		if (sm2) {
			type = 1;
		} else if (rsa) {
			type = 0;
		} else {
			return super.generateKeyPair(mechanism, keylen);
		}
		HandleResult result = new HandleResult();
		JKey pubKey,priKey;
		try{
			int keyID = 0;
			boolean isExport=true;
			if(mechanism.getParam() != null&&mechanism.getParam() instanceof GenKeyAttribute)
			{
				GenKeyAttribute param = (GenKeyAttribute)mechanism.getParam();
				isExport=param.getIsExport();
				keyID=param.getKeyNum();
			}
			
			// Exportable path: the toolkit returns the public key in getCert() and the private key
			// in resultData. SM2 public bytes get pubHead in front; RSA public bytes are kept as
			// returned.
			if(isExport){
				getJniKits().generateKeyPair(type, keylen, result);
				if(!result.isSuccess()){
					throw new PKIException("8111","An asymmetric key pair failed"+ "jni error:"+ result.hexErrorCode() + "(in JSDFLib).");
				}
				pubKey = new JKey((type==0? "RSA_Public" : "SM2_Public"),(type==0? result.getCert():ArraysUtil.concat(pubHead, result.getCert())));
				priKey = new JKey((type==0? "RSA_Private" : "SM2_Private"), result.getResultData());
			}else{
				// Non-exportable path: findKeyPair looks up an existing pair by keyID, and the
				// public key comes from resultData.
				getJniKits().findKeyPair(type, keyID, result);
				if(!result.isSuccess()){
					throw new PKIException("8111","An asymmetric key pair failed"+ "jni error:"+ result.hexErrorCode() + "(in JSDFLib).");
				}
				pubKey = new JKey((type==0? "RSA_Public" : "SM2_Public"),(type==0? result.getResultData():ArraysUtil.concat(pubHead,result.getResultData())));
				// The private JKey holds only the key number, typed "RSA_PrivateID" or
				// "SM2_PrivateID"; decrypt checks these type names to decide whether to pass key
				// bytes.
				priKey = new JKey((type==0? "RSA_PrivateID" : "SM2_PrivateID"), keyID);
			}
		}catch(PKIException e){
			throw e;
		}catch(Exception e){
			throw new PKIException("8111",e);
		}
		return new JKeyPair(pubKey, priKey);
	}

	/**
	 * Opens a native encryption stream for the mechanisms accepted by isSymmEncMech, with the IV
	 * from a CBCParam or null. The returned JHandle must be passed to encryptUpdate and
	 * encryptFinal, with the same mechanism, for that stream.
	 */
	@Override
	@SneakyThrows
	public JHandle encryptInit(Mechanism mechanism, JKey key) {
		Object params = mechanism.getParam();
		byte[] iv = null;
		if (params!= null && params instanceof CBCParam) {
			iv = ((CBCParam)params).getIv();
		}
		HandleResult handleResult = new HandleResult();
		try {
			if (isSymmEncMech(mechanism)) {
				String algo=getJniEncAlgo(mechanism);
				// The 16 is passed unchanged on every init call, for every algorithm.
				getJniKits().symmetricalEncryptionInit(algo, key.getKey(),
						iv, 16, handleResult);
				if (!handleResult.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				return new JHandle(handleResult.handle, null);
			}
		} catch (Exception e) {
			throw new PKIException("call JNI encrypt", e);
		}
		return super.encryptInit(mechanism, key);
	}

	/**
	 * Feeds one chunk through the native handle and returns whatever output the toolkit produced
	 * for it. The list here has 14 mechanisms, leaving out the four NOPADDING entries of
	 * isSymmEncMech, so those go to the superclass even when the handle came from the device.
	 */
	@Override
	@SneakyThrows
	public byte[] encryptUpdate(JHandle handle, Mechanism mechanism,
			byte[] message) {
		HandleResult handleResult = new HandleResult();
		try {

			if (mechanism.equals(Mechanisms.AES_CBC)
					|| mechanism.equals(Mechanisms.AES_ECB)
					|| mechanism.equals(Mechanisms.AES_XTS)
					|| mechanism.equals(Mechanisms.AES_CTR)
					|| mechanism.equals(Mechanisms.DES3_CBC)
					|| mechanism.equals(Mechanisms.DES3_ECB)
					|| mechanism.equals(Mechanisms.SM1_CBC)
					|| mechanism.equals(Mechanisms.SM1_ECB)
					|| mechanism.equals(Mechanisms.SM4_CBC)
					|| mechanism.equals(Mechanisms.SM4_ECB)
					|| mechanism.equals(Mechanisms.SM4_XTS)
					|| mechanism.equals(Mechanisms.SM4_CTR)
					|| mechanism.equals(Mechanisms.SF33_CBC)
					|| mechanism.equals(Mechanisms.SF33_ECB)) {
                
				getJniKits().symmetricalEncryptionUpdate(handle.getHardLibHandle(),
						message, handleResult);
				if (!handleResult.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				return handleResult.resultData;
			}
		} catch (Exception e) {
			throw new PKIException("call JNI encrypt", e);
		}
		return super.encryptUpdate(handle, mechanism, message);
	}

	/**
	 * Runs one last update with message, then the toolkit's final step on the same handle, and
	 * joins both outputs. For example, 10 bytes from the update and 6 from the final step give a
	 * 16-byte result. A null output from either step adds nothing.
	 */
	@Override
	@SneakyThrows
	public byte[] encryptFinal(JHandle handle, Mechanism mechanism,
			byte[] message) {
		HandleResult handleResult = new HandleResult();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			if (mechanism.equals(Mechanisms.AES_CBC)
					|| mechanism.equals(Mechanisms.AES_ECB)
					|| mechanism.equals(Mechanisms.AES_XTS)
					|| mechanism.equals(Mechanisms.AES_CTR)
					|| mechanism.equals(Mechanisms.DES3_CBC)
					|| mechanism.equals(Mechanisms.DES3_ECB)
					|| mechanism.equals(Mechanisms.SM1_CBC)
					|| mechanism.equals(Mechanisms.SM1_ECB)
					|| mechanism.equals(Mechanisms.SM4_CBC)
					|| mechanism.equals(Mechanisms.SM4_ECB)
					|| mechanism.equals(Mechanisms.SM4_XTS)
					|| mechanism.equals(Mechanisms.SM4_CTR)
					|| mechanism.equals(Mechanisms.SF33_CBC)
					|| mechanism.equals(Mechanisms.SF33_ECB)) {
				getJniKits().symmetricalEncryptionUpdate(handle.getHardLibHandle(),
						message, handleResult);
				if (!handleResult.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				if(handleResult.resultData!= null){
					baos.write(handleResult.resultData);
				}
				// A fresh HandleResult keeps the update's status and data from being read as the
				// final step's.
				handleResult = new HandleResult();
				getJniKits().symmetricalEncryptionFinal(handle.getHardLibHandle(), handleResult);
				if (!handleResult.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				if(handleResult.resultData!= null){
					baos.write(handleResult.resultData);
				}
				return baos.toByteArray();
			}
		} catch (Exception e) {
			throw new PKIException("call JNI encrypt", e);
		}
		return super.encryptFinal(handle, mechanism, message);
	}

	/**
	 * Branch order matters. A key typed "MASTERKEY" is handled first, whatever the mechanism; then
	 * SM2_RAW, then RSA_PKCS, then the symmetric mechanisms. Anything else goes to the superclass.
	 */
	@Override
	@SneakyThrows
	public byte[] encrypt(Mechanism mechanism, JKey key, byte[] message) {
		Object params = mechanism.getParam();
		byte[] iv = null;
		if (params!= null && params instanceof CBCParam) {
			iv = ((CBCParam)params).getIv();
		}
		HandleResult handleResult = new HandleResult();
		try {
			if("MASTERKEY".equals(key.getKeyType())){
					// Uses the device-internal key selected by the leading 1; the JKey's own bytes
					// are not passed.
					getJniKits().symmetricalInternalKeyEncryption(1, getJniEncAlgo(mechanism), iv, 0, message, handleResult);
					if (!handleResult.isSuccess()) {
						throw new PKIException("8120",
								"encryption failed JNI ERROR CODE: "
										+ handleResult.hexErrorCode()
										+ "(in JSDFLib).");
					}
					return handleResult.resultData;
				
			}else if(mechanism.equals(Mechanisms.SM2_RAW)) {
				byte[] key1=key.getKey();
				// Passes only the last 65 bytes of the public key, so any header before them, such
				// as pubHead added by generateKeyPair, is dropped.
				getJniKits().asymmetricEncryption(ArraysUtil.copyOfRange(key1, key1.length - 65, key1.length), 4, message, handleResult);
				if (!handleResult.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				return handleResult.resultData;
			}else if(mechanism.equals(Mechanisms.RSA_PKCS)){
				// RSA public keys go through JKey2JniKey here, whereas SM2 keys above are sliced
				// from the raw bytes.
				getJniKits().asymmetricEncryption(JKey2JniKey(key),0, message, handleResult);
				if (!handleResult.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				return handleResult.resultData;
			}else{
				if (isSymmEncMech(mechanism)) {
					String algo=getJniEncAlgo(mechanism);
					// Padding argument is 4 for the SM1, SM4 and SF33 mechanisms and 0 for the AES
					// and DES3 ones.
					int padding = 0;
					if (mechanism.equals(Mechanisms.SM1_CBC)
							|| mechanism.equals(Mechanisms.SM1_ECB)
							|| mechanism.equals(Mechanisms.SM4_CBC)
							|| mechanism.equals(Mechanisms.SM4_ECB)
							|| mechanism.equals(Mechanisms.SM4_XTS)
							|| mechanism.equals(Mechanisms.SM4_CTR)
							|| mechanism.equals(Mechanisms.SF33_CBC)
							|| mechanism.equals(Mechanisms.SF33_ECB)) {
						padding = 4;
					}
					// A key ID other than -1 is sent as a device key number together with the key
					// bytes to the import call. The padding value computed above is not passed on
					// that path.
					if(key.getKeyID()!=-1L){
						getJniKits().symmetricEncryptImportISK_ECC(algo, key.getKey(), (int)key.getKeyID(), iv, message, handleResult);
					}else{
					    getJniKits().symmetricalEncryption(algo, key.getKey(), iv,
						padding, message, handleResult);
					}
					if (!handleResult.isSuccess()) {
						throw new PKIException("8120",
								"encryption failed JNI ERROR CODE: "
										+ handleResult.hexErrorCode()
										+ "(in JSDFLib).");
					}
					return handleResult.resultData;
				}
			}
		} catch (Exception e) {
			throw new PKIException("call JNI encrypt", e);
		}
		return super.encrypt(mechanism, key, message);
	}

	/**
	 * Decryption counterpart of encryptInit: same IV source, same fixed 16, and failures coded
	 * 8121; the returned JHandle drives decryptUpdate and decryptFinal.
	 */
	@Override
	@SneakyThrows
	public JHandle decryptInit(Mechanism mechanism, JKey key) {
		Object params = mechanism.getParam();
		byte[] iv = null;
		if (params != null && params instanceof CBCParam) {
			iv = ((CBCParam)params).getIv();
		}
		HandleResult handleResult = new HandleResult();
		try {
			if (isSymmEncMech(mechanism)) {
				String algo=getJniEncAlgo(mechanism);
				getJniKits().symmetricalDecryptionInit(algo, key.getKey(),
						iv, 16, handleResult);
				if (!handleResult.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				return new JHandle(handleResult.handle, null);
			}
		} catch (Exception e) {
			throw new PKIException("call JNI decrypt", e);
		}
		return super.decryptInit(mechanism, key);
	}

	/**
	 * Same 14-mechanism list as encryptUpdate; the NOPADDING mechanisms fall through to the
	 * superclass.
	 */
	@Override
	@SneakyThrows
	public byte[] decryptUpdate(JHandle handle, Mechanism mechanism,
			byte[] encryptedData) {
		HandleResult handleResult = new HandleResult();
		try {

			if (mechanism.equals(Mechanisms.AES_CBC)
					|| mechanism.equals(Mechanisms.AES_ECB)
					|| mechanism.equals(Mechanisms.AES_XTS)
					|| mechanism.equals(Mechanisms.AES_CTR)
					|| mechanism.equals(Mechanisms.DES3_CBC)
					|| mechanism.equals(Mechanisms.DES3_ECB)
					|| mechanism.equals(Mechanisms.SM1_CBC)
					|| mechanism.equals(Mechanisms.SM1_ECB)
					|| mechanism.equals(Mechanisms.SM4_CBC)
					|| mechanism.equals(Mechanisms.SM4_ECB)
					|| mechanism.equals(Mechanisms.SM4_XTS)
					|| mechanism.equals(Mechanisms.SM4_CTR)
					|| mechanism.equals(Mechanisms.SF33_CBC)
					|| mechanism.equals(Mechanisms.SF33_ECB)) {
                
				getJniKits().symmetricalDecryptionUpdate(handle.getHardLibHandle(),
						encryptedData, handleResult);
				if (!handleResult.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				return handleResult.resultData;
			}
		} catch (Exception e) {
			throw new PKIException("call JNI decrypt", e);
		}
		return super.decryptUpdate(handle, mechanism, encryptedData);
	}

	/**
	 * Mirrors encryptFinal: a last update with encryptedData, then the native final step, with
	 * both non-null outputs concatenated in that order.
	 */
	@Override
	@SneakyThrows
	public byte[] decryptFinal(JHandle handle, Mechanism mechanism,
			byte[] encryptedData) {
		HandleResult handleResult = new HandleResult();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			if (mechanism.equals(Mechanisms.AES_CBC)
					|| mechanism.equals(Mechanisms.AES_ECB)
					|| mechanism.equals(Mechanisms.AES_XTS)
					|| mechanism.equals(Mechanisms.AES_CTR)
					|| mechanism.equals(Mechanisms.DES3_CBC)
					|| mechanism.equals(Mechanisms.DES3_ECB)
					|| mechanism.equals(Mechanisms.SM1_CBC)
					|| mechanism.equals(Mechanisms.SM1_ECB)
					|| mechanism.equals(Mechanisms.SM4_CBC)
					|| mechanism.equals(Mechanisms.SM4_ECB)
					|| mechanism.equals(Mechanisms.SM4_XTS)
					|| mechanism.equals(Mechanisms.SM4_CTR)
					|| mechanism.equals(Mechanisms.SF33_CBC)
					|| mechanism.equals(Mechanisms.SF33_ECB)) {
				getJniKits().symmetricalDecryptionUpdate(handle.getHardLibHandle(),
						encryptedData, handleResult);
				if (!handleResult.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				if(handleResult.resultData!= null){
					baos.write(handleResult.resultData);
				}
				// Replaced so the final step's status and data are read on their own.
				handleResult = new HandleResult();
				getJniKits().symmetricalDecryptionFinal(handle.getHardLibHandle(), handleResult);
				if (!handleResult.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				if(handleResult.resultData!= null){
					baos.write(handleResult.resultData);
				}
				return baos.toByteArray();
			}
		} catch (Exception e) {
			throw new PKIException("call JNI decrypt", e);
		}
		return super.decryptFinal(handle, mechanism, encryptedData);
	}

	/**
	 * Same branch order as encrypt. A "MASTERKEY" key uses the device-internal key 1; SM2_RAW and
	 * RSA_PKCS use asymmetric decryption; symmetric mechanisms use decryption with the key bytes.
	 * Anything else goes to the superclass.
	 */
	@Override
	@SneakyThrows
	public byte[] decrypt(Mechanism mechanism, JKey key, byte[] encryptedData) {
		Object params = mechanism.getParam();
		byte[] iv = null;
		if (params != null && params instanceof CBCParam) {
			iv = ((CBCParam)params).getIv();
		}
		HandleResult handleResult = new HandleResult();
		try {
			if("MASTERKEY".equals(key.getKeyType())){
				getJniKits().symmetricalInternalKeyDecryption(1, encryptedData, getJniEncAlgo(mechanism), 0, iv, handleResult);
				if (!handleResult.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				return handleResult.resultData;
			}
			else if (mechanism.equals(Mechanisms.SM2_RAW)) {
				// Only keys not typed "SM2_PrivateID" are sent to asymmetricDecryption, as the
				// 32-byte slice starting at offset 7 of the key bytes.
				if(!key.getKeyType().equals("SM2_PrivateID")){
				getJniKits().asymmetricDecryption(ArraysUtil.copyOfRange(key.getKey(), 7, 39), 4,
						encryptedData, handleResult);
				}
				if (!handleResult.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				return handleResult.resultData;
			} else if (mechanism.equals(Mechanisms.RSA_PKCS)) {
				// RSA private key bytes are passed whole, without JKey2JniKey, and only for keys
				// not typed "RSA_PrivateID".
				if(!key.getKeyType().equals("RSA_PrivateID")){
					getJniKits().asymmetricDecryption(key.getKey(), 0,
							encryptedData, handleResult);
				}
				if (!handleResult.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: "
									+ handleResult.hexErrorCode()
									+ "(in JSDFLib).");
				}
				return handleResult.resultData;
			} else{
				if (isSymmEncMech(mechanism)) {
					String algo=getJniEncAlgo(mechanism);
					
					// As in encrypt, a key ID other than -1 selects the import call. The plain
					// call always passes 0 as its padding argument, whatever the mechanism.
					if(key.getKeyID()!=-1L){
						getJniKits().symmetricDecryptImportISK_ECC(algo, key.getKey(), (int)key.getKeyID(), iv, encryptedData, handleResult);
					}else{
					    getJniKits().symmetricalDecryption(encryptedData, algo,
						0, key.getKey(), iv, handleResult);
					}
					if (!handleResult.isSuccess()) {
						throw new PKIException("8121",
								"decryption operation failed JNI ERROR CODE: "
										+ handleResult.hexErrorCode()
										+ "(in JSDFLib).");
					}
					return handleResult.resultData;
				}
			}
		} catch (Exception e) {
			throw new PKIException("call JNI decrypt", e);
		}
		return super.decrypt(mechanism, key, encryptedData);
	}

	/**
	 * Lists the 18 mechanisms that init, encrypt and decrypt handle natively, including the four
	 * AES and DES3 NOPADDING variants.
	 */
	private boolean isSymmEncMech(Mechanism mechanism) {
		return mechanism.equals(Mechanisms.AES_CBC)
				|| mechanism.equals(Mechanisms.AES_ECB)
				|| mechanism.equals(Mechanisms.AES_XTS)
				|| mechanism.equals(Mechanisms.AES_CTR)
				|| mechanism.equals(Mechanisms.DES3_CBC)
				|| mechanism.equals(Mechanisms.DES3_ECB)
				|| mechanism.equals(Mechanisms.DES3_CBC_NOPADDING)
				|| mechanism.equals(Mechanisms.DES3_ECB_NOPADDING)
				|| mechanism.equals(Mechanisms.AES_CBC_NOPADDING)
				|| mechanism.equals(Mechanisms.AES_ECB_NOPADDING)
				|| mechanism.equals(Mechanisms.SM1_CBC)
				|| mechanism.equals(Mechanisms.SM1_ECB)
				|| mechanism.equals(Mechanisms.SM4_CBC)
				|| mechanism.equals(Mechanisms.SM4_ECB)
				|| mechanism.equals(Mechanisms.SM4_XTS)
				|| mechanism.equals(Mechanisms.SM4_CTR)
				|| mechanism.equals(Mechanisms.SF33_CBC)
				|| mechanism.equals(Mechanisms.SF33_ECB);
	}

	/**
	 * Always true, marking this library as the device-backed variant for callers that test it.
	 */
	@Override
	public boolean isSDF() {
		return true;
	}
	
}
