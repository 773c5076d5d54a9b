package cn.com.talvevo.android.ida.util.pki.util;

import android.content.Context;

import java.io.File;

/**
 * The safe module's default folder.
 */
public class ExternalFilesDirUtil {
	static File jitDir(Context context) {
		return new File(context.getFilesDir(), "jit");
	}

	/** creates files/jit when missing */
	public static File createJitDefaultDir(Context context) {
		File dir = jitDir(context);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
