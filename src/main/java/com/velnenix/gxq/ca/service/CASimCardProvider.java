/*
 * Wraps a SimCaManager that talks to a SIM-based certificate applet, and turns its integer return
 * codes into ResponseResult or JSONObject values whose code is "00" on success. Issuing a
 * certificate and extending one share a path: build a P10 request on the card, send it to the
 * server, then pass the server reply to installCertAndSM2. That method writes the signing
 * certificate, the SM2 key pair and the encryption certificate back to the card. Extension and
 * revocation first read the installed certificate and split its owner field into a name and an ID
 * number. Resetting a PIN drives the card through connect, repeated verification, unblock and
 * disconnect.
 */
package com.velnenix.gxq.ca.service;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.MobileUtil;
import cn.com.valrevia.kpikey.manager.SimCaManager;
import cn.com.valrevia.kpikey.manager.SimCaMngInterface;

import com.alibaba.fastjson.JSONObject;
import com.dalroza.simeidlib.eID.ResponseResult;
import com.velnenix.guomi.Util;
import com.velnenix.gxq.ca.util.CertificateUtil;

import java.util.HashMap;
import java.util.Map;

public class CASimCardProvider
{
	/**
	 * 校验用户PIN
	 * 
	 * @param smm
	 * @param passWord
	 * @return SUCCESS 00 验证成功
	 */
	public ResponseResult verifyPin(SimCaManager smm, String passWord)
	{
		// Returns code "00" when simVerifyPin returns 0; any other return value becomes a
		// four-digit lowercase hex code.
		ResponseResult result = new ResponseResult();
		// VerifyPIN
		Integer retValue = smm.simVerifyPin(passWord);
		if (retValue == 0)
		{// 验证Pin成功
			Log.e("CA_CERT", "认证Pin成功");
			result.setCode("00");
			result.setData("认证Pin成功");
		}
		else
		{
			Log.e("CA_CERT", "认证Pin失败: " + String.format("%04x", retValue));
			// For example, 0x63C2 formats to "63c2". Values above 0xFFFF or below zero give more
			// than four digits.
			String retCode = String.format("%04x", retValue);
			result.setCode(retCode);
			// 格式化结果为小写十六进制
			if ("6983".equals(retCode) || "63C0".equalsIgnoreCase(retCode))
			{
				result.setData("账户密码已被锁定,从忘记密码可重置");
			}
			else
			{
				// Reports the fourth hex digit as the remaining-attempts count, e.g. "63c2" gives
				// '2'.
				result.setData("pin码错误,你还可输入:" + retCode.charAt(3) + "次");
			}

		}
		return result;
	}

	/**
	 * Reads the "caCert" certificate text from the card and parses it with CertificateUtil.
	 * Callers test getString("code") against "00".
	 */
	public JSONObject readCertInfo(SimCaManager smm)
	{
		SimCaMngInterface.PackedInteger cert_start_time = new SimCaMngInterface.PackedInteger();
		StringBuilder cert = new StringBuilder();

		Integer retValue = smm.simReadCertInfo("caCert", true, cert, cert_start_time);
		JSONObject certInfo = null;
		if (retValue == 0)
		{// 读取证书信息成功
			Log.d("CA_CERT", "读取证书信息成功:" + cert);
			// The certificate text can contain CR and LF line breaks, and these are removed before
			// parsing.
			String t_cert = cert.toString().replaceAll("\\n", "").replaceAll("\\r", "").trim();
			certInfo = CertificateUtil.readCertificate(t_cert);
			// Success is judged only by whether parsing produced a "certSN" key. Without it, the
			// parsed fields stay in the object but the code becomes "01".
			if (certInfo.containsKey("certSN"))
			{
				certInfo.put("code", "00");
			}
			else
			{
				certInfo.put("code", "01");
				certInfo.put("message", "读取证书信息失败");
			}
		}
		else
		{
			certInfo = new JSONObject();
			// The code here is the raw Integer. fastjson's getString turns it into its decimal
			// text, so it never equals "00".
			certInfo.put("code", retValue);
			certInfo.put("message", "读取证书信息失败");
		}

		return certInfo;
	}

