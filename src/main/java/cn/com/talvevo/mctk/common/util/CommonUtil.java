/*
 * Static helpers for the client toolkit: an empty-string test, string joining, a random text to
 * sign, an SM2 key test for certificates, and a device-bound password made by hashing the password
 * with the DevUtil device id. No state is kept between calls.
 */
package cn.com.talvevo.mctk.common.util;

import android.content.Context;

import cn.com.talvevo.android.ida.util.pki.util.DevUtil;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.mctk.common.exception.PNXClientException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * Small helpers of the client toolkit.
 */
public class CommonUtil {
	private static final String ORIGINAL_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	public static boolean isEmpty(String s) {
		// Only null or zero length counts as empty; a string of spaces does not.
		return s == null || s.length() == 0;
	}

	public static String buildString(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			sb.append(p);
		}
		return sb.toString();
	}

	/** a random 32-character original text to sign */
	public static String genOriginal() {
		SecureRandom r = new SecureRandom();
		StringBuilder sb = new StringBuilder(32);
		for (int i = 0; i < 32; i++) {
			// Each of the 32 characters is drawn on its own, uniformly, from the 62 letters and
			// digits.
			sb.append(ORIGINAL_CHARS.charAt(r.nextInt(ORIGINAL_CHARS.length())));
		}
		return sb.toString();
	}

	/** whether the certificate's public key is an SM2 key */
	public static boolean isSM2Cert(X509Cert cert) {
		if (cert == null) {
			return false;
		}
		try {
			JKey key = cert.getPublicKey();
			// A null key, a null key type or a PKIException while reading the key all give false
			// rather than an error.
			return key != null && key.getKeyType() != null && key.getKeyType().startsWith("SM2");
		} catch (PKIException e) {
			return false;
		}
	}

	public static String genDeviceId(Context context) {
		return DevUtil.genDeviceId(context);
	}

	/**
	 * The password bound to this device (bind "1"): hex SM3 of the password and the device id.
	 */
	public static String genPassWord(Context context, String password) throws PNXClientException {
		if (context == null || password == null) {
			throw new PNXClientException("C0000000", "genPassWord: context or password is null");
		}
		// The device id goes after the password before hashing, so the same password gives a
		// different value on each device.
		byte[] in = (password + genDeviceId(context)).getBytes(StandardCharsets.UTF_8);
		SM3Digest d = new SM3Digest();
		d.update(in, 0, in.length);
		byte[] out = new byte[d.getDigestSize()];
		d.doFinal(out, 0);
		// SM3 gives 32 bytes, so the result is always 64 lowercase hex characters.
		return Hex.toHexString(out);
	}
}
