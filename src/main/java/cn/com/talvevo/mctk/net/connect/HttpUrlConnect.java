/*
 * Sends a form-encoded POST to a URL and returns the trimmed response text, logging the URL, the
 * request body and the response through MLog. myPost builds the body from the map and opens a
 * plain HttpURLConnection with 40-second timeouts. It writes the body, reads the reply in
 * 1024-char chunks, and releases the connection, writer and reader in finally. Any failure is
 * logged and rethrown as NetException with NE000.
 */
package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.exception.NetExceptionDec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpUrlConnect {
    private static String  TAG = "HttpUrlConnect";

    public static final String myPost(String url, Map<String, String> para) throws NetException{



        // Kept outside try so finally can release whatever was opened; each may still be null.
        HttpURLConnection connection = null;
        PrintWriter writer = null;
        BufferedReader reader = null;

        try {
            // 连接的参数
            StringBuilder tempParams = new StringBuilder();
            // Pairs are joined with & in the map's iteration order, and each key and value is
            // URL-encoded as UTF-8; a null value becomes the text null through String.valueOf. For
            // example, {a=x y, b=1} gives a=x+y&b=1. A null map throws NullPointerException here,
            // which ends as NetException.
            for (String key : para.keySet()) {
                if (tempParams.length() != 0) {
                    tempParams.append("&");
                }
                tempParams.append(URLEncoder.encode(key, "UTF-8"));
                tempParams.append("=");
                tempParams.append(URLEncoder.encode(String.valueOf(para.get(key)), "UTF-8"));
            }
            MLog.i(TAG, "myPost url:" + url);
            MLog.i(TAG, "myPost content:" + tempParams.toString());
            //url连接
            connection = (HttpURLConnection) new URL(url)
                    .openConnection();
            connection.setRequestMethod("POST");
            // Output must be on before getOutputStream, which opens the connection and sends the
            // headers.
            connection.setDoOutput(true);
            connection.setReadTimeout(40*1000);
            connection.setConnectTimeout(40*1000);

            // 写入数据
            writer = new PrintWriter(connection.getOutputStream());
            // After URL encoding the body is pure ASCII, so the default charset of the PrintWriter
            // does not change the bytes sent.
            writer.print(tempParams.toString());
            writer.flush();
            // 读取数据
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // The reply was wrapped without a charset, so it is decoded with the platform default.
            StringBuilder response = new StringBuilder();
            char[] chars = new char[1024];
            int len;
            while ((len = reader.read(chars)) != -1) {
                response.append(chars, 0, len);
            }
            // Leading and trailing whitespace, including a final newline, is trimmed, unlike the
            // bodies returned by HttpURLConnectionClient.
            String result = response.toString().trim();
            MLog.i(TAG, "myPost response:" + result);
            return result;

        } catch (Throwable e) {
            MLog.e(TAG, "Throwable",e);
            // Every failure, including an HTTP error status that makes getInputStream throw,
            // becomes NetException with the original as cause.
            throw new NetException(NetExceptionDec.NE000, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (writer != null) {
                // PrintWriter.close reports no exception, so only the reader needs its own try.
                writer.close();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    private final static TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
                public void checkClientTrusted(X509Certificate[] certs,
                                               String authType) {
                }
                public void checkServerTrusted(X509Certificate[] certs,
                                               String authType) {
                }
            }
    };
    private final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Set the socket factory for the {@link HttpsURLConnection} to a
     * trust-everything implementation.
     *
     * @param connection the connection to change
     * @return the previous socket factory of the connection
     */
    private static SSLSocketFactory trustAllHosts(HttpsURLConnection connection) {
        SSLSocketFactory oldFactory = connection.getSSLSocketFactory();
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            SSLSocketFactory newFactory = sc.getSocketFactory();
            connection.setSSLSocketFactory(newFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oldFactory;
    }
}