	/**
	 * Only resetPin calls this, after the user PIN has been verified repeatedly. A nonzero return
	 * is reported as decimal text.
	 */
	private ResponseResult unblockPin(SimCaManager smm, String adminPin, String userPin, String cacertPin,
			String newPin)
	{
		ResponseResult result = new ResponseResult();
		SKFInterface.WrapedInteger cacert_counts = new SKFInterface.WrapedInteger();
		cacert_counts.setValue(5);
		/**
		 * @description 恢复证书pin码
		 * @param:String admin 管理员pin
		 * @param:String user 用户pin
		 * @param:String cacertName cacert类型
		 * @param:String cacertPin 存证数据
		 * @param:String newPin 新pin
		 * @param:int cacertcounts 剩余次数
		 * @return:Integer 0=成功, failed错误码
		 */

		Integer retValue = smm.simUnlockPin(adminPin, userPin, "caCert", cacertPin, newPin, cacert_counts);
		if (retValue == 0)
		{// 验证成功
			result.setCode("00");
			result.setData("重置证书密码成功");
			Log.e("CA_CERT", "重置证书密码成功:" + 0);
		}
		else
		{
			Log.e("CA_CERT", "重置证书密码失败:" + retValue);
			result.setCode(String.valueOf(retValue));
			result.setData("重置证书密码失败");
		}
		return result;
	}

	public ResponseResult applyOrUpdateCert(SimCaManager smm, Map<String, String> reqData, String gateWay, int CertType)
	{

		// Flow for a new certificate: create a P10 from the "subject" entry in reqData, send it to
		// the server, then install what the server returns. Any P10 failure is passed back as is,
		// before any network call.
		ResponseResult p10Info = createP10(smm, reqData.get("subject"));
		if (!"00".equals(p10Info.getCode()))
		{
			return p10Info;
		}
		// Both keys get the same P10 with line breaks stripped. reqData is changed in place, so
		// the caller sees these entries.
		reqData.put("p10", p10Info.getData().replaceAll("\\n", "").replaceAll("\\r", "").trim());
		reqData.put("doubleP10", p10Info.getData().replaceAll("\\n", "").replaceAll("\\r", "").trim());
		/**
		 * 申请证书
		 */
		JSONObject response = CALifeCycleChangeProvider.applyCACert(reqData, gateWay, CertType);

		/**********************************************************
		 * 安装证书
		 **********************************************************/
		return installCertAndSM2(smm, response);
	}

	public ResponseResult delaySm2KeyAndCert(SimCaManager smm, String gateWay, int CertType)
	{
		ResponseResult result = new ResponseResult();
		Map<String, String> reqData = new HashMap<String, String>();

		// Extension works only for a card that already holds a readable certificate. Its serial
		// number and owner fields fill the request.
		JSONObject certInfoStr = this.readCertInfo(smm);
		if ("00".equals(certInfoStr.getString("code")))
		{
			String certOwner = certInfoStr.getString("certOwner");
			String certOU = certInfoStr.getString("certOU");
			// The owner is split at the first '-', so "Alice-123" gives username "Alice" and
			// credentnum "123". If there is no '-', indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException.
			String username = certOwner.substring(0, certOwner.indexOf("-"));
			String credentnum = certOwner.substring(certOwner.indexOf("-") + 1);
			reqData.put("certSN", certInfoStr.getString("certSN"));
			reqData.put("useridcardnum", credentnum);
			reqData.put("username", username);

			// For CertType 2, the certificate OU value goes into the subject and into
			// "corpidcardnum". Every other type uses the fixed OU "Personal".
			if (CertType == 2)
			{
				reqData.put("subject",
						"CN=" + username + "-" + credentnum + ",OU=" + certOU + ",OU=GXQ,O=JXCA,ST=JiangXi,C=CN");
				reqData.put("corpidcardnum", certOU);
			}
			else
			{
				reqData.put("subject", "CN=" + username + "-" + credentnum + ",OU=Personal,OU=GXQ,O=JXCA,ST=JiangXi,C=CN");
			}
		}
		else
		{
			result.setCode("01");
			result.setData(certInfoStr.getString("message"));
			return result;
		}

		// Extension calls simUpdateP10 where applyOrUpdateCert calls simCreateP10. The result then
		// follows the same stripping, server call and install steps.
		ResponseResult p10Info = updateP10(smm, reqData.get("subject"));
		if (!"00".equals(p10Info.getCode()))
		{
			return p10Info;
		}
		reqData.put("p10", p10Info.getData().replaceAll("\\n", "").replaceAll("\\r", "").trim());
		reqData.put("doubleP10", p10Info.getData().replaceAll("\\n", "").replaceAll("\\r", "").trim());
		/**
		 * 生成P10到服务器延期冲废cert
		 */
		JSONObject response = CALifeCycleChangeProvider.delayCACert(reqData, gateWay, CertType);
		/**********************************************************
		 * 安装证书
		 **********************************************************/
		return installCertAndSM2(smm, response);
	}
	public JSONObject loadAdminPin(Map<String, String> reqData, String gateWay, int CertType)
	{
		// Sends the request straight to the server through CALifeCycleChangeProvider, without
		// touching the card.
		return CALifeCycleChangeProvider.loadAdminPin(reqData, gateWay, CertType);
	}

