/*
 * Opens the settings activity, works each entry's dialog as a user would, then reads the
 * preference file the wallpaper uses. Dialogs are routed through ShadowManagedDialogs, and click
 * finds a row by its key and returns the dialog it opened.
 */
package ncaa.logolwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import valrarix._engine30.ResourceIds;
import valrarix.host.ShadowManagedDialogs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class WallpaperSettingsTest {
	/** Clicks the entry as its list row would. */
	static AlertDialog click(WallpaperSettings settings, String key) {
		// Clicks every row whose key matches, then idles the main looper so the dialog shows. If
		// no key matches, the returned dialog is whichever one was shown last.
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey()))
				screen.onItemClick(null, null, i, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void choicesWriteWhatTheWallpaperReads() {
		// Every media source reports 1000 ms, so the tune preview can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		WallpaperSettings settings = Robolectric.setupActivity(WallpaperSettings.class);
		SharedPreferences prefs = settings.getSharedPreferences("WallpaperPrefs", Global.PREFS_MODE);
		// Opening the activity already stores a default trail of "5".
		assertEquals("5", prefs.getString("pref_trail", null));

		// The second item of each list gives school2 and dark.
		shadowOf(click(settings, "pref_school")).clickOnItem(1);
		shadowOf(click(settings, "pref_bg")).clickOnItem(1);
		AlertDialog slider = click(settings, "pref_trail");
		((SeekBar) slider.findViewById(ResourceIds.IdRes.SliderBar)).setProgress(8);
		slider.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clicking the music entry turns it on.
		click(settings, "pref_music");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("school2", prefs.getString("pref_school", null));
		assertEquals("dark", prefs.getString("pref_bg", null));
		assertEquals(8.0f, Float.parseFloat(prefs.getString("pref_trail", null)), 0.0f);
		assertTrue(prefs.getBoolean("pref_music", false));

		// The ringtone entry previews the chosen school's tune.
		AlertDialog tone = click(settings, "pref_tone");
		assertTrue(tone.isShowing());
		// The dialog's title is the tune name of the school chosen above.
		assertEquals(settings.getString(R.string.tune_school2), shadowOf(tone).getTitle().toString());
	}
}
