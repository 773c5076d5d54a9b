/*
 * Implements SKFInterface for a card that is reached over one of two transports. The constructor
 * picks the transport once: an OMA channel when MobileUtil reports support, otherwise a BLE link
 * through the ValreviaSim SDK. Both transports sit behind the DataSender field mHDev. Most methods
 * unpack handles into app id and handle numbers and pass them to a static SKFCore routine that
 * talks through that sender. The connect and disconnect calls poll static state in SimOMAManager
 * or BleCallback until the transport settles. The container from the last successful create or
 * open is remembered and used by the symmetric-key, cipher and RSA verify calls, so one of those
 * container calls must succeed before them.
 */
package cn.com.valrevia.SKFService.api;

import android.content.Context;

import cn.com.valrevia.SKFService.Sender.BleCallback;
import cn.com.valrevia.SKFService.Sender.BleDataSender;
import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.algorithm.RC4Util;
import cn.com.valrevia.SKFService.bean.EnumCardAppList;
import cn.com.valrevia.SKFService.bean.EnumContainerList;
import cn.com.valrevia.SKFService.bean.EnumFilesList;
import cn.com.valrevia.SKFService.oma.SimOMAManager;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.MobileUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import com.valrevia.sim.sdk.ValreviaSim;

public class SKFServices implements SKFInterface {
	/**
	 * Set only when SKF_CreateContainer or SKF_OpenContainer returns 36864, and null until then.
	 * SKF_SetSymmKey, the encrypt and decrypt methods and SKF_RSAVerify read it without a check,
	 * so calling them first throws NullPointerException.
	 */
	private SKFInterface.HCONTAINER mContainer;
	/**
	 * The transport used by every card command, either a SimOMAManager or a BleDataSender. It is
	 * chosen in the constructor and never reassigned.
	 */
	private DataSender mHDev;
	private static final int OMA = 1;
	private static final int BLE = 0;
	/**
	 * Holds OMA or BLE as picked by the constructor; initial, SKF_ConnectDev and SKF_DisConnectDev
	 * branch on it.
	 */
	private int mode;

	/**
	 * The OMA manager receives the same eleven bytes that initial sends after a five-byte header
	 * on the BLE path. The BLE path instead initializes the SDK with the BleCallback singleton,
	 * whose static state the connect and disconnect methods later poll.
	 */
	public SKFServices(Context context) {
		if (MobileUtil.isSupportOMA(context)) {
			mHDev = new SimOMAManager(context,
					StringUtil.hex2byte("A001020304050607080011"));
			mode = OMA;
		} else {
			ValreviaSim valreviaSim = ValreviaSim.initialize(context,
					BleCallback.getInstance());
			mHDev = new BleDataSender(valreviaSim);
			mode = BLE;
		}
	}

	/**
	 * Each call builds a new DEVHANDLE and nothing is kept here; the SKF methods below mostly
	 * ignore the handle they are given.
	 */
	public SKFInterface.DEVHANDLE getDevHandle(long p0, long p1, long p2,
			long p3) {
		return new DEVHANDLE(p0, p1, p2, p3);
	}

	public SKFInterface.DEVHANDLE getDevHandle() {
		return new DEVHANDLE();
	}

	/**
	 * On OMA nothing is sent and the result is always true. On BLE one command is sent, and the
	 * result is true only when BytesUtil.isEndOf9000 accepts the response bytes.
	 */
	public boolean initial() {
		if (OMA == mode) {
			return true;
		} else {
			return BytesUtil.isEndOf9000(mHDev.sendData(StringUtil
					.hex2byte("00A404000BA001020304050607080011")));
		}
	}

	/**
	 * With isSetAid set, the string goes to setAid unchanged. Otherwise it must be hex text, which
	 * is converted to bytes and sent raw; the response bytes come back unparsed.
	 */
	public byte[] SKF_SendData(String data, boolean isSetAid) {
		if (isSetAid) {
			return mHDev.setAid(data);
		}
		return mHDev.sendData(StringUtil.hex2byte(data));
	}