	public JSONObject readCertInfo(SimCaManager smm, String pin)
	{
		ResponseResult result;
		// The PIN must be verified before the certificate is read. On a failed check, the hex code
		// and message from verifyPin are copied into the JSON.
		result = this.verifyPin(smm, pin);

		JSONObject certInfoStr = null;
		if ("00".equals(result.getCode()))
		{
			certInfoStr = this.readCertInfo(smm);
			if (certInfoStr == null)
			{
				certInfoStr = new JSONObject();
				certInfoStr.put("code", "01");
				certInfoStr.put("message", "查看证书失败:" + result.getCode() + result.getData());
			}
		}
		else
		{
			certInfoStr = new JSONObject();
			certInfoStr.put("code", result.getCode());
			certInfoStr.put("message", result.getData());
		}
		return certInfoStr;
	}

	/**
	 * 重置用户PIN
	 */
	public ResponseResult resetPin(Context con,SimCaManager smm, String cacertPin, String adminPin, String userPin,
			String newPin)
	{
		// Order matters: connect with both PINs, verify the literal "user" six times, then
		// unblock. When MobileUtil reports OMA support, the channel is disconnected both before
		// and after the unblock.
		smm.simConnectDevice(adminPin, userPin);
		// 连续校验错误PIN以锁定用户PIN
		for (int i = 0; i < 6; i++)
		{
			// Each return value is only logged and never checked, so the loop always runs six
			// times.
			int ret3 = smm.simVerifyPin("user");
			Log.e("CA_CERT", "锁定密码返回结果:" + String.format("%04x", ret3));
		}
		/*****************************************************************
		 * 重置PIN码，需要输入管理员PIN码
		 ****************************************************************/
		if(MobileUtil.isSupportOMA(con))
			smm.simDisConnect();
		// Only the unblock result is returned to the caller. The results of the connect and
		// disconnect calls are not kept.
		ResponseResult result = this.unblockPin(smm, adminPin, userPin, cacertPin, newPin);
		if(MobileUtil.isSupportOMA(con))
			smm.simDisConnect();
		return result;
	}

