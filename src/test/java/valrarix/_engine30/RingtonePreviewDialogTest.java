/*
 * Tests the dialog that previews and installs a raw tune as the ringtone. Preview toggles the
 * player between playing and paused, and the button text changes to match. Each install inserts a
 * row into a media content provider, sets the default ringtone to that row and shows a toast.
 * Reinstalling replaces the earlier row. Done, or cancelling the dialog, releases the player, and
 * an install check can hold an install back until onInstallCheckDone is called. open() registers
 * the provider under "media" and gives every media source a 1000 ms duration.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.widget.Button;

import ncaa.logolwp.R;
import ncaa.logolwp.WallpaperSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import valrarix.host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class RingtonePreviewDialogTest {
	private WallpaperSettings settings;
	private MediaStoreProvider media;
	private RingtonePreviewDialog dialog;

	@Before
	public void open() {
		// Robolectric's MediaPlayer needs info for each data source; every source here lasts 1000
		// ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Registering under the "media" authority makes the dialog's inserts land in media.rows.
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		settings = Robolectric.setupActivity(WallpaperSettings.class);
		dialog = new RingtonePreviewDialog(settings, "tune_school1.wav", R.raw.tune_school1, R.string.tune_school1, R.string.ringtone_set_message);
		dialog.show();
	}

	private Button button(int id) {
		return (Button) dialog.findViewById(id);
	}

	@Test
	public void previewStopInstallAndDone() {
		Button preview = button(ResourceIds.IdRes.ringtone_preview_btn);
		preview.performClick();
		// The first click starts playback and relabels the button to Stop; the second pauses it
		// and restores the Preview label.
		assertTrue(dialog.player.isPlaying());
		assertEquals(settings.getString(ResourceIds.StringRes.ringtone_stop), preview.getText().toString());
		preview.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(dialog.player).getState());
		assertEquals(settings.getString(ResourceIds.StringRes.ringtone_preview), preview.getText().toString());

		button(ResourceIds.IdRes.ringtone_install_btn).performClick();
		ContentValues row = media.rows.get(0);
		assertEquals(settings.getString(R.string.tune_school1), row.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals(settings.getString(ResourceIds.StringRes.ringtone_default_artist), row.getAsString(MediaStore.Audio.Media.ARTIST));
		Uri tone = RingtoneManager.getActualDefaultRingtoneUri(settings, RingtoneManager.TYPE_RINGTONE);
		// The first inserted row gets id 1, which becomes the default ringtone URI's last segment.
		assertEquals(1, Integer.parseInt(tone.getLastPathSegment()));
		assertEquals(settings.getString(R.string.ringtone_set_message), ShadowToast.getTextOfLatestToast());
		// installed again: the earlier row for the file goes, and the new one is the ringtone
		button(ResourceIds.IdRes.ringtone_install_btn).performClick();
		// A second install leaves one row, and the ringtone points at that row's id.
		assertEquals(1, media.rows.size());
		tone = RingtoneManager.getActualDefaultRingtoneUri(settings, RingtoneManager.TYPE_RINGTONE);
		assertEquals(media.rows.get(0).getAsString(BaseColumns._ID), tone.getLastPathSegment());

		button(ResourceIds.IdRes.ringtone_done_btn).performClick();
		// Done releases the player to its END state and dismisses the dialog.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(dialog.player).getState());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void anOutsideTapReleasesThePlayer() {
		button(ResourceIds.IdRes.ringtone_preview_btn).performClick();
		// Cancelling, as an outside tap does, also releases the player.
		dialog.cancel();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(dialog.player).getState());
	}

	@Test
	public void refusedInstallWaitsForTheCheck() {
		dialog.setInstallCheck(() -> false);
		// A done signal before any install was asked for inserts nothing.
		dialog.onInstallCheckDone(true);
		assertTrue(media.rows.isEmpty());
		button(ResourceIds.IdRes.ringtone_install_btn).performClick();
		// With the check refusing, a click inserts nothing and shows no toast.
		assertTrue(media.rows.isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());
		dialog.onInstallCheckDone(true);
		// The next done signal carries out the held install once; a further signal adds no second
		// row.
		assertEquals(1, media.rows.size());
		dialog.onInstallCheckDone(true);
		assertEquals(1, media.rows.size());
	}
}
