/*
 * Starts a loopback gateway that answers each byte with its upper-case form. It then has
 * AuthService open a local proxy port toward that gateway and checks that bytes written to the
 * proxy come back transformed, which shows they reached the gateway and returned. Closing the
 * proxy by the address string that createGMProxyService returned must report 0.
 */
package cn.com.talvevo.mctk.auth.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The GM virtual connection: a local port whose connections reach the gateway address given.
 */
public class AuthServiceProxyTest {

	@Test
	public void aGmVirtualConnectionCarriesBytesToTheGatewayAndCloses() throws Exception {
		try (final ServerSocket gateway = new ServerSocket()) {
			// Port 0 lets the system pick a free port, which the test reads back with
			// getLocalPort().
			gateway.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			Thread echo = new Thread(() -> {
				try (Socket s = gateway.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
					int b;
					while ((b = in.read()) != -1) {
						out.write(Character.toUpperCase(b));
						out.flush();
					}
				} catch (Exception ignored) {
					// closed
				}
			});
			// Daemon, so an echo thread still blocked in accept() or read() cannot keep the test
			// JVM alive.
			echo.setDaemon(true);
			echo.start();

			AuthService service = new AuthService("localhost", 443);
			String local = service.createGMProxyService("localhost", gateway.getLocalPort());
			assertTrue(local, local.startsWith("127.0.0.1:"));
			try (Socket client = new Socket("localhost", Integer.parseInt(local.substring(local.indexOf(':') + 1)))) {
				client.getOutputStream().write("hello".getBytes());
				byte[] back = new byte[5];
				int n = 0;
				// A single read may return fewer than the five bytes asked for, so reading repeats
				// until all five have arrived.
				while (n < 5) {
					n += client.getInputStream().read(back, n, 5 - n);
				}
				assertEquals("HELLO", new String(back));
			}
			assertEquals(0, service.closeGMSSLProxyServer(local));
		}
	}
}
