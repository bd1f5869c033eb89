package ncaa.logolwp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import valrarix._engine30.AppResources;
import valrarix._engine30.BasePreferenceActivity;

/**
 * The wallpaper's settings activity: its screen (res/xml/settings.xml) writes the "WallpaperPrefs"
 * file that LogoWallpaper listens to.
 */
public class WallpaperSettings extends BasePreferenceActivity {
	public static final String PREFS_NAME = "WallpaperPrefs";
	
	/**
	 * Name of a school's tune: its raw resource, and the string that titles it.
	 */
	public static String ringtoneKey(String school) {
		return "tune_" + school;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
		getPreferenceManager().setSharedPreferencesMode(Global.PREFS_MODE);
		addPreferencesFromResource(R.xml.settings);
		
		// The tone follows the school chosen when the entry is clicked.
		findPreference("pref_tone").setOnPreferenceClickListener(new ToneClickListener(null, 0, 0, R.string.ringtone_set_message) {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String key = ringtoneKey(getGlobalPrefs().getString("pref_school", getString(R.string.pref_school_default)));
				setTone(key + ".wav", AppResources.getResourceId(key, "raw"), AppResources.getResourceId(key, "string"), R.string.ringtone_set_message);
				return super.onPreferenceClick(preference);
			}
		});
	}
	
	@Override
	protected SharedPreferences getGlobalPrefs() {
		return getSharedPreferences(PREFS_NAME, Global.PREFS_MODE);
	}
}
