/*
 * Drives two ImagePreference entries, "photo" and "banner", hosted by a settings activity built
 * from an example preference XML. The tests check request-code and launcher binding, and that a
 * click starts an image chooser. They also check that picks without a ratio are stored under
 * alternating keys, and that picks with a ratio open a crop editor which saves only on OK. pick()
 * serves the app's 8x8 PNG at a content URI and delivers it through the activity's
 * onActivityResult. await() polls the main looper before each assertion, because the result
 * appears only after that loop runs.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;

import ncaa.logolwp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImagePreferenceTest {
	/** The README's example host. */
	public static class ExampleSettings extends BasePreferenceActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.image_preferences_example);
		}

		@Override
		protected SharedPreferences getGlobalPrefs() {
			// Hands back the preference manager's own store, the same one stored() reads through
			// each preference.
			return getPreferenceManager().getSharedPreferences();
		}
	}

	/**
	 * JUnit makes a new instance for each test method, so every test gets a fresh activity and
	 * fresh preferences.
	 */
	private final ExampleSettings settings = Robolectric.buildActivity(ExampleSettings.class).setup().get();
	private final ImagePreference photo = (ImagePreference) settings.findPreference("photo");
	private final ImagePreference banner = (ImagePreference) settings.findPreference("banner");

	/** Returns a picked image (the app's own 8x8 PNG) for the preference's request code. */
	private void pick(ImagePreference pref) throws Exception {
		InputStream in = settings.getResources().openRawResource(R.drawable.logo_school1);
		final byte[] png = new byte[in.available()];
		in.read(png);
		// Ending the URI with the key keeps the streams registered for photo and banner apart.
		Uri uri = Uri.parse("content://media/external/images/" + pref.getKey());
		shadowOf(settings.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
		// The result goes to the activity under the preference's own request code, as a real pick
		// would.
		settings.onActivityResult(pref.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Runs the main looper until the worker thread has stored the value or opened the editor. */
	private void await(ImagePreference pref, String value, boolean editor) throws Exception {
		// Gives up after 1000 rounds of about 10 ms without failing; the assertions that follow
		// then report the problem.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			// In editor mode the value is never read, so await can be passed null there.
			if (editor ? latest instanceof CropDialog && latest.isShowing() : value.equals(stored(pref)))
				return;
			Thread.sleep(10);
		}
	}

	private String stored(Preference pref) {
		return pref.getSharedPreferences().getString(pref.getKey(), null);
	}

	private boolean cached(String name) {
		return new File(settings.getFilesDir(), name).exists();
	}

	@Test
	public void bindsEachImagePreferenceAndClickOpensChooser() {
		// Request codes follow declaration order from 500: photo gets 500, banner 501.
		assertEquals(500, photo.requestCode);
		assertEquals(501, banner.requestCode);
		assertSame(settings, photo.activityLauncher);
		assertSame(settings, banner.activityLauncher);

		PreferenceScreen screen = settings.getPreferenceScreen();
		// Clicking banner's row in the root adapter stands for a tap on it in the list.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == banner)
				screen.onItemClick(null, null, i, 0);
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(501, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		Intent chooser = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		assertEquals("image/*", chooser.getType());
	}

	@Test
	public void pickWithoutRatioIsCachedUnderAlternatingKeys() throws Exception {
		pick(photo);
		// The first pick is stored under "photo_cstalt" and its file is written.
		await(photo, "photo_cstalt", false);
		assertEquals("photo_cstalt", stored(photo));
		assertTrue(cached("photo_cstalt"));

		pick(photo);
		// The second pick flips back to "photo", and the file under the other name is deleted.
		await(photo, "photo", false);
		assertEquals("photo", stored(photo));
		assertTrue(cached("photo"));
		assertFalse(cached("photo_cstalt"));

		// another code, or a cancelled pick, is left to other listeners
		assertFalse(photo.onActivityResult(501, Activity.RESULT_OK, new Intent()));
		// onActivityResult returns false for another request code or a cancelled result, leaving
		// them to other listeners.
		assertFalse(photo.onActivityResult(500, Activity.RESULT_CANCELED, null));
	}

	@Test
	public void pickWithRatioIsCroppedAndSavedOnOkOnly() throws Exception {
		pick(banner);
		// With a ratio the pick opens the editor instead of storing, so the test waits for a
		// showing CropDialog.
		await(banner, null, true);
		CropDialog editor = (CropDialog) ShadowDialog.getLatestDialog();
		editor.findViewById(R.id.dialog_image_editor_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("banner_cstalt", stored(banner));
		DataInputStream size = new DataInputStream(settings.openFileInput("banner_cstalt_size"));
		// The size file holds two ints; their ratio is banner's 2:1, e.g. 16 by 8 gives 2.
		assertEquals(2f, size.readInt() / (float) size.readInt(), 0f);
		size.close();

		pick(banner);
		await(banner, null, true);
		editor = (CropDialog) ShadowDialog.getLatestDialog();
		// Cancel leaves the value from the first crop in place and writes no "banner" file.
		editor.findViewById(R.id.dialog_image_editor_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("banner_cstalt", stored(banner));
		assertFalse(cached("banner"));
	}
}