	/**
	 * Any exception from RC4Util is swallowed and handled like a null result, giving 39321. On
	 * success offset receives the output length before anything is copied. A null result therefore
	 * only reports the length, and a result array shorter than the output makes arraycopy throw.
	 */
	@Override
	public Integer SKF_RC4Encrypt(String algId, String src, byte[] result,
			SKFInterface.WrapedInteger offset) {
		byte[] tmp = null;
		try {
			tmp = RC4Util.encryRC4Byte(algId, src, "UTF-8");
		} catch (Exception e) {
		}
		if (null == tmp) {
			return 39321;
		}
		offset.setValue(tmp.length);
		if (null != result) {
			System.arraycopy(tmp, 0, result, 0, tmp.length);
		}
		return 36864;
	}

	/**
	 * Appends to origData rather than replacing it, so a reused builder keeps its earlier text.
	 * Unlike SKF_RC4Encrypt, exceptions from RC4Util are not caught here.
	 */
	@Override
	public Integer SKF_RC4Decrypt(byte[] password, String encryptData,
			StringBuilder origData) {
		String tmp = RC4Util.decryRC4(password, encryptData);
		if (null == tmp) {
			return 39321;
		}
		origData.append(tmp);
		return 36864;
	}

	@Override
	public Integer SKF_ImportECCKeyPair(SKFInterface.HCONTAINER hContainer,
			SKFInterface.PENVELOPEDKEYBLOB pEnvelopedKeyBlob) {
		// The key size is derived from the cipher blob's X coordinate at eight bits per byte, so a
		// 32-byte coordinate gives 256. The private-key length is likewise taken from the array
		// itself.
		return SKFCore.importECCKeyPair(mHDev, hContainer.getAppId(),
				hContainer.getHandle(), pEnvelopedKeyBlob.Version,
				pEnvelopedKeyBlob.ulSymmAlgID,
				pEnvelopedKeyBlob.ECCCipherBlob.XCoordinate.length * 8,
				pEnvelopedKeyBlob.ECCCipherBlob.XCoordinate,
				pEnvelopedKeyBlob.ECCCipherBlob.YCoordinate,
				pEnvelopedKeyBlob.ECCCipherBlob.HASH,
				pEnvelopedKeyBlob.ECCCipherBlob.CipherLen,
				pEnvelopedKeyBlob.ECCCipherBlob.Cipher,
				pEnvelopedKeyBlob.uBits, pEnvelopedKeyBlob.PubKey.XCoordinate,
				pEnvelopedKeyBlob.PubKey.YCoordinate,
				pEnvelopedKeyBlob.cbEncryptedPriKey.length,
				pEnvelopedKeyBlob.cbEncryptedPriKey);
	}

	@Override
	public Integer SKF_ConnectDev(String szName, SKFInterface.DEVHANDLE tmpHdev) {
		if (OMA == mode) {
			// On OMA the name is ignored. getInitState stays -1 while initialization runs; 1
			// afterwards gives 36864, and any other value gives 39319.
			mHDev.connectDev("", "");
			try {
				// Polls every 10 ms with no time limit; only a state change or an interrupted
				// sleep ends the loop.
				while (SimOMAManager.getInitState() == -1) {
					Thread.sleep(10);
				}
			} catch (Exception e) {
				return 39319;
			}

			NLog.e("Ble", "走的是OMA通道");
			if (SimOMAManager.getInitState() == 1) {
				return 36864;
			} else {
				return 39319;
			}
		} else {
			// 16 is the connected state reported by BleCallback
			if (BleCallback.getState() == 16) {
				NLog.e("Ble", "已连接BLE通道");
				return 36864;
			}
			// szName must hold at least two '#'-separated fields, and the first must have exactly
			// 12 characters. For example, "123456789012#abc" passes "123456789012" and "abc" to
			// connectDev in that order. Extra fields are ignored, and fewer fields or another
			// first length give 39321.
			String[] param = szName.split("#");
			if (param.length < 2 || param[0].length() != 12) {
				return 39321;
			}
			// The callback state is cleared before connecting so that the loop below waits on
			// states reported for this attempt.
			BleCallback.resetBleState();
			mHDev.connectDev(param[0], param[1]);
			try {
				// poll until BleCallback reports state 16 or 27
				while (BleCallback.getState() != 16
						&& BleCallback.getState() != 27) {
					// Polls every 500 ms with no time limit. State 27 also ends the wait, but it
					// leads to 39319 below.
					Thread.sleep(500);
					NLog.e("Ble", "蓝牙连接状态: " + BleCallback.getState());
				}
			} catch (Exception e) {
				return 39319;
			}
			NLog.e("Ble", "走的是BLE通道");
			if (BleCallback.getState() == 16) {
				return 36864;
			} else {
				return 39319;
			}
		}
	}

