/*
 * Part of the stand-in for the native secure-tunnel library behind SecuritySocket and
 * GMSSLSocket: the handle table and the local port forwarding, over plain TCP (the GM-TLS stack
 * of the real library is not rebuilt).
 */
package cn.com.talvevo.pnxclient.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class LocalForwarder {
	private static final AtomicLong NEXT = new AtomicLong(1);
	private static final Map<Long, Tunnel> HANDLES = new HashMap<Long, Tunnel>();

	static final class Tunnel {
		String token;
		String alias;
		int transMode;
		int protocolType;
		String attributes;
		String error = "";
		final Map<String, ServerSocket> servers = new HashMap<String, ServerSocket>();
	}

	static synchronized long init() {
		long h = NEXT.getAndIncrement();
		HANDLES.put(h, new Tunnel());
		return h;
	}

	static synchronized Tunnel get(long handle) {
		return HANDLES.get(handle);
	}

	/**
	 * Opens 127.0.0.1:&lt;free port&gt;; each connection to it is joined to a new connection to
	 * gw:gwPort.
	 * @return "127.0.0.1:port", or "" with the error kept for getErrorMsg
	 */
	static String createLocalServer(long handle, final String gw, String gwPort) {
		Tunnel t = get(handle);
		if (t == null) {
			return "";
		}
		final int port;
		try {
			port = Integer.parseInt(gwPort.trim());
		} catch (RuntimeException e) {
			t.error = "bad gateway port: " + gwPort;
			return "";
		}
		final ServerSocket server;
		try {
			server = new ServerSocket();
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		} catch (IOException e) {
			t.error = "cannot open local port: " + e.getMessage();
			return "";
		}
		String key = "127.0.0.1:" + server.getLocalPort();
		synchronized (LocalForwarder.class) {
			t.servers.put(key, server);
		}
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						Socket local = server.accept();
						Socket remote = new Socket(gw, port);
						pipe(local, remote);
						pipe(remote, local);
					} catch (IOException e) {
						// closed, or the gateway refused this connection
					}
				}
			}
		}, "tunnel-" + key);
		acceptor.setDaemon(true);
		acceptor.start();
		return key;
	}

	private static void pipe(final Socket from, final Socket to) {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[8192];
				try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (IOException e) {
					// one side closed
				} finally {
					try {
						to.shutdownOutput();
					} catch (IOException ignored) {
						// already closed
					}
				}
			}
		});
		th.setDaemon(true);
		th.start();
	}

	static synchronized int closeLocalServer(long handle, String key) {
		Tunnel t = HANDLES.get(handle);
		ServerSocket s = t == null ? null : t.servers.remove(key);
		if (s == null) {
			return -1;
		}
		try {
			s.close();
			return 0;
		} catch (IOException e) {
			t.error = e.getMessage();
			return -1;
		}
	}

	static synchronized void disInit(long handle) {
		Tunnel t = HANDLES.remove(handle);
		if (t != null) {
			for (ServerSocket s : t.servers.values()) {
				try {
					s.close();
				} catch (IOException ignored) {
					// closing anyway
				}
			}
		}
	}
}
