/*
 * Performs blocking HTTP and HTTPS GET and POST calls through one shared instance and returns the
 * response body as a UTF-8 string. Each public method opens a fresh connection through
 * createHttpURLConnection, sets the method and 40-second read and connect timeouts, and can add
 * headers and write a body; it then reads the whole reply with readAll. Any failure along that
 * path, including a bad URL or an HTTP error status of 400 or above that makes getInputStream
 * throw, is rethrown as NetException with code NE000. close releases the streams and the
 * connection in finally. The HTTPS variants also install a logging hostname verifier for the whole
 * process and give their own connection a TLS socket factory built with default settings.
 */
package cn.com.talvevo.mctk.net.connect;

import android.util.Log;

import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.exception.NetExceptionDec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 描述：
 * HttpURLConnection 客户端
 *
 */
public class HttpURLConnectionClient {

    /**
     * Created eagerly when the class loads, so getInstance only ever hands back this one object;
     * each request keeps its connection and streams in local variables, not in fields.
     */
    private static HttpURLConnectionClient httpURLConnectionClient = new HttpURLConnectionClient();

    private HttpURLConnectionClient() {
    }

    public static synchronized HttpURLConnectionClient getInstance() {
        return httpURLConnectionClient;
    }

    /**
     * Captured once at class load, before httpsGet or httpsPost replace the process default, so
     * the logging verifiers they install delegate to the verifier in place at class load and do
     * not wrap one another on repeated calls.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    private String TAG = this.getClass().getSimpleName();

    private final String POST = "POST";
    private final String GET = "GET";
    private final String UTF_8 = "UTF-8";

    /**
     * http get方式请求
     *
     * @param url 请求url
     * @return 响应内容
     * @throws NetException 请求失败
     */
    public String get(String url) throws NetException {
        // Declared outside try so finally can release whatever was opened before a failure; either
        // may still be null there.
        HttpURLConnection httpUrlConn = null;
        BufferedReader bufferedReader = null;
        try {
            httpUrlConn = createHttpURLConnection(url);
            // createHttpURLConnection turns output on, but a GET sends no body, so it is turned
            // off again; this must happen before the connection is made, because the setters fail
            // once it is connected.
            httpUrlConn.setDoOutput(false);
            // 设置请求方式
            httpUrlConn.setRequestMethod(GET);
            //设置超时时间
            httpUrlConn.setReadTimeout(40000);
            //设置连接超时时间
            httpUrlConn.setConnectTimeout(40000);
            // 读取返回结果
            InputStream inputStream = httpUrlConn.getInputStream();
            // Decodes as UTF-8 regardless of any charset the server names in Content-Type.
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);
            // The body is read in full here, before finally runs close, so the returned string is
            // complete even though the reader is closed afterwards.
            return readAll(bufferedReader);
        } catch (Throwable t) {
            // Catching Throwable also wraps the RuntimeException from createHttpURLConnection; the
            // NE000 name, the cause's message and the cause itself go to NetException.
            throw new NetException(NetExceptionDec.NE000.name(), t.getMessage(), t);
        } finally {
            // null stands for the output stream, because a GET never opens one.
            close(bufferedReader, null, httpUrlConn);
        }
    }

    /**
     * 发送post请求
     *
     * @param url     请求url
     * @param headers 请求头
     * @param content 请求参数
     * @return 响应内容
     */
    public String post(String url, Map<String, String> headers, String content) throws NetException {
        HttpURLConnection httpUrlConn = null;
        BufferedReader bufferedReader = null;
        OutputStream outputStream = null;
        try {
            httpUrlConn = createHttpURLConnection(url);
            //设置请求方式
            httpUrlConn.setRequestMethod(POST);
            //设置超时时间
            httpUrlConn.setReadTimeout(40000);
            //设置连接超时时间
            httpUrlConn.setConnectTimeout(40000);
            //添加请求头
            addHeaders(httpUrlConn, headers);

            //设置请求参数
            if (content != null) {
                // Asking for the output stream opens the connection, so the method, timeouts and
                // headers must already be set; with null content this is skipped, and
                // getInputStream sends the request with no body.
                outputStream = httpUrlConn.getOutputStream();
                // The content is encoded to UTF-8 bytes; this method adds no Content-Type header
                // itself, so callers pass one in headers if the server needs it.
                outputStream.write(content.getBytes(UTF_8));
                outputStream.flush();
            }
            //读取返回结果
            InputStream inputStream = httpUrlConn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);
            return readAll(bufferedReader);

        } catch (Throwable t) {
            throw new NetException(NetExceptionDec.NE000.name(), t.getMessage(), t);
        } finally {
            // outputStream is still null when content was null, and close skips null arguments.
            close(bufferedReader, outputStream, httpUrlConn);
        }

    }

    /**
     * https请求，get方式
     *
     * @param url 请求url
     * @return 响应内容
     * @throws NetException 请求失败
     */
    public String httpsGet(String url) throws NetException {

        HttpsURLConnection httpUrlConnection = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            // Logs each hostname being checked at error level, then leaves the decision to the
            // verifier captured at class load.
            HostnameVerifier hv = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    Log.e(TAG, "hostname=>" + hostname);
                    return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
                }
            };
            // Replaces the process-wide default, so it applies to every HttpsURLConnection created
            // afterwards anywhere in the app; it runs before createHttpURLConnection so that the
            // new connection picks it up.
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults, so server certificates are checked against the system trust
            // store.
            sslContext.init(null, null, null);
            SSLSocketFactory ssf = sslContext.getSocketFactory();
            // For a plain http URL this cast throws ClassCastException, which the catch below
            // reports as NetException.
            httpUrlConnection = (HttpsURLConnection) createHttpURLConnection(url);
            httpUrlConnection.setDoOutput(false);
            // Set on this connection only, so only this request uses the freshly built factory.
            httpUrlConnection.setSSLSocketFactory(ssf);
            // 设置请求方式
            httpUrlConnection.setRequestMethod(GET);
            //设置超时时间
            httpUrlConnection.setReadTimeout(40000);
            //设置连接超时时间
            httpUrlConnection.setConnectTimeout(40000);
            // 读取返回结果
            inputStream = httpUrlConnection.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream, UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);
            return readAll(bufferedReader);
        } catch (Throwable t) {
            // Unlike get and post, the full stack trace is logged before it is rethrown.
            Log.e(TAG, "httpsGet", t);
            throw new NetException(NetExceptionDec.NE000.name(), t.getMessage(), t);
        } finally {
            close(bufferedReader, null, httpUrlConnection);
        }

    }

    /**
     * https请求，post方式
     *
     * @param url     请求url
     * @param headers 请求头
     * @param content 请求参数
     * @return 响应内容
     */
    public String httpsPost(String url, Map<String, String> headers, String content) throws NetException {
        HttpsURLConnection httpsUrlConn = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        OutputStream outputStream = null;
        try {
            HostnameVerifier hv = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    Log.e(TAG, "hostname=>" + hostname);
                    return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
                }
            };
            // The same process-wide replacement as in httpsGet, repeated on every call.
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            SSLSocketFactory ssf = sslContext.getSocketFactory();
            // A non-https URL fails this cast and comes out as NetException.
            httpsUrlConn = (HttpsURLConnection) createHttpURLConnection(url);
            httpsUrlConn.setSSLSocketFactory(ssf);
            //设置请求方式
            httpsUrlConn.setRequestMethod(POST);
            //设置超时时间
            httpsUrlConn.setReadTimeout(40000);
            //设置连接超时时间
            httpsUrlConn.setConnectTimeout(40000);
            //添加请求头
            addHeaders(httpsUrlConn, headers);

            //设置请求参数
            if (content != null) {
                // Opens the connection, so the headers and timeouts above must already be in
                // place; with null content, no body is sent.
                outputStream = httpsUrlConn.getOutputStream();
                outputStream.write(content.getBytes(UTF_8));
                outputStream.flush();
            }
            //读取返回结果
            inputStream = httpsUrlConn.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream, UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);
            return readAll(bufferedReader);

        } catch (Throwable t) {
            // Logs the stack trace before wrapping, as httpsGet does.
            Log.e(TAG, "httpsPost", t);
            throw new NetException(NetExceptionDec.NE000.name(), t.getMessage(), t);
        } finally {
            close(bufferedReader, outputStream, httpsUrlConn);
        }

    }

    /** Reads the whole body, line ends included. */
    private static String readAll(BufferedReader reader) throws IOException {
        StringBuilder buffer = new StringBuilder();
        char[] chars = new char[1024];
        int len;
        // read returns -1 only at end of stream, and a read may fill fewer than 1024 chars, so
        // only the first len are appended; a 2500-char body might arrive as 1024, 1024 and 452.
        while ((len = reader.read(chars)) != -1) {
            buffer.append(chars, 0, len);
        }
        // An empty body yields an empty string, never null.
        return buffer.toString();
    }

    public class NonAuthenticationX509TrustManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * 添加请求头
     *
     * @param httpUrlConn 请求连接Connection
     * @param headers     请求头map
     */
    private void addHeaders(HttpURLConnection httpUrlConn, Map<String, String> headers) {
        // A null map means no extra headers; an empty map adds nothing either.
        if (headers == null) return;
        Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> header = it.next();
            // addRequestProperty appends rather than replaces, so a key already set on the
            // connection ends up carrying both values.
            httpUrlConn.addRequestProperty(header.getKey(), header.getValue());
        }
    }

    /**
     * 初始化httpUrlconnection
     *
     * @param uri 请求url
     * @return 初始化后的连接
     */
    private HttpURLConnection createHttpURLConnection(String uri) {
        HttpURLConnection httpUrlConn = null;
        try {
            // A malformed URL, or a non-HTTP scheme that fails the cast below, is wrapped in
            // RuntimeException; all four callers catch Throwable, so it still surfaces as
            // NetException.
            URL url = new URL(uri);
            httpUrlConn = (HttpURLConnection) url.openConnection();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        // Output is on by default for POST bodies, and get and httpsGet turn it off again; caches
        // are disabled so that each call reaches the server.
        httpUrlConn.setDoOutput(true);
        httpUrlConn.setDoInput(true);
        httpUrlConn.setUseCaches(false);
        return httpUrlConn;
    }

    /**
     * 释放资源
     *
     * @param bufferedReader 输入流
     * @param outputStream   输出流
     * @param httpUrlConn    连接
     */
    private void close(BufferedReader bufferedReader, OutputStream outputStream, HttpURLConnection httpUrlConn) {

        //释放请求资源
        if (outputStream != null) {
            // Each resource has its own try, so a failure closing one is only logged and never
            // skips the later steps or replaces the method's result or exception.
            try {
                outputStream.close();
            } catch (Throwable t) {
                Log.e(TAG, "outputStream close", t);
            }
        }

        //释放输入流
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (Throwable t) {
                Log.e(TAG, "bufferedReader close", t);
            }
        }

        //关闭连接
        if (httpUrlConn != null) {
            try {
                // Runs last, after both streams are closed.
                httpUrlConn.disconnect();
            } catch (Throwable t) {
                Log.e(TAG, "httpUrlConn close", t);
            }
        }
    }
}
