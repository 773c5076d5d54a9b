package cn.com.talvevo.android.ida.util.ini;

import android.content.res.Resources;

import cn.com.talvevo.mctk.log.config.MLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an .ini file from the app's assets: [section] headers and key=value lines (';' and '#'
 * start comments). A missing file reads as empty.
 */
public class InIReader {
	public static final String DEFAULT_FILE = "SafeModelConfig.ini";
	private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

	public InIReader(Resources res) {
		this(res, DEFAULT_FILE);
	}

	public InIReader(Resources res, String file) {
		try (InputStream is = res.getAssets().open(file);
				BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			Map<String, String> current = null;
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					current = new HashMap<String, String>();
					sections.put(line.substring(1, line.length() - 1).trim(), current);
				} else if (current != null && line.indexOf('=') > 0) {
					int i = line.indexOf('=');
					current.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
				}
			}
		} catch (Exception e) {
			MLog.e("InIReader", "read " + file + " fail: " + e);
		}
	}

	/** @return the value, or null when the section or key is absent */
	public String get(String section, String key) {
		Map<String, String> s = sections.get(section);
		return s == null ? null : s.get(key);
	}
}