	@Override
	public Integer SKF_DisConnectDev() {
		// On OMA the method returns 36864 without waiting. On BLE it waits for state 18 at 500 ms
		// intervals, and an interrupted sleep returns 39321 rather than the 39319 that
		// SKF_ConnectDev uses.
		if (OMA == mode) {
			mHDev.disConnectDev();
			return 36864;
		} else {
			mHDev.disConnectDev();
			try {
				// 18 is the disconnected state reported by BleCallback
				while (BleCallback.getState() != 18) {
					Thread.sleep(500);
					NLog.e("Ble", "蓝牙连接状态: " + BleCallback.getState());
				}
			} catch (Exception e) {
				return 39321;
			}
			return 36864;
		}
	}

	@Override
	public Integer SKF_DevAuth(SKFInterface.DEVHANDLE h, byte[] pAuthData,
			Integer ulLen) {
		// Only the handle's DevAuthAlgId is read from h.
		return SKFCore.devAuth(mHDev, h.DevAuthAlgId, pAuthData, ulLen);
	}

	@Override
	public Integer SKF_GenRandom(SKFInterface.DEVHANDLE h, byte[] pucRandom,
			Integer ulRandomLen) {
		return SKFCore.genRandom(mHDev, pucRandom, ulRandomLen);
	}

	@Override
	public Integer SKF_CreateApplication(SKFInterface.DEVHANDLE h,
			String szAppName, String szAdminPin, Integer dwAdminPinRetryCount,
			String szUserPin, Integer dwUserPinRetryCount,
			Integer dwCreateFileRights, SKFInterface.HAPPLICATION phApplication) {
		return SKFCore.createApplication(mHDev, szAppName, szAdminPin,
				dwAdminPinRetryCount, szUserPin, dwUserPinRetryCount,
				dwCreateFileRights, phApplication);
	}

	@Override
	public Integer SKF_OpenApplication(SKFInterface.DEVHANDLE h,
			String szAppName, SKFInterface.HAPPLICATION phApplication) {
		return SKFCore.openApplication(mHDev, szAppName, phApplication);
	}

	@Override
	public Integer SKF_CloseApplication(SKFInterface.HAPPLICATION hApplication) {
		return SKFCore.closeApplication(mHDev, hApplication.getHandle());
	}

	@Override
	public Integer SKF_EnumApplication(SKFInterface.DEVHANDLE h,
			EnumCardAppList enumCardAppList, Integer size) {
		// size is not forwarded; SKFCore fills enumCardAppList itself, and SKF_EnumFiles and
		// SKF_EnumContainer do the same with their lists.
		return SKFCore.enumApplication(mHDev, enumCardAppList);
	}

	@Override
	public Integer SKF_DeleteApplication(SKFInterface.DEVHANDLE h,
			String szAppName) {
		return SKFCore.deleteApplication(mHDev, szAppName);
	}

	@Override
	public Integer SKF_CreateFile(SKFInterface.HAPPLICATION hApplication,
			String szFileName, Integer ulFileSize, Integer ulReadRights,
			Integer ulWriteRights) {
		return SKFCore.createFile(mHDev, hApplication.getHandle(), szFileName,
				ulFileSize, ulReadRights, ulWriteRights);
	}

	@Override
	public Integer SKF_DeleteFile(SKFInterface.HAPPLICATION hApplication,
			String szFileName) {
		return SKFCore.deleteFile(mHDev, hApplication.getHandle(), szFileName);
	}

	@Override
	public Integer SKF_EnumFiles(SKFInterface.HAPPLICATION hApplication,
			EnumFilesList enumFilesList, Integer size) {
		return SKFCore.enumFiles(mHDev, hApplication.getHandle(), enumFilesList);
	}

	@Override
	public Integer SKF_GetFileInfo(SKFInterface.HAPPLICATION hApplication,
			String szFileName, SKFInterface.FILEATTRIBUTE pFileInfo) {
		return SKFCore.getFileInfo(mHDev, hApplication.getHandle(), szFileName,
				pFileInfo);
	}

