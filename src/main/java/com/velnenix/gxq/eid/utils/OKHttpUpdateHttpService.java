/*
 * Gives XUpdate its network layer through IUpdateHttpService, running each request as a blocking
 * OkHttp call on a new thread. asyncGet and asyncPost turn the parameters into strings and pass
 * the response body or an error to the callback through deliver. download streams the response to
 * a file with progress reports and keeps its Call in a map keyed by URL, so cancelDownload can
 * stop it. onStart runs on the caller's thread, and every other callback runs on a worker thread.
 */
package com.velnenix.gxq.eid.utils;

import com.xuexiang.xupdate.proxy.IUpdateHttpService;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * XUpdate 的网络：用 OkHttpUtils 查询新版本、下载安装包（工作线程，结果回调）。
 */
public class OKHttpUpdateHttpService implements IUpdateHttpService {
    /**
     * Holds running downloads by URL. It is concurrent because the worker thread removes entries
     * while cancelDownload may run on another thread. A second download of the same URL replaces
     * the first entry.
     */
    private final Map<String, Call> downloads = new ConcurrentHashMap<>();

    @Override
    public void asyncGet(String url, Map<String, Object> params, Callback callBack) {
        new Thread(() -> {
            try (Response response = OkHttpUtils.get().url(url).params(toStringMap(params)).build().execute()) {
                deliver(response, callBack);
            } catch (Exception e) {
                callBack.onError(e);
            }
        }).start();
    }

    @Override
    public void asyncPost(String url, Map<String, Object> params, Callback callBack) {
        new Thread(() -> {
            try (Response response = OkHttpUtils.post().url(url).params(toStringMap(params)).build().execute()) {
                deliver(response, callBack);
            } catch (Exception e) {
                callBack.onError(e);
            }
        }).start();
    }

    /**
     * A non-2xx status or a missing body becomes an IOException that carries the status code, so a
     * 404 reaches onError as statusCode = 404.
     */
    private static void deliver(Response response, Callback callBack) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            callBack.onSuccess(response.body().string());
        } else {
            callBack.onError(new IOException("服务器返回错误：statusCode = " + response.code()));
        }
    }

    @Override
    public void download(String url, String path, String fileName, DownloadCallback callback) {
        // The Call is created before the thread starts, so cancelDownload can find it at once.
        // Cancelling makes execute or the stream read throw, and that lands in the catch below.
        Call call = OkHttpUtils.getInstance().getOkHttpClient().newCall(new Request.Builder().url(url).build());
        downloads.put(url, call);
        callback.onStart();
        new Thread(() -> {
            File dir = new File(path);
            File file = new File(dir, fileName);
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("下载失败：statusCode = " + response.code());
                }
                dir.mkdirs();
                // contentLength is -1 when the server sends no length, and progress is then
                // skipped. For example, 4096 bytes written of 8192 reports 0.5.
                long total = body.contentLength();
                long done = 0;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            callback.onProgress(done / (float) total, total);
                        }
                    }
                }
                callback.onSuccess(file);
            } catch (Exception e) {
                // A failed or cancelled download deletes the partial file before it reports the
                // error.
                file.delete();
                callback.onError(e);
            } finally {
                downloads.remove(url);
            }
        }).start();
    }

    @Override
    public void cancelDownload(String url) {
        Call call = downloads.remove(url);
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Values go through String.valueOf, so a null value is sent as the text "null". A null map
     * gives an empty map.
     */
    private static Map<String, String> toStringMap(Map<String, Object> params) {
        Map<String, String> map = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                map.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return map;
    }
}
