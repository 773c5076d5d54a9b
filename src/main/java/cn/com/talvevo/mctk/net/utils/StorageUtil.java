package cn.com.talvevo.mctk.net.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * 存储工具类.
 *
 */
public final class StorageUtil {

	/** The Constant DIR_ANDROID. */
	public static final String DIR_ANDROID = "Android";

	/** The Constant DIR_DATA. */
	private static final String DIR_DATA = "data";

	/** The Constant DIR_FILES. */
	private static final String DIR_FILES = "files";

	/** The Constant DIR_CACHE. */
	private static final String DIR_CACHE = "cache";
	private static String TAG = "StorageUtil";

	/**
	 * Gets the external storage app files file.
	 *
	 * @param context
	 *            the context
	 * @param name
	 *            the name
	 * @return the external storage app files file
	 */
	public static synchronized File getExternalStorageAppFilesFile(
			Context context, String name) {
		if (context == null) {
			return null;
		}
		if (name == null) {
			return null;
		}
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File exteranlStorgeDir = Environment.getExternalStorageDirectory();
			File files = buildExternalStorageAppFilesDirs(
					exteranlStorgeDir.getAbsolutePath(), context
							.getPackageName());
			File file = new File(files, name);
			return file;
		}
		return null;
	}

	/**
	 * Gets the external storage app files file.
	 *
	 * @param context
	 *            the context
	 * @return the external storage app files file
	 */
	public static synchronized File getExternalStorageAppFilesFile(Context context) {
		if (context == null) {
			return null;
		}
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File exteranlStorgeDir = Environment.getExternalStorageDirectory();
			File dirs = buildExternalStorageAppFilesDirs(
					exteranlStorgeDir.getAbsolutePath(), context
							.getPackageName());
			if(dirs!=null){
				Log.e(TAG, "dirs_absolutepath:"+dirs.getAbsolutePath() + ",exists:" + dirs.exists());
				if(!dirs.exists()){
					Log.e(TAG, "dirs_absolutepath:"+dirs.getAbsolutePath() + ",create success");
					dirs.mkdirs();
				}
			}
			return dirs;
		}
		return null;
	}

	/**
	 * SD卡下Android目录.
	 *
	 * @param sdcardPath
	 *            the sdcard path
	 * @param packageName
	 *            the package name
	 * @return the file
	 */
	public static synchronized File buildExternalStorageAppFilesDirs(
			String sdcardPath, String packageName) {
		return buildPath(sdcardPath, DIR_ANDROID, DIR_DATA, packageName,
				DIR_FILES);
	}

	/**
	 * 用于构建存储路径.
	 * 
	 * @param base
	 *            根目录
	 * @param segments
	 *            子目录
	 * @return the file
	 */
	public static synchronized  File buildPath(String base, String... segments) {
		File cur = new File(base);
		for (String segment : segments) {
			cur = new File(cur, segment);
		}
		return cur;
	}
}