	/**
	 * 签名信息
	 * 
	 * @param smm
	 * @param dynamicValue
	 * @return 0 .签名Base64串信息
	 */
	public ResponseResult signData(SimCaManager smm, byte[] dynamicValue)
	{
		ResponseResult result = new ResponseResult();
		// Android Base64.DEFAULT wraps lines and adds a trailing newline, so the length passed is
		// that of the Base64 text including newlines. For example, 3 bytes give "AAAA\n", length
		// 5.
		String signDataStr = Base64.encodeToString(dynamicValue, Base64.DEFAULT);
		StringBuilder signatureData = new StringBuilder();
		SimCaMngInterface.PackedInteger sign_start_time = new SimCaMngInterface.PackedInteger();
		// On success, the data is the signature text that the manager wrote into signatureData. On
		// failure, the code is decimal text while the log shows hex.
		Integer retValue = smm.simSignData("caCert", signDataStr, signDataStr.length(), signatureData, sign_start_time);
		if (retValue == 0)
		{// 签名成功
			Log.e("CA_CERT", "签名成功: " + signatureData.toString());
			result.setCode("00");
			result.setData(signatureData.toString());
		}
		else
		{
			Log.e("CA_CERT", "签名失败：" + String.format("%04x", retValue));
			result.setCode(String.valueOf(retValue));
			result.setData("签名失败");
		}
		return result;
	}

	private ResponseResult updateP10(SimCaManager smm, String app)
	{
		ResponseResult result = new ResponseResult();
		/****************************************************************
		 * 更新P10请求
		 ***************************************************************/
		SimCaMngInterface.PackedInteger updateP10_start_time2 = new SimCaMngInterface.PackedInteger();
		StringBuilder updateP102 = new StringBuilder();
		Log.e("CA_CERT", "subject:" + app);
		// The subject is passed as the third argument with a fixed 256. The P10 is returned
		// unstripped, and callers strip it.
		Integer retryTime = smm.simUpdateP10("caCert", 256, app, updateP102, updateP10_start_time2);
		if (retryTime == 0)
		{// 更新P10成功
			result.setCode("00");
			result.setData(updateP102.toString());
			Log.e("CA_CERT",
					"更新P10成功: " + updateP102.toString().replaceAll("\\n", "").replaceAll("\\r", "").trim());
		}
		else
		{
			Log.e("CA_CERT", "更新P10失败: " + String.format("%04x", retryTime));
			result.setCode(String.valueOf(retryTime));
			result.setData("更新P10失败");
		}

		return result;
	}

	private ResponseResult createP10(SimCaManager smm, String app)
	{
		ResponseResult result = new ResponseResult();
		/****************************************************************
		 * 生成P10请求
		 ***************************************************************/
		SimCaMngInterface.PackedInteger createP10_start_time2 = new SimCaMngInterface.PackedInteger();
		StringBuilder createp102 = new StringBuilder();
		// Same contract as updateP10 but creates a new request. Only applyOrUpdateCert uses it.
		Integer retryTime = smm.simCreateP10("caCert", 256, app, createp102, createP10_start_time2);
		if (retryTime == 0)
		{// 创建P10成功
			result.setCode("00");
			result.setData(createp102.toString());
			Log.e("CA_CERT",
					"创建P10成功: " + createp102.toString().replaceAll("\\n", "").replaceAll("\\r", "").trim());
		}
		else
		{
			Log.e("CA_CERT", "创建P10失败: " + String.format("%04x", retryTime));
			result.setCode(String.valueOf(retryTime));
			result.setData("创建P10失败");
		}

		return result;

	}

	public ResponseResult readBase64Cert(SimCaManager smm)
	{
		SimCaMngInterface.PackedInteger cert_start_time = new SimCaMngInterface.PackedInteger();
		ResponseResult certInfo = new ResponseResult();
		StringBuilder cert = new StringBuilder();

		// Unlike readCertInfo, this returns the raw certificate text without parsing it or
		// removing line breaks.
		Integer retValue = smm.simReadCertInfo("caCert", true, cert, cert_start_time);

		if (retValue == 0)
		{// 读取证书信息成功
			Log.d("CA_CERT", "读取证书信息成功:" + cert);
			certInfo.setCode("00");
			certInfo.setData(cert.toString());
		}
		else
		{
			certInfo.setCode(String.valueOf(retValue));
			certInfo.setData("读取证书信息失败");
		}

		return certInfo;

	}

