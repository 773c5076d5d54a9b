/*
 * Sends blocking HTTP requests through OkHttpUtils and folds each outcome into a ResultParams.
 * Each method runs execute() on the calling thread, so on Android it has to be called off the main
 * thread. A 2xx response yields isOK true with the body text in more. Any other status yields isOK
 * false with a message carrying the status code, and a thrown exception yields isOK false with the
 * URL and exception text. getInputStream instead hands back the raw body stream or null.
 */
package com.velnenix.gxq.eid.common;

import android.util.Log;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Response;

public class HttpRequest {

    private static final String TAG = "HttpRequest";


    /**
     * Posts json as an application/json UTF-8 body; for example, a 404 reply gives isOK false with
     * more ending in "statusCode = 404".
     */
    public static ResultParams sendPost(String url, String json) {

        ResultParams resultParams = new ResultParams();
        try {
            Response respones = OkHttpUtils.postString().url(url).content(json)
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .build().execute();
            String code = String.valueOf(respones.code());
            if (respones.isSuccessful()) {
                // string() reads the whole body into memory and closes it, so only the error
                // branch closes the body explicitly.
                resultParams.build(true, respones.body().string());
            } else {
                resultParams.build(false, "服务器返回错误：statusCode = " + code);
                Log.e(TAG, respones.toString());
                // The body is never read on this path, so closing it here is what releases the
                // connection.
                respones.body().close();
            }

        } catch (Exception e) {
            // Exceptions are not rethrown; they become an isOK false result, so callers see
            // network failures and bad URLs the same way as non-2xx replies.
            String errMsg = "请求异常，url = \"" + url + "\"[" + e.toString() + "]";
            Log.e(TAG, errMsg);
            resultParams.build(false, errMsg);
        }

        return resultParams;
    }

    public static ResultParams sendGet(String url) {

        ResultParams resultParams = new ResultParams();
        try {
            // Uses the same result handling as the JSON post, for a plain GET with no body.
            Response respones = OkHttpUtils.get().url(url).build().execute();
            String code = String.valueOf(respones.code());
            if (respones.isSuccessful()) {
                resultParams.build(true, respones.body().string());
            } else {
                resultParams.build(false, "服务器返回错误：statusCode = " + code);
                Log.e(TAG, respones.toString());
                respones.body().close();
            }

        } catch (Exception e) {
            String errMsg = "请求异常，url = \"" + url + "\"[" + e.toString() + "]";
            Log.e(TAG, errMsg);
            resultParams.build(false, errMsg);
        }

        return resultParams;
    }


    public static ResultParams sendPost(String url, Map params) {

        ResultParams resultParams = new ResultParams();
        try {
            // The entries of params are sent as form fields; the raw Map is passed straight
            // through.
            Response respones = OkHttpUtils.post().url(url).params(params)
                    .build().execute();
            String code = String.valueOf(respones.code());
            if (respones.isSuccessful()) {
                resultParams.build(true, respones.body().string());
            } else {
                resultParams.build(false, "服务器返回错误：statusCode = " + code);
                Log.e(TAG, respones.toString());
                respones.body().close();
            }

        } catch (Exception e) {
            String errMsg = "请求异常，url = \"" + url + "\"[" + e.toString() + "]";
            Log.e(TAG, errMsg);
            resultParams.build(false, errMsg);
        }

        return resultParams;
    }

    // 返回响应体的InputStream流，失败时返回null
    public static InputStream getInputStream(String url, Map params) {

        try {
            Response respones = OkHttpUtils.get().url(url).params(params).build().execute();
            // The stream is returned whatever the status code, and the caller owns it and must
            // close it to free the connection; only an exception yields null.
            return respones.body().byteStream();

        } catch (Exception e) {
            String errMsg = "请求异常，url = \"" + url + "\"[" + e.toString() + "]";
            Log.e(TAG, errMsg);

        }

        return null;
    }

    public static ResultParams sendSignResult(String url, Map<String, String> params, File file) {

        ResultParams resultParams = new ResultParams();
        try {

            // Builds a multipart request with the file under the part name "file", using the
            // file's own name as the filename, plus each params entry as a form field.
            Response respones = OkHttpUtils.post().url(url)
                    .addFile("file", file.getName(), file)
                    .params(params).build().execute();


            String code = String.valueOf(respones.code());
            if (respones.isSuccessful()) {
                resultParams.build(true, respones.body().string());
            } else {
                resultParams.build(false, "服务器返回错误：statusCode = " + code);
                Log.e(TAG, respones.toString());
                respones.body().close();
            }

        } catch (Exception e) {
            String errMsg = "请求异常，url = \"" + url + "\"[" + e.toString() + "]";
            Log.e(TAG, errMsg);
            resultParams.build(false, errMsg);
        }

        return resultParams;
    }
}
