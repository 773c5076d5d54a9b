package cn.com.talvevo.mctk.common.util.file;

import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers of the client's cache directory.
 */
public class FileUtil {

	/** copies the stream into the file (creating its folder) and closes the stream */
	public static void copyFile(InputStream in, File target) throws IOException {
		File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (InputStream is = in; OutputStream os = new FileOutputStream(target)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1) {
				os.write(buf, 0, n);
			}
		}
	}

	public static boolean isFileExist(String filePath) {
		return filePath != null && new File(filePath).exists();
	}

	/** CACHEDIR/fileName+fileSuffix */
	public static String buildFilePathByChdir(String fileName, String fileSuffix) {
		return PNXConfigConstant.CACHEDIR + File.separator + fileName + fileSuffix;
	}

	/** a Base64 alias as a file name: '/' becomes '-' */
	public static String convertBase64Biagonal(String base64) {
		return base64 == null ? null : base64.replace("/", "-");
	}

	public static boolean deleteFile(String filePath) {
		if (filePath == null) {
			return false;
		}
		File f = new File(filePath);
		boolean ok = !f.exists() || f.delete();
		if (!ok) {
			MLog.e("FileUtil", "deleteFile fail:" + filePath);
		}
		return ok;
	}

	/** the files in dir whose names end with ext; empty when dir is missing */
	public static List<File> loadFilesByEXT(String dir, String ext) {
		List<File> result = new ArrayList<File>();
		if (dir == null) {
			return result;
		}
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return result;
		}
		for (File f : files) {
			if (f.isFile() && f.getName().endsWith(ext)) {
				result.add(f);
			}
		}
		return result;
	}
}