	@Override
	public Integer SKF_WriteFile(SKFInterface.HAPPLICATION hApplication,
			String szFileName, Integer ulOffset, byte[] pbData, Integer ulSize) {
		// ulSize is not forwarded. SKFCore.writeFile takes the offset before the file name, the
		// reverse of this method's parameter order.
		return SKFCore.writeFile(mHDev, hApplication.getHandle(), ulOffset,
				szFileName, pbData);
	}

	@Override
	public Integer SKF_ReadFile(SKFInterface.HAPPLICATION hApplication,
			String szFileName, Integer ulOffset, Integer ulSize,
			byte[] pbOutData, SKFInterface.WrapedInteger pulOutLen) {
		return SKFCore.readFile(mHDev, hApplication.getHandle(), ulOffset,
				ulSize, szFileName, pbOutData, pulOutLen);
	}

	@Override
	public Integer SKF_CreateContainer(SKFInterface.HAPPLICATION hApplication,
			String szContainerName, SKFInterface.HCONTAINER phContainer) {
		Integer ret = SKFCore.createContainer(mHDev, hApplication.getHandle(),
				szContainerName, phContainer);
		// Only a result of 36864 replaces the remembered container; a failed create leaves the
		// previous one in place.
		if (ret == 36864) {
			mContainer = phContainer;
		}
		return ret;
	}

	@Override
	public Integer SKF_CloseContainer(SKFInterface.HCONTAINER hContainer) {
		// Closing does not clear mContainer, so later cipher calls still use this container's app
		// id and handle.
		return SKFCore.closeContainer(mHDev, hContainer.getAppId(),
				hContainer.getHandle());
	}

	@Override
	public Integer SKF_OpenContainer(SKFInterface.HAPPLICATION hApplication,
			String szContainerName, SKFInterface.HCONTAINER phContainer) {
		Integer ret = SKFCore.openContainer(mHDev, hApplication.getHandle(),
				szContainerName, phContainer);
		// Same rule as SKF_CreateContainer: an open replaces the remembered container only on
		// 36864.
		if (ret == 36864) {
			mContainer = phContainer;
		}
		return ret;
	}

	@Override
	public Integer SKF_DeleteContainer(SKFInterface.HAPPLICATION hApplication,
			String szContainerName) {
		return SKFCore.deleteContainer(mHDev, hApplication.getHandle(),
				szContainerName);
	}

	@Override
	public Integer SKF_EnumContainer(SKFInterface.HAPPLICATION hApplication,
			EnumContainerList szContainerName, Integer size) {
		return SKFCore.enumContainer(mHDev, hApplication.getHandle(),
				szContainerName);
	}

	@Override
	public Integer SKF_GetContainerType(SKFInterface.HCONTAINER hContainer,
			SKFInterface.WrapedInteger pulContainerType) {
		return SKFCore.getContainerInfo(mHDev, hContainer, pulContainerType);
	}

	@Override
	public Integer SKF_ImportCertificate(SKFInterface.HCONTAINER hContainer,
			boolean bSignFlag, byte[] pbCert, long ulCertLen) {
		// The flag becomes 1 for true and 0 for false; SKF_ExportPublicKey maps it the other way
		// round.
		return SKFCore.importCertificate(mHDev, hContainer.getAppId(),
				hContainer.getHandle(), bSignFlag ? 1 : 0, ulCertLen, pbCert);
	}

	@Override
	public Integer SKF_ExportCertificate(SKFInterface.HCONTAINER hContainer,
			boolean bSignFlag, byte[] pbCert,
			SKFInterface.WrapedInteger pulCertLen) {
		return SKFCore.exportCertificate(mHDev, hContainer.getAppId(),
				hContainer.getHandle(), bSignFlag ? 1 : 0, pbCert, pulCertLen);
	}

	@Override
	public Integer SKF_VerifyPIN(SKFInterface.HAPPLICATION hApplication,
			Integer ulPINType, String szPIN) {
		// Each PIN call first asks the card for 8 random bytes and passes them on as 16 hex
		// characters; for example, bytes 01 to 08 become "0102030405060708". If the random request
		// fails, its code is returned and the PIN step is skipped.
		byte[] result = new byte[8];
		String randomHex = null;
		Integer ret = SKFCore.genRandom(mHDev, result, 8);
		if (ret == 36864) {
			randomHex = StringUtil.ByteHexToStringHex(result);
		} else {
			return ret;
		}
		// The PIN is converted at its own length, so a null szPIN throws before anything is sent.
		String password = StringUtil.stringToAscii(szPIN, szPIN.length());
		return SKFCore.verifyPin(mHDev, randomHex, ulPINType,
				hApplication.getHandle(), password);
	}

