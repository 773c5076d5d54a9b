package cn.com.talvevo.android.ida.util.ini;

import android.content.Context;

/**
 * Process-wide settings of the Android PKI layer: the app context, the hardware type
 * ("JITMODEL" ...), the key interface ("SKF"/"P11"), the PINs handed to the device and the safe
 * module's paths. JExtCardLib reads them when it opens the device.
 */
public class PKIConstant {
	private static Context androidContext;
	private static String jHardType;
	private static String jKeyInterface = "SKF";
	private static String jHardPassword;
	private static String jAdminPassword;
	private static String jitModelAppPath;
	private static String jitModelPath;

	public static Context getAndroidContext() {
		return androidContext;
	}

	public static void setAndroidContext(Context context) {
		androidContext = context;
	}

	public static String getJHardType() {
		return jHardType;
	}

	public static void setJHardType(String hardType) {
		jHardType = hardType;
	}

	public static String getJKeyInterface() {
		return jKeyInterface;
	}

	public static void setJKeyInterface(String keyInterface) {
		jKeyInterface = keyInterface;
	}

	public static String getJHardPassword() {
		return jHardPassword;
	}

	public static void setJHardPassword(String password) {
		jHardPassword = password;
	}

	public static String getJAdminPassword() {
		return jAdminPassword;
	}

	public static void setJAdminPassword(String password) {
		jAdminPassword = password;
	}

	public static String getJitModelAppPath() {
		return jitModelAppPath;
	}

	public static void setJitModelAppPath(String path) {
		jitModelAppPath = path;
	}

	public static String getJitModelPath() {
		return jitModelPath;
	}

	public static void setJitModelPath(String path) {
		jitModelPath = path;
	}
}
