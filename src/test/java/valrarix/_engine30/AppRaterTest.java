package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> heard = new ArrayList<String>();
	private final AppRater.RateListener listener = new AppRater.RateListener() {
		public void onRateClicked() { heard.add("rate"); }
		public void onRemindClicked() { heard.add("remind"); }
		public void onNoThanksClicked() { heard.add("no"); }
	};

	private boolean launch() {
		return AppRater.appLaunched(activity, "Logo", 2, 3, listener);
	}

	private static Button button(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = button(((ViewGroup) view).getChildAt(i), text);
				if (b != null) return b;
			}
		}
		return null;
	}

	private void click(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		button(dialog.getWindow().getDecorView(), text).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void dueAfterLaunchesAndDaysThenRateOpensMarketAndEndsIt() {
		SystemClock.setCurrentTimeMillis(100 * DAY);
		assertFalse(launch());
		assertFalse(launch());
		assertFalse(launch()); // third launch, but no day has passed
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(3, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
		assertEquals(100 * DAY, activity.getSharedPreferences("apprater", 0).getLong("date_firstlaunch", 0));

		SystemClock.setCurrentTimeMillis(102 * DAY);
		assertTrue(launch());
		click("Rate Logo");
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
		assertEquals("[rate]", heard.toString());

		SystemClock.setCurrentTimeMillis(200 * DAY);
		assertFalse(launch());
		assertFalse(launch());
	}

	@Test
	public void remindRestartsBothCountsAndNoThanksEndsIt() {
		SystemClock.setCurrentTimeMillis(100 * DAY);
		launch();
		launch();
		SystemClock.setCurrentTimeMillis(103 * DAY);
		assertTrue(launch());
		click(activity.getString(ResourceIds.StringRes.rate_remind));

		// Counting starts again: enough launches alone, or days alone, are not enough.
		assertFalse(launch());
		assertFalse(launch());
		assertFalse(launch());
		SystemClock.setCurrentTimeMillis(104 * DAY);
		assertFalse(launch()); // one day since the restart
		SystemClock.setCurrentTimeMillis(105 * DAY);
		assertTrue(launch());
		click(activity.getString(ResourceIds.StringRes.rate_no));
		assertEquals("[remind, no]", heard.toString());

		SystemClock.setCurrentTimeMillis(300 * DAY);
		assertFalse(launch());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
