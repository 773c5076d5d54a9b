/*
 * Every public method funnels into log with its android.util.Log level. A console line needs
 * logSwitch and a level at or above logLevel. A file line needs logSwitch as well, because log
 * returns early without it, plus fileSwitch, saveFileLevel and a set CACHEDIR. With the default
 * levels of 2 and 6, d, i and e all print, and only e can reach a file.
 */
package cn.com.talvevo.mctk.log.config;

import android.util.Log;

import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.log.LogConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The toolkit's log: android.util.Log under LogConfig's switches, and a daily file
 * CACHEDIR/log/mctk_yyyyMMdd.log for the levels LogConfig saves.
 */
public class MLog {
	private static final String DIR = "log";

	public static void d(String tag, String msg) {
		log(Log.DEBUG, tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable t) {
		log(Log.DEBUG, tag, msg, t);
	}

	public static void i(String tag, String msg) {
		log(Log.INFO, tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable t) {
		log(Log.INFO, tag, msg, t);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable t) {
		log(Log.ERROR, tag, msg, t);
	}

	private static void log(int level, String tag, String msg, Throwable t) {
		if (!LogConfig.logSwitch) {
			return;
		}
		if (level >= LogConfig.getLogLevel()) {
			try {
				// The stack trace is appended as text, and String.valueOf keeps a null tag or
				// message from failing the call.
				Log.println(level, String.valueOf(tag), String.valueOf(msg) + (t == null ? "" : "\n" + Log.getStackTraceString(t)));
			} catch (Throwable notOnAndroid) {
				System.err.println(tag + ": " + msg);
				if (t != null) {
					t.printStackTrace();
				}
			}
		}
		if (LogConfig.fileSwitch && level >= LogConfig.getSaveFileLevel() && PNXConfigConstant.CACHEDIR != null) {
			save(tag, msg, t);
		}
	}

	/**
	 * Synchronized so that concurrent callers append their lines to the day's file one at a time.
	 * A directory that cannot be created silently drops the line.
	 */
	private static synchronized void save(String tag, String msg, Throwable t) {
		File dir = new File(PNXConfigConstant.CACHEDIR, DIR);
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		Date now = new Date();
		// Old files are pruned before every write while CLEAR_SWITCH is on, not only once a day.
		if (LogConfig.CLEAR_SWITCH) {
			clearOld(dir, now);
		}
		File f = new File(dir, "mctk_" + new SimpleDateFormat("yyyyMMdd").format(now) + ".log");
		try (PrintWriter w = new PrintWriter(new FileWriter(f, true))) {
			w.println(new SimpleDateFormat("HH:mm:ss.SSS").format(now) + " " + tag + ": " + msg);
			if (t != null) {
				t.printStackTrace(w);
			}
		} catch (Exception ignored) {
			// logging never fails the caller
		}
	}

	private static void clearOld(File dir, Date now) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		// The cutoff is DELAY_DATE days before now in milliseconds, and the 24L keeps the product
		// in long arithmetic. With the default of 10 days this is 864,000,000 ms, and any file in
		// the log directory modified earlier is deleted.
		long limit = now.getTime() - LogConfig.DELAY_DATE * 24L * 3600 * 1000;
		for (File f : files) {
			if (f.lastModified() < limit) {
				f.delete();
			}
		}
	}
}
