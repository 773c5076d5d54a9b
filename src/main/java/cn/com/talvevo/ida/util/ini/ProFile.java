package cn.com.talvevo.ida.util.ini;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A profile (.ini) file: "[section]" headers and "key=value" lines. Lines starting with ';' or
 * '#' are comments; keys and values are trimmed; a key before any section belongs to section "".
 * A file that cannot be read leaves the profile empty.
 */
public class ProFile {

    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

    public void load(String path) {
        sections.clear();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            Map<String, String> current = section("");
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = section(line.substring(1, line.length() - 1).trim());
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq > 0) {
                    current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            System.out.println("Couldn't read profile " + path + ": " + e.getMessage());
        }
    }

    private Map<String, String> section(String name) {
        Map<String, String> s = sections.get(name);
        if (s == null) {
            s = new LinkedHashMap<String, String>();
            sections.put(name, s);
        }
        return s;
    }

    /** The value of key in section, or null when either is missing. */
    public String getValue(String section, String key) {
        if (section == null || key == null) {
            return null;
        }
        Map<String, String> s = sections.get(section);
        return s == null ? null : s.get(key);
    }

    /** The keys of section in file order, or null when there is no such section. */
    public String[] getKeys(String section) {
        Map<String, String> s = section == null ? null : sections.get(section);
        return s == null ? null : s.keySet().toArray(new String[0]);
    }
}
