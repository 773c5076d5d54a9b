/*
 * Calls the certificate server for four actions: apply, extend, revoke and admin-PIN reload, each
 * in a personal and a legal-person variant. Each public method maps kind to an action code.
 * postUrl turns that code into a URL path and posts the params as JSON, and a null or empty reply
 * becomes null. Apply and extend replies go through getCertData, which adds certificate text and
 * rebuilds the encrypted private key with BusinessServer. Revoke and PIN-reload replies are only
 * parsed.
 */
package com.velnenix.gxq.ca.service;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnenix.gxq.ca.util.CertificateUtil;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Response;
import okhttp3.MediaType;

public class CALifeCycleChangeProvider {
	private final static int APPLY_CA_CERT = 0;// 申请CA证书
	private final static int DELAY_CA_CERT = 1;// 延期CA证书
	private final static int REVOKE_CA_CERT = 2;// 撤销CA证书
	private final static int LOAD_ADMIN_PIN = 3;// 重新加载AdminPin
	/**
	 * Legal-person codes are the personal codes plus 10, and postUrl gives them paths under
	 * /legal.
	 */
	private final static int LEGAL_APPLY_CA_CERT = 10;//法人手机申请CA证书
	private final static int LEGAL_DELAY_CA_CERT = 11;//法人手机延期CA证书
	private final static int LEGAL_REVOKE_CA_CERT = 12;//法人手机撤销CA证书
	private final static int LEGAL_LOAD_ADMIN_PIN = 13;//法人手机重新加载AdminPin

	/**
	 * 申请证书
	 * 
	 * @param params
	 *            请求参数
	 * @param certRequest
	 *            证书服务器地址
	 * @param kind
	 *            手机ca服务类型，法人还是个人
	 * 
	 * @return JSONObject 包含申请到的签名P7B证书，加密P7B证书，加密P7B证书的加密密钥等信息的JSONObject
	 */
	public static JSONObject applyCACert(Map<String, String> params, String certRequest, int kind) {
		// Only kind 2 selects the legal-person action; every other value, including 0 or 1, uses
		// the personal one.
		String result = postUrl(certRequest, params, kind == 2 ? LEGAL_APPLY_CA_CERT : APPLY_CA_CERT);
		if (result != null && !result.isEmpty()) {
			return getCertData(result);

		} else {
			return null;
		}

	}

	/**
	 * 延期CA证书
	 * 
	 * @param params
	 *            请求参数
	 * @param certRequest
	 *            证书服务器地址
	 * @param kind
	 *            手机ca服务类型，法人还是个人
	 * 
	 * @return JSONObject 包含申请到的签名P7B证书，加密P7B证书，加密P7B证书的加密密钥等信息的JSONObject
	 */
	public static JSONObject delayCACert(Map<String, String> params, String certRequest, int kind) {
		String result = postUrl(certRequest, params, kind == 2 ? LEGAL_DELAY_CA_CERT : DELAY_CA_CERT);
		if (result != null && !result.isEmpty()) {
			return getCertData(result);
		} else {
			return null;
		}

	}

	/**
	 * 撤销CA证书
	 * 
	 * @param params
	 *            请求参数
	 * @param certRequest
	 *            证书服务器地址
	 * @param kind
	 *            手机ca服务类型，法人还是个人
	 * 
	 * @return JSONObject 服务器返回的结果
	 */
	public static JSONObject revokeCACert(Map<String, String> params, String certRequest, int kind) {
		String result = postUrl(certRequest, params, kind == 2 ? LEGAL_REVOKE_CA_CERT : REVOKE_CA_CERT);
		if (result != null && !result.isEmpty()) {
			JSONObject r = JSONObject.parseObject(result);
			return r;
		} else {
			return null;
		}
	}

	/**
	 * 重新加载AdminPin
	 * 
	 * @param params
	 *            请求参数
	 * @param certRequest
	 *            证书服务器地址
	 * @param kind
	 *            手机ca服务类型，法人还是个人
	 * 
	 * @return JSONObject 服务器返回的结果
	 */
	public static JSONObject loadAdminPin(Map<String, String> params, String certRequest, int kind) {
		String result = postUrl(certRequest, params, kind == 2 ? LEGAL_LOAD_ADMIN_PIN : LOAD_ADMIN_PIN);
		if (result != null && !result.isEmpty()) {
			JSONObject r = JSONObject.parseObject(result);
			return r;
		} else {
			return null;
		}
	}

