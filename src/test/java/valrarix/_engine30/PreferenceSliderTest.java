/*
 * Tests the slider dialog of the app's "pref_trail" preference in WallpaperSettings. The dialog
 * shows end labels from string resources and the current value in the centre. Moving its seek bar
 * updates the centre label. OK writes the value to the "WallpaperPrefs" store and passes it to the
 * change listener, while Cancel leaves the store untouched. An unconfirmed position survives
 * recreation of the activity. open() clicks the row by key and returns the newest alert dialog,
 * and press() idles the looper after a button click.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.SeekBar;
import android.widget.TextView;

import ncaa.logolwp.WallpaperSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferenceSliderTest {
	private static AlertDialog open(WallpaperSettings settings) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Scans the root adapter for the row keyed "pref_trail" and clicks it as a tap would.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if ("pref_trail".equals(((Preference) screen.getRootAdapter().getItem(i)).getKey()))
				screen.onItemClick(null, null, i, 0);
		// The newest alert dialog is the one the click just opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String label(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs work posted by the button click before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogShowsMovesPersistsCancelsAndRestores() {
		ActivityController<WallpaperSettings> controller = Robolectric.buildActivity(WallpaperSettings.class).setup();
		WallpaperSettings settings = controller.get();
		// A one-element array lets the anonymous listener hand back the value it received.
		final String[] changed = { null };
		settings.findPreference("pref_trail").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				changed[0] = (String) newValue;
				// Returning true lets the new value be stored.
				return true;
			}
		});

		AlertDialog dialog = open(settings);
		assertEquals(settings.getString(ncaa.logolwp.R.string.settings_trail_min), label(dialog, ResourceIds.IdRes.SliderLabelLeft));
		assertEquals(settings.getString(ncaa.logolwp.R.string.settings_trail_max), label(dialog, ResourceIds.IdRes.SliderLabelRight));
		// The centre label starts at "5" before any move.
		assertEquals("5", label(dialog, ResourceIds.IdRes.SliderLabelCenter));
		SeekBar bar = (SeekBar) dialog.findViewById(ResourceIds.IdRes.SliderBar);
		// The bar runs from 0 to 10; setting it to 7 updates the centre label at once.
		assertEquals(10, bar.getMax());
		bar.setProgress(7);
		assertEquals("7", label(dialog, ResourceIds.IdRes.SliderLabelCenter));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The slider writes to the private "WallpaperPrefs" file, not the default preferences.
		SharedPreferences prefs = settings.getSharedPreferences("WallpaperPrefs", 0);
		assertEquals("7", prefs.getString("pref_trail", null));
		assertEquals("7", changed[0]);

		// Moving to 2 and pressing Cancel keeps 7 stored, and reopening shows 7 again.
		dialog = open(settings);
		((SeekBar) dialog.findViewById(ResourceIds.IdRes.SliderBar)).setProgress(2);
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("7", prefs.getString("pref_trail", null));
		assertEquals("7", label(open(settings), ResourceIds.IdRes.SliderLabelCenter));

		// An unconfirmed move survives the activity being recreated.
		((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(ResourceIds.IdRes.SliderBar)).setProgress(3);
		// Recreation rebuilds the activity and brings back the dialog showing the unconfirmed 3,
		// which OK then stores.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog restored = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("3", label(restored, ResourceIds.IdRes.SliderLabelCenter));
		press(restored, DialogInterface.BUTTON_POSITIVE);
		assertEquals("3", prefs.getString("pref_trail", null));
	}
}
