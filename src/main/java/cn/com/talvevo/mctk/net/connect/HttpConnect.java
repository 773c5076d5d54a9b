/*
 * Sends HTTP or HTTPS requests through one shared Apache HttpClient and returns the body of a 200
 * response as bytes. Each connServer call gets the client from createHttpClient, builds a GET or
 * POST with createHttpRequest and getUrl, runs it with responseHandler, and turns transport
 * exceptions into NetException codes. The client, the proxy settings and the singleton are static
 * state. The first call that finds no client fixes its port, timeouts and proxy, and those stay
 * until abortConnection clears the client. When the param asks to abort, the request is aborted
 * and the pool shut down afterwards, so the next call builds a fresh client.
 */
package cn.com.talvevo.mctk.net.connect;

import android.text.TextUtils;

import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.exception.NetExceptionDec;
import cn.com.talvevo.mctk.net.ssl.JitSSLSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class HttpConnect extends AbsConnect implements IConnect {
	private static final String TAG = HttpConnect.class.getName();

	private static final String USER_AGENT = "Acme Http Client/Android";

	private static final String HTTP = "http";

	private static final String HTTPS = "https";

	/**
	 * Both values are in seconds, because newParams multiplies by 1000, so the defaults give a 40
	 * s connect timeout and a 300 s socket read timeout.
	 */
	protected static int DEF_CONNECTTIMEOUT = 40;
	protected static int DEF_REQUESTTIMEOUT = 300;

	/**
	 * Shared by every caller. It is null until createHttpClient builds it, and abortConnection
	 * sets it back to null.
	 */
	private static DefaultHttpClient httpClient;
	private static IConnect instance = null;

	/**
	 * The proxy is applied only when proxyName is non-empty and proxyPort is greater than 0, so
	 * the initial values mean no proxy.
	 */
	private static String proxyName = "";
	private static int proxyPort = 0;

	/**
	 * These values are read only when a new client is created, so a client that already exists
	 * keeps its old route until abortConnection discards it.
	 */
	public static void setProxy(String proxyName, int proxyPort) {
		HttpConnect.proxyName = proxyName;
		HttpConnect.proxyPort = proxyPort;
	}

	/**
	 * HttpClient counts executions from 1, so returning false at a count of 3 allows at most two
	 * retries, three attempts in all.
	 */
	private static HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {
		@Override
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			MLog.e(TAG, "retryRequest exception =>\n" + exception.toString());
			MLog.e(TAG, "retryRequest executionCount =>" + executionCount);
			// Do not retry if over max retry count,如果设置为了最大请求次数为3，
			if (executionCount >= 3) {
				return false;
			}
			// 服务器无响应时重试
			if (exception instanceof NoHttpResponseException) {
				return true;
			}
			// 如果是SSL握手异常
			if (exception instanceof SSLHandshakeException) {
				return false;
			} else if (exception instanceof java.net.SocketTimeoutException) {
				// Only a timeout raised while connecting carries this exact message and is
				// retried; a read timeout has a different message and is not.
				if (TextUtils.equals("connect timed out", exception.getMessage())) {
					return true;
				}
				return false;
			} else if (exception instanceof ConnectTimeoutException) {
				return true;
			}

			// Any other IOException is retried only for requests without an entity, so a GET is
			// retried and a POST is not.
			HttpRequest request = (HttpRequest) context.getAttribute("http.request");
			boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
			return idempotent;
		}
	};

	/**
	 * The method is synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized IConnect getInstance() {
		if (instance == null) {
			instance = new HttpConnect();
		}

		return instance;
	}

	private HttpConnect() {}

	@Override
	public byte[] connServer(ConnectParam param) throws NetException {
		System.out.println("connserver param:" + param.toString());
		MLog.d("HttpConnect.connServer INPARAM: ", param.toString());
		long startTime = System.currentTimeMillis();

		byte[] result = null;
		HttpRequestBase httpRequest = null;
		try {
			// 按需创建httpClient
			DefaultHttpClient client = createHttpClient(param.getPort(), DEF_CONNECTTIMEOUT, DEF_REQUESTTIMEOUT);
			httpRequest = createHttpRequest(param);
			result = client.execute(httpRequest, responseHandler);
		} catch (UnsupportedEncodingException e) {
			MLog.e(TAG, "UnsupportedEncodingException", e);
			throw new NetException(NetExceptionDec.NE007);
		} catch (ClientProtocolException e) {
			MLog.e(TAG, "ClientProtocolException", e);
			throw new NetException(NetExceptionDec.NE006);
		} catch (UnknownHostException e) {
			MLog.e(TAG, "UnknownHostException", e);
			throw new NetException(NetExceptionDec.NE001);
		} catch (HttpHostConnectException e) {
			MLog.e(TAG, "HttpHostConnectException", e);
			throw new NetException(NetExceptionDec.NE002);
		} catch (BindException e) {
			MLog.e(TAG, "BindException", e);
			throw new NetException(NetExceptionDec.NE003);
		} catch (ConnectTimeoutException e) {
			MLog.e(TAG, "ConnectTimeoutException", e);
			throw new NetException(NetExceptionDec.NE004);
		} catch (SocketTimeoutException e) {
			MLog.e(TAG, "SocketTimeoutException", e);
			throw new NetException(NetExceptionDec.NE005);
		} catch (Exception e) {
			MLog.e(TAG, "Exception", e);
			throw new NetException(NetExceptionDec.NE000, e);
		} finally {
			// The finally block runs on success and on failure. With abort set, it tears down the
			// shared pool for all callers, and the next call rebuilds the client.
			if (param.isAbort()) {
				abortConnection(httpRequest);
			}
		}

		long endTime = System.currentTimeMillis();
		MLog.d("HttpConnect.connServer END Time", "" + (endTime - startTime));
		return result;
	}

	@Override
	public byte[] connServer(ConnectParam param, int connectTime, int requestTime) throws NetException {
		MLog.d("HttpConnect.connServer INPARAM: ", param.toString());
		long startTime = System.currentTimeMillis();

		byte[] result = null;
		HttpRequestBase httpRequest = null;
		try {
			// 按需创建httpClient
			DefaultHttpClient client = createHttpClient(param.getPort(), connectTime, requestTime);
			httpRequest = createHttpRequest(param);
			result = client.execute(httpRequest, responseHandler);
		} catch (UnsupportedEncodingException e) {
			MLog.e(TAG, "UnsupportedEncodingException", e);
			throw new NetException(NetExceptionDec.NE007);
		} catch (ClientProtocolException e) {
			MLog.e(TAG, "ClientProtocolException", e);
			throw new NetException(NetExceptionDec.NE006);
		} catch (UnknownHostException e) {
			MLog.e(TAG, "UnknownHostException", e);
			throw new NetException(NetExceptionDec.NE001);
		} catch (HttpHostConnectException e) {
			MLog.e(TAG, "HttpHostConnectException", e);
			throw new NetException(NetExceptionDec.NE002);
		} catch (BindException e) {
			MLog.e(TAG, "BindException", e);
			throw new NetException(NetExceptionDec.NE003);
		} catch (ConnectTimeoutException e) {
			MLog.e(TAG, "ConnectTimeoutException", e);
			throw new NetException(NetExceptionDec.NE004);
		} catch (SocketTimeoutException e) {
			MLog.e(TAG, "SocketTimeoutException", e);
			throw new NetException(NetExceptionDec.NE005);
		} catch (Exception e) {
			MLog.d(TAG, "Exception", e);
			throw new NetException(NetExceptionDec.NE000, e);
		} finally {
			if (param.isAbort()) {
				abortConnection(httpRequest);
			}
		}

		long endTime = System.currentTimeMillis();
		MLog.d("HttpConnect.connServer END Time", "" + (endTime - startTime));
		return result;
	}

	/**
	 * httpRequest请求的构造实现
	 */
	private HttpRequestBase createHttpRequest(ConnectParam param) throws UnsupportedEncodingException {
		String url = getUrl(param);
		MLog.d("HttpConnect Request URL1", url);
		// 根据请求的参数是否有消息体，构造httpget或httppost对象，默认使用httpGet
		HttpRequestBase httpRequest = null;
		// Only a null body selects GET; an empty string still produces a POST with an empty
		// entity.
		if (param.getBodyParams() == null) {
			httpRequest = new HttpGet(url);
		} else {
			httpRequest = new HttpPost(url);
			// 构造最简单的字符串数据
			StringEntity reqEntity = null;
			// The body is encoded as UTF-8, and an UnsupportedEncodingException from here becomes
			// NE007 in connServer.
			reqEntity = new StringEntity(param.getBodyParams(), "UTF-8"); // 创建字符串Entity

			// 设置请求体
			((HttpPost) httpRequest).setEntity(reqEntity);
		}

		// 设置请求头参数
		Map<String, String> headerParams = param.getHeaderParams();
		if (headerParams != null) {
			// Map keys are unique, so each header name is added once.
			for (Iterator<String> iterator = headerParams.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				String value = headerParams.get(key);
				httpRequest.addHeader(key, value);
			}
		}
		return httpRequest;
	}

	/**
	 * 根据来源ConnectionParam创建Url
	 */
	private String getUrl(ConnectParam param) {
		String url = null;
		String schema = param.getMode() == 1 ? HTTPS : HTTP;
		url = (new StringBuffer()).append(schema).append("://").append(param.getIp()).append(":").append(param.getPort()).append("/").append(getUrl(param.getPath())).toString();
		return url;
	}

	/**
	 * Create the httpClient instance for connection
	 */
	private synchronized DefaultHttpClient createHttpClient(int port, int connectTime, int requestTime) throws NetException {
		// The null check sits inside a synchronized method, so racing callers cannot build two
		// clients.
		if (httpClient == null) {
			MLog.i("http", "connectTime:" + connectTime + ",responseTime:" + requestTime);
			HttpParams params = newParams(connectTime, requestTime);
			SchemeRegistry registry = new SchemeRegistry();
			// Both schemes are registered with the first caller's port. That default applies only
			// to URLs without an explicit port, and getUrl always writes one.
			registry.register(new Scheme(HTTP, PlainSocketFactory.getSocketFactory(), port));
			SSLSocketFactory factory = JitSSLSocketFactory.getHttpSSLSocketFactory();
			// Nothing is stored on this path, so httpClient stays null and the next call tries to
			// build the factory again.
			if (factory == null) {
				MLog.e("httpclient", "SSLSocketFactory = null.");
				throw new NetException(NetExceptionDec.NE016);
			}
			factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			registry.register(new Scheme("https", factory, port));

			// A thread-safe manager lets concurrent connServer calls share this one client.
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
			httpClient = new DefaultHttpClient(manager, params);
			if (!TextUtils.isEmpty(proxyName) && proxyPort > 0) {
				MLog.i("HttpeConnect", "--------proxyName:" + proxyName + ",proxyPort:" + proxyPort);
				HttpHost proxy = new HttpHost(proxyName, proxyPort);
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			httpClient.setHttpRequestRetryHandler(requestRetryHandler);
			MLog.d("CREATE A NEW HTTPCLIENT", httpClient.toString());
		}

		return httpClient;
	}

	/**
	 * For example, the defaults 40 and 300 become 40000 ms and 300000 ms, while the wait for a
	 * pooled connection is fixed at 5000 ms whatever the arguments are.
	 */
	private HttpParams newParams(int connectTime, int requestTime) {
		HttpParams httpParams = new BasicHttpParams();
		// 使用1.1的超文本传输协议
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		// With expect-continue turned off, a POST body is sent at once instead of waiting for a
		// 100 Continue reply.
		HttpProtocolParams.setUseExpectContinue(httpParams, false);
		// 设置user_agent字符串
		HttpProtocolParams.setUserAgent(httpParams, USER_AGENT);
		// 超时设置
		/* 建立连接的超时时间 */
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTime * 1000);

		/* 请求超时 */
		HttpConnectionParams.setSoTimeout(httpParams, requestTime * 1000);
		/* 设置从connManager获取Connection 超时 */
		ConnManagerParams.setTimeout(httpParams, 5000);
		return httpParams;
	}

	/**
	 * 中止连接
	 * 
	 */
	private synchronized void abortConnection(HttpRequestBase httpRequest) {
		// 关闭httpRequest
		if (httpRequest != null) {
			// Aborting first unblocks any I/O still running on this request before the pool is
			// closed.
			httpRequest.abort();
		}

		// Shutdown closes every pooled connection, including those that other threads' requests
		// are using. This method is synchronized with createHttpClient, so teardown and creation
		// never interleave.
		if (httpClient != null) {
			// 关闭连接管理器
			httpClient.getConnectionManager().shutdown();
		}

		httpClient = null;
	}

	private static ResponseHandler<byte[]> responseHandler = new ResponseHandler<byte[]>() {

		@Override
		public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			HttpEntity entity = response.getEntity();

			// Any status other than 200, such as 204 or 404, is logged and yields null rather than
			// an exception, so callers must handle a null result.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				if (entity != null) {
					return readResponse(entity.getContent());
				}
			} else {
				MLog.e("HttpConnect.connServer Error Response", response.getStatusLine().toString());
			}

			return null;
		}
	};

	/**
	 * The body is read as text lines in the platform default charset, and the lines are joined
	 * without separators, so "a\r\nb" becomes "ab".
	 */
	private static byte[] readResponse(InputStream is) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer buffer = new StringBuffer();
		String line = "";

		while ((line = in.readLine()) != null) {
			buffer.append(line);
		}

		// The joined text is encoded back to bytes with the platform default charset, so a body in
		// another charset may not come back byte for byte.
		return buffer.toString().getBytes();
	}
}
