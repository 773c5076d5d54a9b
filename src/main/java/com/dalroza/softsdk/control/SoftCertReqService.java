package com.dalroza.softsdk.control;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 软证书联网请求: the soft-CA endpoints (ca/soft/...) SoftCertControlPro calls. The parameters go
 * as a JSON body, as the SIM certificate requests do; the server answers with its keys at the top
 * level (code, message, p7b, doubleP7b, doubleEncryptedPrivateKey, sessionKeyAlg, sessionKeyData,
 * adminPin). A failed connection, an HTTP error or an empty or non-JSON answer is an IOException.
 */
public class SoftCertReqService {
    private static final String TAG = "CA_CERT";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * 申请或更新证书 (operType certApply): subject, p10, doubleP10 and the applicant.
     */
    public static JSONObject applyOrUpdateCACert(Map<String, String> params, String url) throws IOException {
        return parse(post(url, params));
    }

    /**
     * 注销证书: certsn, useridcardnum, username, photoImage.
     */
    public static JSONObject revokeCACert(Map<String, String> params, String url) throws IOException {
        return parse(post(url, params));
    }

    /**
     * 延期证书 (operType certExtend): certSN, subject, useridcardnum, p10, doubleP10.
     */
    public static JSONObject delayCACert(Map<String, String> params, String url) throws IOException {
        return parse(post(url, params));
    }

    /**
     * 更新证书 (operType certUpdate): certSN, subject, useridcardnum, p10, doubleP10.
     */
    public static JSONObject updateCACert(Map<String, String> params, String url) throws IOException {
        return parse(post(url, params));
    }

    /**
     * 获取管理员PIN: name, useridcardnum, base64Image (the face), subject.
     */
    public static JSONObject loadAdminPin(Map<String, String> params, String url) throws IOException {
        return parse(post(url, params));
    }

    /**
     * 获取认证元数据 of an application: the server's answer as it is.
     */
    public static String getAuthResource(String appId, String url) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("appId", appId);
        return post(url, params);
    }

    /**
     * 认证 with a credential token: the code the server answers.
     */
    public static String loginAuth(String url, String token) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        return parse(post(url, params)).getString("code");
    }

    private static JSONObject parse(String body) throws IOException {
        try {
            return JSONObject.parseObject(body);
        } catch (JSONException e) {
            throw new IOException("not a JSON answer: " + e.getMessage(), e);
        }
    }

    private static String post(String url, Map<String, String> params) throws IOException {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(JSON_TYPE, JSON.toJSONString(params))).build();
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                Log.e(TAG, "resultCode:" + response.code() + " " + body);
                throw new IOException("HTTP " + response.code() + ": " + url);
            }
            if (body.trim().isEmpty()) {
                throw new IOException("empty answer: " + url);
            }
            return body;
        }
    }
}
