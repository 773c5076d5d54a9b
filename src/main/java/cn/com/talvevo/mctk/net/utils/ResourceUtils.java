/*
 * Reads files from the app's assets. The path constructor loads a properties file into a key-value
 * map, but only if a file of that name sits at the assets root. The other constructor lists asset
 * names instead. isReader reports whether loading succeeded. get, add and getSuffixMap then query
 * or change the loaded map.
 */
package cn.com.talvevo.mctk.net.utils;

import android.content.res.Resources;

import cn.com.talvevo.mctk.log.config.MLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 通用文件读取类，将assets中文件的读取相关方法封装成一个类.
 */

public class ResourceUtils {

	/**
	 * Asset subfolder whose entries are listed when isCertFileDir is true.
	 */
	public static final String JIT_CERT = "jitcert";
	/** 用于保存读到的属性(key-value)对 */
	private Map<String, String> map = null;
	private boolean isReader = false; // 判断文件是否读取
	private String[] files = null;

	public ResourceUtils(Resources resources, String filePathName, boolean isCertFileDir) {
		if (isCertFileDir) {
			try {
				// If listing fails, the exception is only printed and files stays null.
				files = resources.getAssets().list(JIT_CERT);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			files = new String[1];
			files[0] = "proName";
		}
	}

	/**
	 * 构造资源读取对象，读取默认属性文件 keyalg.properties
	 * 
	 * @param resources
	 */
	public ResourceUtils(Resources resources) {
		this(resources, "keyalg.properties");
	}

	public ResourceUtils(Resources resources, String path) {

		map = new HashMap<String, String>();
		try {
			setIsRead(resources, path);
			if (isReader) {
				Properties pro = new Properties();
				InputStream io = resources.getAssets().open(path);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(io));
				try {
					pro.load(bufferedReader);
				} finally {
					bufferedReader.close();
				}
				// Keys and values are copied as strings; for a key repeated in the file, the map
				// gets the value Properties kept.
				for (Object key : pro.keySet()) {
					map.put((String) key, (String) pro.get(key));
				}
			}
		} catch (IOException e) {
			MLog.e("ProReader", "strut method =>" + e.toString());
			// Marks the read as failed even if setIsRead found the file, so isReader means loaded,
			// not just present.
			isReader = false;
		} finally {
			printReader(path);
		}
	}

	private void printReader(String path) {
		if (isReader)
			System.out.println("file:" + path + " is exist and read....");
		else
			System.out.println("file:" + path + " is not exist and read....");
	}

	public void setIsRead(Resources resources, String path) throws IOException {
		// Only the assets root is listed, so a path inside a subfolder never matches and isReader
		// stays false.
		String[] files = resources.getAssets().list("");
		for (String file : files) {
			if (file.equals(path)) {
				isReader = true;// 设置成可读
				return;
			}
		}
	}

	/** 按指定key获取value */
	public Object get(String key) {
		return map.get(key);
	}

	/** 添加【覆盖】一个属性到map */
	public void add(String key, String value) {
		map.put(key, value);
	}

	/** 得到特定前缀key值的map，key切掉前缀 */
	public Map<String, String> getSuffixMap(String prefix, String suffix) {
		// Returns null for a null argument, but an empty map when nothing matches.
		if (prefix == null || suffix == null) {
			return null;
		}
		Map<String, String> r = new HashMap<>();
		// Builds the match text prefix.suffix.; e.g. prefix db with suffix url gives db.url., so
		// key db.url.host is returned as host.
		prefix = new StringBuffer().append(prefix).append(".").append(suffix).append(".").toString();
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// indexOf matches the text anywhere in the key, not only at its start, and replace
				// removes every occurrence of it.
				if (entry.getKey().indexOf(prefix) != -1) {
					r.put(entry.getKey().replace(prefix, ""), entry.getValue());
				}
			}
		}
		return r;
	}

	/** 判断文件是否成功读取 */
	public boolean isReader() {
		return isReader;
	}

	/**
	 * @return files
	 */
	public String[] getFiles() {
		return files;
	}

	/**
	 * 获取这个文件中的数据
	 * 
	 * @param resources
	 *            assets
	 * @param filename
	 * @return
	 * @throws IOException
	 */
	public InputStream getDataByFileName(Resources resources, String filename) throws IOException {
		MLog.e("getDataByFileName", "getDataByFileName filename = > " + filename);
		// The caller owns the returned stream and must close it.
		InputStream io = resources.getAssets().open(filename);
		return io;
	}

}