	@Override
	public Integer SKF_UnblockPIN(SKFInterface.HAPPLICATION hApplication,
			String szAdminPIN, String szNewUserPIN,
			SKFInterface.WrapedInteger pulRetryCount) {
		// The admin PIN is converted at a fixed length of 16, while the new user PIN uses its own
		// length. SKF_ChangePIN splits its old and new PINs the same way. Here both conversions
		// happen before the random request.
		String adminPin = StringUtil.stringToAscii(szAdminPIN, 16);
		String userPin = StringUtil.stringToAscii(szNewUserPIN,
				szNewUserPIN.length());
		String randomHex = null;
		byte[] result = new byte[8];
		Integer ret = SKFCore.genRandom(mHDev, result, 8);
		if (ret == 36864) {
			randomHex = StringUtil.ByteHexToStringHex(result);
		} else {
			return ret;
		}
		return SKFCore.unblockPin(mHDev, hApplication.getHandle(), randomHex,
				adminPin, userPin, pulRetryCount);
	}

	@Override
	public Integer SKF_ChangePIN(SKFInterface.HAPPLICATION hApplication,
			Integer ulPINType, String szOldPIN, String szNewPIN,
			SKFInterface.WrapedInteger pulRetryCount) {
		String oldPin = StringUtil.stringToAscii(szOldPIN, 16);
		String newPin = StringUtil.stringToAscii(szNewPIN, szNewPIN.length());
		String randomHex = null;
		byte[] result = new byte[8];
		Integer ret = SKFCore.genRandom(mHDev, result, 8);
		if (ret == 36864) {
			randomHex = StringUtil.ByteHexToStringHex(result);
		} else {
			return ret;
		}
		return SKFCore.changePin(mHDev, randomHex, ulPINType,
				hApplication.getHandle(), oldPin, newPin, pulRetryCount);
	}

	@Override
	public Integer SKF_GetPINInfo(SKFInterface.HAPPLICATION hApplication,
			Integer ulPINType, SKFInterface.WrapedInteger pulMaxRetryCount,
			SKFInterface.WrapedInteger pulRemainRetryCount,
			SKFInterface.WrapedBool pbDefaultPin) {
		return SKFCore.getPinInfo(mHDev, ulPINType, hApplication.getHandle(),
				pulMaxRetryCount, pulRemainRetryCount, pbDefaultPin);
	}

	@Override
	public Integer SKF_ChangeAuthKey(SKFInterface.DEVHANDLE h, byte[] pKeyValue,
			Integer ulKeyLen) {
		// The key is turned into hex and split after ulKeyLen bytes. With a 32-byte key and
		// ulKeyLen 16, the first 32 hex characters form AuthKay0 and the remaining 32 form
		// AuthKay1, and changeDevAuthKey receives AuthKay1 first. A ulKeyLen larger than the key
		// makes substring throw.
		String AuthKey = StringUtil.ByteHexToStringHex(pKeyValue);
		String AuthKay0 = AuthKey.substring(0, ulKeyLen * 2);
		String AuthKay1 = AuthKey.substring(ulKeyLen * 2);
		byte[] result = new byte[8];
		String randomHex = null;
		Integer ret = SKFCore.genRandom(mHDev, result, 8);
		if (ret == 36864) {
			randomHex = StringUtil.ByteHexToStringHex(result);
		} else {
			return ret;
		}
		return SKFCore.changeDevAuthKey(mHDev, randomHex, 2, AuthKay1, AuthKay0);
	}

	@Override
	public Integer SKF_GenExtRSAKey(SKFInterface.DEVHANDLE h, Integer ulBitsLen,
			SKFInterface.RSAPRIVATEKEYBLOB pBlob) {
		return SKFCore.genExtRSAKey(mHDev, ulBitsLen, pBlob);
	}

	@Override
	public Integer SKF_GenRSAKeyPair(SKFInterface.HCONTAINER hContainer,
			Integer ulBitsLen, SKFInterface.RSAPUBLICKEYBOLB pBlob) {
		return SKFCore.genRSAKeyPair(mHDev, hContainer.getAppId(), hContainer.getHandle(), ulBitsLen, pBlob);
	}

