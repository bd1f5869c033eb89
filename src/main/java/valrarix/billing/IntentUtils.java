/*
 * Turns an implicit service intent into an explicit one, and gates debug logging on a shared level
 * that MarketManager.setLogLevel writes.
 */
package valrarix.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class IntentUtils {

	public static int		logLevel				= MarketManager.LEVEL_NONE;
	
	public static Intent createExplicitIntent(Context context, Intent implicitIntent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(implicitIntent, 0);
		// Only a single matching service is accepted; zero or several matches, or a null query
		// result, give null. Example: two resolvable services → null.
		if (resolveInfo != null && resolveInfo.size() == 1) {
			ResolveInfo serviceInfo = resolveInfo.get(0);
			String packageName = serviceInfo.serviceInfo.packageName;
			String className = serviceInfo.serviceInfo.name;
			ComponentName component = new ComponentName(packageName, className);

			// The copy keeps the implicit intent's action and extras and adds only the component.
			Intent explicitIntent = new Intent(implicitIntent);
			explicitIntent.setComponent(component);
			return explicitIntent;
		}
		return null;
	}

	public static class Logger {			
		public static void log(String tag, String message) {
			// Only LEVEL_VERBOSE (5) or higher prints; every lower level logs nothing through this
			// path.
			if (IntentUtils.logLevel >= MarketManager.LEVEL_VERBOSE) {
				Log.d(tag, message);
			}
		}
	}

}
