/*
 * Checks AppRater.appLaunched with a 2-day and a 3-launch threshold against the test clock. It
 * records the listener callbacks, clicks the prompt's buttons by their text, and reads the
 * "apprater" preferences. The prompt is due only when both thresholds are met; rate and no-thanks
 * end it for good, while remind restarts both counts.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "valrarix._engine30.AppRater") // its System.currentTimeMillis follows the test clock
public class AppRaterTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Listener calls in the order they arrive.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final AppRater.RateListener listener = new AppRater.RateListener() {
		public void onRateClicked() { heard.add("rate"); }
		public void onRemindClicked() { heard.add("remind"); }
		public void onNoThanksClicked() { heard.add("no"); }
	};

	private static void daysPass(int days) {
		// Moves the test clock, which the instrumented AppRater reads through
		// System.currentTimeMillis.
		ShadowSystemClock.advanceBy(Duration.ofDays(days));
	}

	private boolean launch() {
		return AppRater.appLaunched(activity, "Logo", 2, 3, listener);
	}

	private static Button button(View view, String text) {
		// Searches depth first and returns null when no button has that text.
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
		// The dialog must be showing before the click and dismissed after it.
		assertTrue(dialog.isShowing());
		button(dialog.getWindow().getDecorView(), text).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void dueAfterLaunchesAndDaysThenRateOpensMarketAndEndsIt() {
		long first = ShadowSystem.currentTimeMillis();
		assertFalse(launch());
		daysPass(2);
		assertFalse(launch()); // the days have passed, but this is only the second launch
		assertNull(ShadowDialog.getLatestDialog());
		// The second launch raises the count but keeps the first launch's time.
		assertEquals(2, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
		assertEquals(first, activity.getSharedPreferences("apprater", 0).getLong("date_firstlaunch", 0));

		// Third launch, two days on: both thresholds are met, so the prompt shows.
		assertTrue(launch());
		click("Rate Logo");
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
		assertEquals("[rate]", heard.toString());

		// After rating, no further launch shows the prompt, even 100 days later.
		daysPass(100);
		assertFalse(launch());
		assertFalse(launch());
	}

	@Test
	public void remindRestartsBothCountsAndNoThanksEndsIt() {
		launch();
		launch();
		daysPass(3);
		assertTrue(launch());
		// Remind sets the launch count and the start date back to the moment of the click.
		click(activity.getString(ResourceIds.StringRes.rate_remind));

		// Counting starts again: three launches on the same day are not enough.
		assertFalse(launch());
		assertFalse(launch());
		assertFalse(launch());
		daysPass(1);
		assertFalse(launch()); // one day since the restart
		daysPass(1);
		// Two days and five launches since the restart: the prompt is due again.
		assertTrue(launch());
		click(activity.getString(ResourceIds.StringRes.rate_no));
		assertEquals("[remind, no]", heard.toString());

		daysPass(100);
		assertFalse(launch());
		// No-thanks starts no activity and ends the prompts.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
