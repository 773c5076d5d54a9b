package cn.com.talvevo.android.ida.util.pki.util;

import android.content.Context;

import cn.com.talvevo.mctk.log.config.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an asset into a folder.
 */
public class CopyFileFromAssets {
	/**
	 * @return the copied file's path (an existing copy is kept), or null when the asset is
	 *         missing
	 */
	public static String copy(Context context, String assetName, String dir, String fileName) {
		if (assetName == null || dir == null) {
			return null;
		}
		File target = new File(dir, fileName);
		if (target.exists()) {
			return target.getPath();
		}
		target.getParentFile().mkdirs();
		try (InputStream is = context.getAssets().open(assetName); OutputStream os = new FileOutputStream(target)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1) {
				os.write(buf, 0, n);
			}
			return target.getPath();
		} catch (Exception e) {
			MLog.e("CopyFileFromAssets", "copy " + assetName + " fail: " + e);
			target.delete();
			return null;
		}
	}
}
