package valrarix._engine30;

import android.util.Log;

/**
 * Engine logging over android.util.Log under one tag.
 */
public class Log2 {

    public static final String TAG = "Engine";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logf(String format, Object... args) {
        log(String.format(format, args));
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
