package ncaa.logolwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import valrarix._engine30.ResourceIds;
import valrarix._engine30.WallpaperHowtoActivity;

@RunWith(RobolectricTestRunner.class)
public class HowtoTest {
	private static void supportLiveWallpapers() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, true);
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void paidHowtoSetsTheWallpaperOrFallsBackToTheChooser() {
		supportLiveWallpapers();
		Howto howto = Robolectric.setupActivity(Howto.class);
		assertEquals(howto.getString(ResourceIds.StringRes.howto_text1_paid), ((TextView) howto.findViewById(ResourceIds.IdRes.howto_description)).getText().toString());
		assertEquals(View.GONE, howto.findViewById(ResourceIds.IdRes.button_upgrade).getVisibility());
		Button takeMe = (Button) howto.findViewById(ResourceIds.IdRes.button_takeme);
		assertEquals("Set wallpaper", takeMe.getText().toString());

		takeMe.performClick();
		Intent pick = nextStarted();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, pick.getAction());
		assertEquals(new ComponentName("ncaa.logolwp", "ncaa.logolwp.WallpaperService"),
				pick.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

		howto.findViewById(ResourceIds.IdRes.button_otherproducts).performClick();
		Intent page = nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().contains("developer"));

		// No activity takes the direct pick: a toast names the app and the chooser opens.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		chooser.activityInfo.name = "Chooser";
		shadowOf(howto.getPackageManager()).addResolveInfoForIntent(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), chooser);
		takeMe.performClick();
		assertEquals("Choose NCAA Logo Live Wallpaper from the list of live wallpapers.", ShadowToast.getTextOfLatestToast());
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, nextStarted().getAction());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeUsesTheLandscapeLayout() {
		supportLiveWallpapers();
		Howto howto = Robolectric.setupActivity(Howto.class);
		ViewGroup content = (ViewGroup) howto.findViewById(android.R.id.content);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) content.getChildAt(0)).getOrientation());
		assertTrue(howto.findViewById(ResourceIds.IdRes.button_takeme) instanceof Button);
	}

	@Test
	public void deviceWithoutLiveWallpapersGetsNoSupportScreen() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, false);
		Howto howto = Robolectric.setupActivity(Howto.class);
		assertNull(howto.findViewById(ResourceIds.IdRes.button_takeme));
		ViewGroup content = (ViewGroup) howto.findViewById(android.R.id.content);
		assertEquals(howto.getString(R.string.howto_nosupport), ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void serviceRunningOnlyUnderTheAppProcess() {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName("ncaa.logolwp", "ncaa.logolwp.WallpaperService");
		info.process = "ncaa.logolwp:remote";
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Arrays.asList(info));
		assertFalse(WallpaperHowtoActivity.isServiceRunning(app, "ncaa.logolwp", "ncaa.logolwp.WallpaperService"));
		info.process = "ncaa.logolwp";
		assertTrue(WallpaperHowtoActivity.isServiceRunning(app, "ncaa.logolwp", "ncaa.logolwp.WallpaperService"));
	}
}