	@Override
	public Integer SKF_ImportRSAKeyPair(SKFInterface.HCONTAINER hContainer, Integer ulSymAlgId, byte[] bPubKeyAccess, Integer length,byte[] bPubKeyCipher, Integer ulKeyLen) {
		return SKFCore.importRSAKeyPair(mHDev, hContainer.getAppId(), hContainer.getHandle(), ulSymAlgId, bPubKeyAccess.length, bPubKeyAccess, length,  ulKeyLen, bPubKeyCipher);
	}

	@Override
	public Integer SKF_RSASignData(SKFInterface.HCONTAINER hContainer,
			byte[] pbData, Integer ulDataLen, byte[] pbSignature,
			SKFInterface.WrapedInteger pulSignLen) {
		// ulDataLen is not forwarded; the arguments 1 and 2 are fixed on every call.
		return SKFCore.rsaSignData(mHDev, hContainer.getAppId(), hContainer.getHandle(), 1, 2, (pbData), pbSignature, (pulSignLen));
	}

	@Override
	public Integer SKF_GenECCKeyPair(SKFInterface.HCONTAINER hContainer,
			Integer ulAlgId, SKFInterface.ECCPUBLICKEYBLOB pBlob) {
		// The bit length is read from pBlob, and ulAlgId is not forwarded.
		return SKFCore
				.genECCKeyPair(mHDev, hContainer.getAppId(),
						hContainer.getHandle(), (int) pBlob.getBitLen(), pBlob);
	}

	@Override
	public Integer SKF_ECCSignData(SKFInterface.HCONTAINER hContainer,
			byte[] pbData, Integer ulDataLen,
			SKFInterface.PECCSIGNATUREBLOB pSignature) {
		// A declared length of exactly 32 selects algid 2, and any other length selects 1. A null
		// ulDataLen throws when it is unboxed for the comparison.
		int algid;
		if (ulDataLen == 32)
			algid = 0x00000002;
		else
			algid = 0x00000001;
		// The same fixed 16-byte value is passed on every call, ahead of pbData.
		byte[] puzzle = StringUtil.hex2byte("31323334353637383132333435363738");
		return SKFCore.ECCSignData(mHDev, algid, hContainer.getAppId(),
				hContainer.getHandle(), puzzle, pbData, pSignature);
	}

	@Override
	public Integer SKF_ECCVerify(SKFInterface.DEVHANDLE phDev,
			SKFInterface.ECCPUBLICKEYBLOB pbKey, byte[] pbData,
			Integer ulDataLen, SKFInterface.PECCSIGNATUREBLOB pulSignLen) {
		return SKFCore.ECCVerify(mHDev, pulSignLen, pbKey, pbData);
	}

	@Override
	public Integer SKF_ExtECCEncrypt(SKFInterface.DEVHANDLE phDev,
			SKFInterface.ECCPUBLICKEYBLOB pbKey, byte[] pbPlainText,
			Integer ulPlainTextLen, SKFInterface.ECCCIPHERBLOB pCipherText) {
		// The bit length is the public key's X coordinate length times 8, and ulPlainTextLen is
		// not forwarded.
		return SKFCore.ExtECCEncrypt(mHDev, pbPlainText, (int) pbKey
				.getXCoordinate().length * 8, pbKey, pCipherText);
	}

	@Override
	public Integer SKF_ExportPublicKey(SKFInterface.HCONTAINER hContainer,
			boolean bSignFlag, SKFInterface.PUBLICKEYBOLB pBlob,
			SKFInterface.WrapedInteger pulBlobLen) {
		return SKFCore.exportPublicKey(mHDev, hContainer.getAppId(),
				hContainer.getHandle(), bSignFlag ? 0 : 1, pBlob, pulBlobLen);
	}

	@Override
	public Integer SKF_SetSymmKey(SKFInterface.DEVHANDLE phDev,
			byte[] pbKey, Integer ulAlgID, SKFInterface.HANDLE phKey) {
		// The key is imported into the remembered container rather than one passed in. phDev is
		// unused, and the length comes from pbKey.
		return SKFCore
				.importSymmKey(mHDev, mContainer.getAppId(), mContainer.getHandle(),
						ulAlgID, pbKey.length, pbKey, phKey);
	}

