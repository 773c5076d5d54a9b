package cn.com.talvevo.android.ida.util.pki.util;

import android.content.Context;

/**
 * Paths of the safe module in the app's private files.
 */
public class DeviceUtil {
	/** the module's folder: the app's external files folder */
	public static String getFilePath(Context context) {
		return ExternalFilesDirUtil.jitDir(context).getPath();
	}

	/** copies an asset into the app's files folder; null when the asset is missing */
	public static String copyFileFromAssets(Context context, String assetName) {
		return CopyFileFromAssets.copy(context, assetName, context.getFilesDir().getPath(), assetName);
	}
}