	private static String postUrl(String certRequest, Map<String, String> params, int action) {
		StringBuilder builder = new StringBuilder(certRequest);

		// The codes are distinct, so at most one branch matches; a code outside these eight would
		// post to the bare base URL.
		if (action == APPLY_CA_CERT) {
			builder.append("/certApplyOrUpdate");
		}
		if (action == DELAY_CA_CERT) {
			builder.append("/certExtend");
		}
		if (action == REVOKE_CA_CERT) {
			builder.append("/certRevoke");
		}
		if (action == LOAD_ADMIN_PIN) {
			builder.append("/loadAdminPin");
		}

		if (action == LEGAL_APPLY_CA_CERT) {
			builder.append("/legal/certApplyOrUpdate");
		}
		if (action == LEGAL_DELAY_CA_CERT) {
			builder.append("/legal/certExtend");
		}
		if (action == LEGAL_REVOKE_CA_CERT) {
			builder.append("/legal/certRevoke");
		}
		if (action == LEGAL_LOAD_ADMIN_PIN) {
			builder.append("/legal/loadAdminPin");
		}

		Log.e("CA_CERT", "certRequest:" + builder.toString());
		try {
			// The params map is serialised to JSON by fastjson and sent as the body. execute()
			// runs synchronously on the calling thread, so callers must stay off the Android main
			// thread.
			final Response response = OkHttpUtils.postString().url(builder.toString()).content(JSON.toJSONString(params)).mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute();
			if (response.isSuccessful()) {
				// The response body can be read only once, so it is returned directly.
				return response.body().string();
			} else {
				// Non-success replies and I/O failures are only logged and fall through to null.
				Log.e("CA_CERT", "resultCode:" + response.body().string());
			}
		} catch (IOException e) {
			Log.e("CA_CERT", "resultCode:" + e.toString());
		}
		return null;
	}

	private static JSONObject getCertData(String result) {
		JSONObject certData = JSONObject.parseObject(result);

		String pst = certData.getString("p7b");
		String doublePst = certData.getString("doubleP7b");
		String doubleEncryptedPrivateKey = certData.getString("doubleEncryptedPrivateKey");

		Log.e("CA_CERT", "P7b:" + pst);
		String certInfo;
		// A missing or empty p7b skips signCertInfo; the other fields are still returned as
		// received.
		if (null == pst || "".equals(pst)) {

		} else {
			certInfo = CertificateUtil.getCertInfo(pst);
			// Spaces, line feeds and carriage returns are stripped from the signing certificate
			// text; the encryption certificate text below is stored as is.
			certInfo = certInfo.replaceAll(" ", "");
			certInfo = certInfo.replaceAll("\\n", "");
			certInfo = certInfo.replaceAll("\\r", "");
			Log.e("CA_CERT", "证书信息:" + certInfo);
			certData.put("signCertInfo", certInfo);
		}
		if (null == doublePst || "".equals(doublePst)) {

		} else {
			certInfo = CertificateUtil.getCertInfo(doublePst);
			certData.put("encryCertInfo", certInfo);
			// 将加密公钥从加密证书中分离出来
			BusinessServer pr = new BusinessServer();
			String pubKey = pr.getPubKey(doublePst);
			// A 182-hex-digit key loses its first 54 hex digits (27 bytes), which leaves 128; a
			// key of any other length is passed on whole.
			if (pubKey.length() == 182) {
				Log.e("CA_CERT", "doubleP7bPubKey:" + pubKey.substring(54));
				pubKey = pubKey.substring(54);
			}

			// The received Base64 DER value is replaced in the returned object by the hex blob
			// from getEncryptEnvBlob.
			doubleEncryptedPrivateKey = pr.getEncryptEnvBlob(doubleEncryptedPrivateKey, pubKey);
			certData.put("doubleEncryptedPrivateKey", doubleEncryptedPrivateKey);
		}
		return certData;
	}
}
