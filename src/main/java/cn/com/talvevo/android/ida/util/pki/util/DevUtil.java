package cn.com.talvevo.android.ida.util.pki.util;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * The device identifier the toolkit binds to (licence hardId, safe module, bound passwords):
 * the ANDROID_ID, or an id made once and kept in the app's preferences when there is none.
 */
public class DevUtil {
	private static final String PREFS = "jit_device";
	private static final String KEY = "deviceId";

	public static String genDeviceId(Context context) {
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception ignored) {
			// no settings provider: fall back to the kept id
		}
		if (id == null || id.isEmpty()) {
			android.content.SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			id = sp.getString(KEY, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				sp.edit().putString(KEY, id).commit();
			}
		}
		return id;
	}

	/** the device id as the licence carries it: upper-case hex MD5 of genDeviceId */
	public static String getDevIDFilter(Context context) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(genDeviceId(context).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
