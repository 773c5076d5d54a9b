package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Web-service (SOAP over HTTP) connections: the body of the ConnectParam is the SOAP envelope,
 * posted as text/xml; the answer comes back as text. Mode 1 is https, 0 http.
 */
public class WsConnectFactory {
	private static final int TIMEOUT = 40000;

	public static WsConnect getConnect(int mode) {
		return new WsConnect(mode == 1 ? "https" : "http");
	}

	public static class WsConnect extends AbsConnect {
		private final String scheme;

		WsConnect(String scheme) {
			this.scheme = scheme;
		}

		/** @return the answer, or null when the service cannot be reached or fails */
		public String requestService(ConnectParam param) {
			return requestService(param, param.getPort());
		}

		/** the same, on another port of the same host */
		public String requestService(ConnectParam param, int port) {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(scheme + "://" + param.getIp() + ":" + port + "/" + getUrl(param.getPath()));
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
				Map<String, String> headers = param.getHeaderParams();
				if (headers != null) {
					for (Map.Entry<String, String> h : headers.entrySet()) {
						conn.setRequestProperty(h.getKey(), h.getValue());
					}
				}
				byte[] body = param.getBodyParams() == null ? new byte[0] : param.getBodyParams().getBytes(StandardCharsets.UTF_8);
				try (OutputStream os = conn.getOutputStream()) {
					os.write(body);
				}
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					MLog.e("WsConnect", url + " answered " + conn.getResponseCode());
					return null;
				}
				try (InputStream in = conn.getInputStream()) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						bos.write(buf, 0, n);
					}
					return new String(bos.toByteArray(), StandardCharsets.UTF_8);
				}
			} catch (Exception e) {
				MLog.e("WsConnect", "requestService " + param, e);
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
