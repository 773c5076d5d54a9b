/*
 * Sends form-encoded POST requests over HttpURLConnection and returns the trimmed response body as
 * a string. myPost builds a UTF-8 URL-encoded body from the map, writes it, and reads the reply in
 * 1024-char chunks. Any failure becomes a NetException, which is thrown only after the connection
 * and streams have been closed.
 */
package cn.com.talvevo.mctk.net.utils;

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
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 建立http urlconnection连接
 */
public class HttpUrlConnect {
	private static String TAG = "HttpUrlConnect";
	/**
	 * 执行POST请求 </br>，传入请求地址和请求参数:
	 * 
	 * @param httpurl
	 *            请求地址
	 * @param parms
	 *            请求参数
	 * @return 响应内容
	 */
	public final static String myPost(String httpurl, Map<String, String> parms) throws NetException{	
		// All resources start null so the finally block can tell which ones were actually opened
		// before a failure.
		HttpURLConnection httpURLConnection = null;
        BufferedReader in = null;
        PrintWriter out = null;
        // Holds the failure instead of throwing at once, so cleanup in finally runs first and the
        // exception is rethrown afterwards.
        NetException mcex = null;
        String sResult = "";
		try {
			StringBuilder postData = new StringBuilder();
			Set<String> keys = parms.keySet();
			for (String key : keys) {
				// The separator goes before every pair except the first; e.g. {a=1, b=x y} becomes
				// a=1&b=x+y, in the map's key-set order.
				if (postData.length() != 0)
					postData.append("&");
				postData.append(URLEncoder.encode(key, "UTF-8"));
				postData.append("=");
				// String.valueOf turns a null value into the text null rather than failing.
				postData.append(URLEncoder.encode(String.valueOf(parms.get(key)), "UTF-8"));
			}
			MLog.i(TAG, "myPost url:" + httpurl);
			MLog.i(TAG, "myPost content:" + postData.toString());
			URL url = new URL(httpurl);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setDoOutput(true);
			// Both timeouts are 40000 ms, which is 40 seconds each for connecting and for waiting
			// on data.
			httpURLConnection.setReadTimeout(40000);
			httpURLConnection.setConnectTimeout(40000);

			out = new PrintWriter(httpURLConnection.getOutputStream());
			out.print(postData.toString());
			out.flush();

			in = new BufferedReader(new InputStreamReader(
					httpURLConnection.getInputStream()));
			StringBuilder response = new StringBuilder();
			char[] chars = new char[1024];
			int len;
			// read returns -1 at end of stream; each pass appends only the len chars actually
			// read, not the whole buffer.
			while ((len = in.read(chars)) != -1) {
				response.append(chars, 0, len);
			}
			// trim drops leading and trailing whitespace, so a reply that is only whitespace
			// yields an empty string.
			sResult = response.toString().trim();
			MLog.i(TAG,"myPost response:" + sResult);
		} catch (Throwable e) {
			MLog.e(TAG, "Throwable", e);
			// Because Throwable is caught, every failure ends up as NE000, including the
			// IOException that getInputStream throws for an error status.
			mcex = new NetException(NetExceptionDec.NE000, e);
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
			if (out != null) {
				out.close();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The result string is returned only when no exception was recorded.
		if (mcex != null) {
			throw mcex;
		}
		return sResult;
	}
	
	/**
	 * 忽略Https证书验证.
	 */
	private static final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		@Override
		public void checkServerTrusted(X509Certificate[] cs, String str) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] cs, String str) {
		}
	} };
	private static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}

	};

	private static SSLSocketFactory trustAllHosts(
			HttpsURLConnection connection) {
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
