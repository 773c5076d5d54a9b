/*
 * Stand-in for the Java face of the native secure-tunnel library (SecuritySocket): handles,
 * application info, and a local port forwarded to the gateway over plain TCP (as GMSSLSocket;
 * the connection goes to the gateway's proxy port and the gateway reaches the application).
 */
package cn.com.talvevo.pnxclient.net;

public class SecuritySocket extends GMSSLSocket {

	public void setAppAttributes(long handle, String attributes) {
		LocalForwarder.Tunnel t = LocalForwarder.get(handle);
		if (t != null) {
			t.attributes = attributes;
		}
	}
}