	@Override
	public Integer SKF_EncryptInit(SKFInterface.HANDLE hKey,
			SKFInterface.PBlOCKCIPHERPARAM pEncryptParam) {
		// Like every encrypt and decrypt method here, this combines mContainer's app id and handle
		// with hKey's handle. The IV length, padding and feedback size are narrowed from the
		// parameter block to int.
		return SKFCore.encryptInit(mHDev, mContainer.getAppId(), mContainer
				.getHandle(), hKey.getHandle(), pEncryptParam.getAlgId(),
				(int) pEncryptParam.getIVLen(), pEncryptParam.getIV(),
				(int) pEncryptParam.getPaddingType(),
				(int) pEncryptParam.getFeedBitLen());
	}

	@Override
	public Integer SKF_Encrypt(SKFInterface.HANDLE hKey, byte[] pbData,
			Integer ulDataLen, byte[] pbEncryptedData,
			SKFInterface.WrapedInteger pulEncryptedLen) {
		return SKFCore.encrypt(mHDev, mContainer.getAppId(), mContainer
				.getHandle(), hKey.getHandle(),
				pbData, pbEncryptedData, pulEncryptedLen);
	}

	@Override
	public Integer SKF_EncryptUpdate(SKFInterface.HANDLE hKey, byte[] pbData,
			Integer ulDataLen, byte[] pbEncryptedData,
			SKFInterface.WrapedInteger pulEncryptedLen) {
		return SKFCore.encryptUpdate(mHDev, mContainer.getAppId(),
				mContainer.getHandle(), hKey.getHandle(), pbData,
				pbEncryptedData, pulEncryptedLen);
	}

	@Override
	public Integer SKF_EncryptFinal(SKFInterface.HANDLE hKey,
			byte[] pbData, SKFInterface.WrapedInteger pulEncryptedLen) {
		// null is passed where the other cipher calls pass input data; pbData here receives the
		// output.
		return SKFCore.encryptFinal(mHDev, mContainer.getAppId(),
				mContainer.getHandle(), hKey.getHandle(), null,
				pbData, pulEncryptedLen);
	}

	@Override
	public Integer SKF_DecryptInit(SKFInterface.HANDLE hKey,
			SKFInterface.PBlOCKCIPHERPARAM pDecryptParam) {
		// Unlike SKF_EncryptInit, the parameter block's algorithm id is not forwarded.
		return SKFCore.decryptInit(mHDev, mContainer.getAppId(), mContainer
				.getHandle(), hKey.getHandle(), (int) pDecryptParam.getIVLen(),
				pDecryptParam.getIV(), (int) pDecryptParam.getPaddingType(),
				(int) pDecryptParam.getFeedBitLen());
	}

	@Override
	public Integer SKF_Decrypt(SKFInterface.HANDLE hKey, byte[] pbEncryptedData,
			Integer ulEncryptedLen, byte[] pbData,
			SKFInterface.WrapedInteger pulDataLen) {
		return SKFCore.decrypt(mHDev, mContainer.getAppId(), mContainer
				.getHandle(), hKey.getHandle(), pbEncryptedData,
				pbData, pulDataLen);
	}

	@Override
	public Integer SKF_DecryptUpdate(SKFInterface.HANDLE hKey,
			byte[] pbEncryptedData, Integer ulEncryptedLen, byte[] pbData,
			SKFInterface.WrapedInteger pulDataLen) {
		return SKFCore.decryptUpdate(mHDev, mContainer.getAppId(), mContainer
				.getHandle(), hKey.getHandle(), pbEncryptedData,
				pbData, pulDataLen);
	}

	@Override
	public Integer SKF_DecryptFinal(SKFInterface.HANDLE hKey, byte[] pbData,
			SKFInterface.WrapedInteger pulDataLen) {
		// As in SKF_EncryptFinal, the input slot is null and pbData is the output buffer.
		return SKFCore.decryptFinal(mHDev, mContainer.getAppId(),
				mContainer.getHandle(), hKey.getHandle(), null,
				pbData, pulDataLen);
	}