	private ResponseResult installCertAndSM2(SimCaManager smm, JSONObject response)
	{
		ResponseResult result = new ResponseResult();
		// "01" is preset so that the early returns for a null response and for missing fields
		// carry it.
		result.setCode("01");
		if (response == null)
		{
			result.setData("申请CA证书失败,请重试");
			return result;
		}
		else if ("2".equals(response.getString("code")))
		{
			// A server code of "2" is reported as "12" before any field is checked.
			result.setCode("12");
			result.setData("存证标识失效");
			return result;
		}
		else
		{
			String signCertInfo = response.getString("signCertInfo");
			String doubleEncryptedPrivateKey = response.getString("doubleEncryptedPrivateKey");
			String encryCertInfo = response.getString("encryCertInfo");

			// All three fields must be present before the card is touched, so a partial reply
			// leaves the card unchanged.
			if (signCertInfo == null || doubleEncryptedPrivateKey == null || encryCertInfo == null)
			{
				result.setData("申请CA证书失败,请重试");
				return result;
			}
			/**********************************************************
			 * 安装证书，并导入SM2密钥对
			 **********************************************************/
			Log.e("CA_CERT", "待安装证书信息: " + response);
			// The same time holder is passed to both public-key exports below.
			SimCaMngInterface.PackedInteger cert_start_time = new SimCaMngInterface.PackedInteger();

			SimCaMngInterface.PackedInteger sign_cert_key_length = new SimCaMngInterface.PackedInteger();
			StringBuilder sign_cert_public_Key = new StringBuilder();

			// 导出签名公钥
			Integer retryTime = smm.simExportPubKey("caCert", true, cert_start_time, sign_cert_public_Key,
					sign_cert_key_length);

			if (retryTime == 0)
			{// 导出签名公钥成功
				Log.e("CA_CERT", "导出签名公钥成功: " + Util.byteToHex(Base64.decode(sign_cert_public_Key.toString(), Base64.DEFAULT)));
				// The signing certificate is installed against the signing public key just
				// exported from the card.
				retryTime = smm.simInstallCertInfo(true, 0, sign_cert_public_Key.toString(), signCertInfo);

				if (retryTime == 0)
				{// 签名证书安装成功
					// The signing certificate is set as data at this point, but every failure
					// branch below overwrites it with a message.
					result.setData(signCertInfo);
					Log.e("CA_CERT", "安装签名证书成功");
					// The server sends the private key as hex. It is converted to bytes and then
					// to Base64 before import, under the exported signing public key and the fixed
					// "101".
					Integer imCertResponse = smm.simInstallSM2Key(sign_cert_public_Key.toString(), "101",
							Base64.encodeToString(Util.hexToByte(doubleEncryptedPrivateKey), Base64.DEFAULT));

					if (imCertResponse == 0)
					{// 安装SM2密钥对成功
						Log.e("CA_CERT", "安装sm2密钥对成功");
						// The encryption public key can be exported only after the key pair import
						// succeeds. The encryption certificate is then installed against it.
						StringBuilder e_signCertificate = new StringBuilder();
						// 导出加密公钥
						retryTime = smm.simExportPubKey("caCert", false, cert_start_time, e_signCertificate,
								new SimCaMngInterface.PackedInteger());

						if (retryTime == 0)
						{// 导出加密公钥成功
							Log.e("CA_CERT", "导出加密公钥成功: " + Util.byteToHex(Base64.decode(e_signCertificate.toString(), Base64.DEFAULT)));

							Integer enIniResponse = smm.simInstallCertInfo(false, 0, e_signCertificate.toString(),
									encryCertInfo);

							if (enIniResponse == 0)
							{// 安装加密证书成功
								Log.e("CA_CERT", "安装加密证书成功: " + Util.byteToHex(Base64.decode(e_signCertificate.toString(), Base64.DEFAULT)));
								// "00" is set only after all five card steps have returned 0.
								result.setCode("00");
								result.setData(signCertInfo);
								return result;
							}
							else
							{
								Log.e("CA_CERT", "安装加密证书失败: " + String.format("%04x", enIniResponse));
								result.setCode(String.valueOf(enIniResponse));
								result.setData("安装加密证书失败");
								return result;
							}
						}
						else
						{
							Log.e("CA_CERT", "导出加密公钥失败: " + String.format("%04x", retryTime));
							result.setCode(String.valueOf(retryTime));
							result.setData("导出加密公钥失败");
							return result;
						}

					}
					else
					{
						Log.e("CA_CERT", "安装sm2密钥对失败: " + String.format("%04x", imCertResponse));
						result.setCode(String.valueOf(imCertResponse));
						result.setData("安装sm2密钥对失败");
						return result;
					}

				}
				else
				{
					Log.e("CA_CERT", "安装签名证书失败: " + String.format("%04x", retryTime));
					result.setCode(String.valueOf(retryTime));
					result.setData("安装签名证书失败");
					return result;
				}

			}
			else
			{
				Log.e("CA_CERT", "导出签名公钥失败: " + String.format("%04x", retryTime));
				result.setCode(String.valueOf(retryTime));
				result.setData("导出签名公钥失败");
				return result;
			}

		}
	}

