package cn.com.talvevo.android.ida.util.pki.util;

import android.content.Context;

import java.io.File;

/**
 * The safe module's default folder: the app's external files folder, where the app looks for the
 * soft certificate ("cert.dat").
 */
public class ExternalFilesDirUtil {
	static File jitDir(Context context) {
		return context.getExternalFilesDir(null);
	}

	/** creates the folder when missing */
	public static File createJitDefaultDir(Context context) {
		File dir = jitDir(context);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