	@Override
	public Integer SKF_DigestInit(SKFInterface.DEVHANDLE phDev,
			Integer ulAlgID, SKFInterface.ECCPUBLICKEYBLOB pPubKey,
			byte[] pbID, Integer ulIDLen, SKFInterface.HANDLE phHash) {
		// A null ulIDLen becomes 0L; otherwise the value is widened to long. phDev is unused.
		return SKFCore.digestInit(mHDev, ulAlgID, pPubKey,
				ulIDLen == null ? 0L : ulIDLen, pbID, phHash);
	}

	@Override
	public Integer SKF_Digest(SKFInterface.HANDLE hHash, byte[] pbData,
			Integer ulDataLen, byte[] pbHashData,
			SKFInterface.WrapedInteger pulHashLen) {
		// hHash is not forwarded; the digest, update and final calls pass only the sender and
		// their data buffers.
		return SKFCore.digest(mHDev, ulDataLen, pbData, pbHashData,
				pulHashLen);
	}

	@Override
	public Integer SKF_DigestUpdate(SKFInterface.HANDLE hHash, byte[] pbData,
			Integer ulDataLen) {
		return SKFCore.digestUpdate(mHDev, ulDataLen, pbData);
	}

	@Override
	public Integer SKF_DigestFinal(SKFInterface.HANDLE hHash,
			byte[] pHashData, SKFInterface.WrapedInteger pulHashLen) {
		return SKFCore.digestFinal(mHDev, pHashData, pulHashLen);
	}

	@Override
	public Integer SKF_RSAVerify(SKFInterface.DEVHANDLE phDev,
			SKFInterface.RSAPUBLICKEYBOLB pbKey, byte[] pbData,
			Integer ulDataLen, byte[] pbSignature, long ulSignLen) {
		// Verification uses the remembered container's app id and handle. pbKey is not forwarded,
		// and pbData.length is passed alongside ulDataLen.
		return SKFCore.RSAVerify(mHDev, ulDataLen, mContainer.getAppId(), mContainer.getHandle(), pbData.length, pbData, ulSignLen, pbSignature);
	}

	@Override
	public Integer SKF_ImportSessionKey(SKFInterface.HCONTAINER hContainer,
			Integer dwAlgID, SKFInterface.CIPHERBLOB pbWrappedKey,
			Integer ulAADLen, SKFInterface.HANDLE phKey) {
		// The container type decides how pbWrappedKey is cast: type 2 expects an ECCCIPHERBLOB and
		// type 1 an RSACIPHERBLOB, and a mismatched blob throws ClassCastException. Any other type
		// returns 39321. For ECC the bit length is the X coordinate length times 8, so a 32-byte
		// coordinate gives 256.
		if (hContainer.getContainerInfo().getContainerType() == 2) {
			SKFInterface.ECCCIPHERBLOB eccBlob = (SKFInterface.ECCCIPHERBLOB) pbWrappedKey;
			return SKFCore.importEccSessionKey(mHDev, hContainer.getAppId(), hContainer.getHandle(), dwAlgID, eccBlob.XCoordinate.length * 8, eccBlob.XCoordinate, eccBlob.YCoordinate, eccBlob.HASH, eccBlob.CipherLen, eccBlob.Cipher, ulAADLen, phKey);
		} else if (hContainer.getContainerInfo().getContainerType() == 1) {
			SKFInterface.RSACIPHERBLOB rsaBlob = (SKFInterface.RSACIPHERBLOB) pbWrappedKey;
			return SKFCore.importRsaSessionKey(mHDev, hContainer.getAppId(), hContainer.getHandle(), dwAlgID, rsaBlob.getRsaEncrypted(), ulAADLen, phKey);
		}
		return 39321;
	}
	
	/**
	 * The caller supplies dwbits directly, rather than having it derived from the X coordinate as
	 * in SKF_ImportSessionKey. All cipher parts are forwarded unchanged with the container's app
	 * id and handle.
	 */
	public Integer SKF_InnerECCDecrypt(SKFInterface.HCONTAINER hContainer, Integer dwbits, byte[] XCoordinate, byte[] YCoordinate, byte[] HASH, Integer ulCipherLen, byte[] Cipher, byte[] pbData, SKFInterface.WrapedInteger pbDataLen) {
		return SKFCore.innerEccDecrypt(mHDev, hContainer.getAppId(), hContainer.getHandle(), dwbits, XCoordinate, YCoordinate, HASH, ulCipherLen, Cipher,pbData, pbDataLen);
	}
}
