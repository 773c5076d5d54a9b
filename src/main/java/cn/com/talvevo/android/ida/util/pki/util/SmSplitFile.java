package cn.com.talvevo.android.ida.util.pki.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Writes SM2 key files, whole or split in three parts (name_1.ext, name_2.ext, name_3.ext) that
 * parseSm2SplitFile joins again.
 */
public class SmSplitFile {

	/** writes data to path, creating its folder */
	public static void createsm2File(byte[] data, String path) throws IOException {
		File f = new File(path);
		File parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(data);
		}
	}

	/** splits data in three and writes name_1/_2/_3 beside path (path's extension kept) */
	public static void genAllSm2File(byte[] data, String path) throws IOException {
		int dot = path.lastIndexOf('.');
		int slash = path.lastIndexOf(File.separatorChar);
		String base = dot > slash ? path.substring(0, dot) : path;
		String ext = dot > slash ? path.substring(dot) : "";
		int third = data.length / 3;
		createsm2File(Arrays.copyOfRange(data, 0, third), base + "_1" + ext);
		createsm2File(Arrays.copyOfRange(data, third, 2 * third), base + "_2" + ext);
		createsm2File(Arrays.copyOfRange(data, 2 * third, data.length), base + "_3" + ext);
	}

	/** joins the three parts */
	public static byte[] parseSm2SplitFile(byte[] part1, byte[] part2, byte[] part3) {
		byte[] all = new byte[part1.length + part2.length + part3.length];
		System.arraycopy(part1, 0, all, 0, part1.length);
		System.arraycopy(part2, 0, all, part1.length, part2.length);
		System.arraycopy(part3, 0, all, part1.length + part2.length, part3.length);
		return all;
	}
}
