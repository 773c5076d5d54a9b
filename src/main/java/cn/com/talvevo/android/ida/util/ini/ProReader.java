package cn.com.talvevo.android.ida.util.ini;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * @Title: ProReader.java
 * @Package cn.com.talvevo.android.ida.util.ini
 * @Description:读取keyalg.properties配置文件工具类
 */
public class ProReader {
	private Map<String, String> map = null;
	private boolean isReader = false;

	/**
	 * @param filePath
	 *            assets 目录下的文件名
	 */
	public ProReader(Resources reses, String filePath) {
		InputStream is = null;
		map = new HashMap<String, String>();
		try {
			// Looks only at the asset root listing. A file that sits only in a subdirectory is
			// treated as absent, and the map stays empty.
			setIsRead(reses,filePath);
			if (isReader) {
				Properties props = new Properties();
				is = IniReaderUtil.getPkiToolIni(reses,filePath);
				// InputStreamReader without a charset decodes with the platform default.
				props.load(new BufferedReader(new InputStreamReader(is)));
				for (Object key : props.keySet()) {
					map.put((String) key, (String) props.get(key));
				}
			}
		} catch (Exception e) {
			Log.e("ProReader", "strut method =>" + e.toString());
			isReader = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Logs the outcome whether or not reading succeeded.
			printReader(filePath);
		}
	}

	public ProReader(Resources resources) {
		this(resources, "keyalg.properties");
	}

	private void printReader(String filePath) {
		if (isReader == true) {
			System.out.println("file:" + filePath + " is exist and read....");
		} else {
			System.out.println("file:" + filePath
					+ " is not exist and read....");
		}
	}

	/**
	 * 判断 assets 根目录下是否存在该文件
	 * 
	 * @param filePath
	 */
	public void setIsRead(Resources resources, String filePath) throws IOException {
		String[] fileLists = resources.getAssets().list("");
		for (String file : fileLists) {
			if (file.equals(filePath)) {
				isReader = true;
				break;
			}
		}
	}

	/**
	 * @param key
	 */
	public Object get(String key) {
		// Returns null for unknown keys and for every key when the file was not read.
		return map.get(key);
	}

	/**
	 * @param  key
	 * @param  value
	 */
	public void add(String key, String value) {
		map.put(key, value);
	}

	/**
	 * @Context 批量顺序读取配置信息
	 */
	public Map<String, String> getSuffixMap(String prefix, String key) {
		if (prefix == null || key == null) {
			return null;
		}
		Map<String, String> temp = new HashMap<String, String>();
		// Builds "prefix.key.". For prefix "a" and key "b", the entry "a.b.c" is returned under
		// "c".
		StringBuffer sb = new StringBuffer();
		sb.append(prefix).append(".").append(key).append(".");
		String realKey = sb.toString();
		if (map != null) {
			for (Map.Entry<String, String> entity : map.entrySet()) {
				// The match may fall anywhere in the key, not only at its start. For example
				// "x.a.b.c" also matches and is stored as "x.c". Null arguments return null; no
				// match returns an empty map.
				if (entity.getKey().indexOf(realKey) != -1) {
					temp.put(entity.getKey().replace(realKey, ""),
							entity.getValue());
				}
			}
		}
		return temp;
	}

	public boolean isReader() {
		return isReader;
	}

}
