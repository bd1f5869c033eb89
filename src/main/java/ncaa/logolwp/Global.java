package ncaa.logolwp;

import android.content.Context;
import android.os.Build;

public final class Global {
	// MODE_MULTI_PROCESS exists only from Honeycomb; the settings activity and the wallpaper
	// service share the preferences file.
	public static final int PREFS_MODE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : 0;
}
