/*
 * Stand-in for the client toolkit's licence server (mctkService on the gateway, or
 * api/JabQueryService/v1/jab/mctkService on the platform), which LicContext asks for mctk.lic over
 * HTTPS. It always refuses: every request is answered with a licence answer whose result is
 * "false" and a message naming the device id it was sent. It issues no licence and holds no key.
 * Its TLS certificate is self-signed, made at start.
 */
package example.licence;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class LicenceServer {
	private final HttpsServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** starts on the loopback address; port 0 picks a free one */
	public LicenceServer(int port) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		Date now = new Date();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				new X500Name("CN=localhost"), BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000),
				new Date(now.getTime() + 86400000L), new X500Name("CN=localhost"), kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		char[] pw = "standin".toCharArray();
		ks.setKeyEntry("tls", kp.getPrivate(), pw, new X509Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			byte[] body = readAll(exchange.getRequestBody());
			String request = new String(body, StandardCharsets.UTF_8);
			requests.add(exchange.getRequestURI().getPath() + "\n" + request);
			byte[] answer = refusal(request).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml;charset=UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
	}

	private static String refusal(String request) {
		Matcher m = Pattern.compile("<hardId>([^<]*)</hardId>").matcher(request);
		String device = m.find() ? m.group(1) : "unknown";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><licResponse><result>false</result>"
				+ "<errorMessage>no licence for device " + device + "</errorMessage></licResponse>";
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** path and body of every request received */
	public List<String> getRequests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		LicenceServer s = new LicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 9540);
		System.out.println("licence server stand-in (always refuses) on https port " + s.getPort());
	}
}
