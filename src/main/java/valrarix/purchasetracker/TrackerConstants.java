/*
 * Holds shared constants for the tracker package; defaultFlags is the mode PurchaseTracker passes
 * when opening its preferences.
 */
package valrarix.purchasetracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

@SuppressLint("NewApi")
public class TrackerConstants {
	/**
	 * MODE_MULTI_PROCESS on API 11 and above so preferences are reread across processes; otherwise
	 * 0, the private mode.
	 */
	public static final int defaultFlags = Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : 0;
	
	static final byte[] dataA = new byte[]{ (byte)132, (byte)0, (byte)197, (byte)195, (byte)40, (byte)9, (byte)230, (byte)189, (byte)53 };
	static final byte[] dataB = new byte[]{ (byte)207, (byte)105, (byte)177, (byte)183, (byte)81, (byte)91, (byte)214, (byte)222, (byte)94 };
}
