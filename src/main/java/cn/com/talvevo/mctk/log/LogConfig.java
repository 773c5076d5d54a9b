package cn.com.talvevo.mctk.log;

/**
 * Switches of the toolkit's log: MLog prints when logSwitch is on and the level reaches
 * logLevel; it also appends to a file under the app's files when fileSwitch is on and the level
 * reaches saveFileLevel. Levels are android.util.Log's (2 VERBOSE .. 7 ASSERT).
 */
public class LogConfig {
	public static boolean logSwitch = true;
	public static boolean fileSwitch = false;
	/** clear log files older than DELAY_DATE days when the log file is opened */
	public static boolean CLEAR_SWITCH = false;
	public static int DELAY_DATE = 10;
	public static String apkPackage = "";

	private static int logLevel = 2;
	private static int saveFileLevel = 6;

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static void setSaveFileLevel(int level) {
		saveFileLevel = level;
	}

	public static int getSaveFileLevel() {
		return saveFileLevel;
	}
}
