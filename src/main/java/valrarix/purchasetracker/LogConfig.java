/*
 * Filters Android log output by one shared static level: info and warn write only when level is at
 * least their LogLevel threshold.
 */
package valrarix.purchasetracker;

import android.util.Log;

public class LogConfig {
	public static class Logger {
		public static void info(String tag, String message) {
			if (level >= LogLevel.INFO)
				Log.i(tag, message);
		}
		public static void warn(String tag, String message) {
			if (level >= LogLevel.WARN)
				Log.w(tag, message);
		}
	}
	
	public static int level = LogLevel.NONE;
}
