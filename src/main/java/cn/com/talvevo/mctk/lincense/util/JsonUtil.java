package cn.com.talvevo.mctk.lincense.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;

/**
 * The platform answers errors as JSON {"code": ..., "message": ...}; this turns such an answer
 * into its error. An XML answer passes.
 */
public class JsonUtil {
	public static void parseJson(byte[] response) throws PNXLicException {
		if (response == null || response.length == 0) {
			throw new PNXLicException("C0400002");
		}
		String text = new String(response).trim();
		if (!text.startsWith("{")) {
			return;
		}
		JSONObject json;
		try {
			json = JSON.parseObject(text);
		} catch (Exception e) {
			throw new PNXLicException("C0400002", "licence answer unreadable");
		}
		String code = json.getString("code");
		if (code != null && !"0".equals(code)) {
			throw new PNXLicException("C0400004", json.getString("message"));
		}
	}
}