	public ResponseResult exportSignPubKey(SimCaManager smm)
	{
		ResponseResult result = new ResponseResult();
		SimCaMngInterface.PackedInteger sign_cert_key_length = new SimCaMngInterface.PackedInteger();
		SimCaMngInterface.PackedInteger sign_cert_start_time = new SimCaMngInterface.PackedInteger();
		StringBuilder sign_cert_public_Key = new StringBuilder();
		// 导出签名公钥
		Integer retryTime = smm.simExportPubKey("caCert", true, sign_cert_start_time, sign_cert_public_Key,
				sign_cert_key_length);

		if (retryTime == 0)
		{
			Log.e("CA_CERT", "导出签名公钥成功: " + Util.byteToHex(Base64.decode(sign_cert_public_Key.toString(), Base64.DEFAULT)));
			result.setCode("00");
			// Returns the public key as hex, decoded from the Base64 text the card returned.
			result.setData(Util.byteToHex(Base64.decode(sign_cert_public_Key.toString(), Base64.DEFAULT)));
		}
		else
		{
			Log.e("CA_CERT", "导出签名公钥失败: " + String.format("%04x", retryTime));
			result.setCode(String.valueOf(retryTime));
			result.setData("导出签名公钥失败");
		}

		return result;
	}

	public ResponseResult revokeCACert(JSONObject certInfoStr, Map<String, String> reqData, String gateWay,
			int CertType)
	{
		ResponseResult result = new ResponseResult();
		// certInfoStr is expected to come from readCertInfo. Its owner is split at the first '-'
		// the same way as in delaySm2KeyAndCert, with the same exception when no '-' is present.
		if ("00".equals(certInfoStr.getString("code")))
		{
			String certOwner = certInfoStr.getString("certOwner");
			String certOU = certInfoStr.getString("certOU");
			String username = certOwner.substring(0, certOwner.indexOf("-"));
			String credentnum = certOwner.substring(certOwner.indexOf("-") + 1);
			// The serial goes under the lowercase key "certsn". For CertType 2 only,
			// "corpidcardnum" is added.
			reqData.put("certsn", certInfoStr.getString("certSN"));
			reqData.put("username", username);
			reqData.put("useridcardnum", credentnum);
			if (CertType == 2)
			{
				reqData.put("corpidcardnum", certOU);
			}
			/**
			 * 注销证书
			 */
			JSONObject response = CALifeCycleChangeProvider.revokeCACert(reqData, gateWay, CertType);

			if (response != null)
			{
				// The server reports success as "0", which is mapped to "00". A null response
				// means the request itself failed.
				if ("0".equals(response.getString("code")))
				{
					result.setCode("00");
					result.setData("注销成功");
				}
				else
				{
					result.setCode("01");
					result.setData(response.getString("message"));
				}

			}
			else
			{
				result.setCode("01");
				result.setData("注销失败,网络请求异常");
			}
			return result;
		}
		else
		{
			result.setCode("01");
			result.setData(certInfoStr.getString("message"));
			return result;
		}
	}
}
