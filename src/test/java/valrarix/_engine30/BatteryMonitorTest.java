/*
 * Feeds BatteryMonitor sticky ACTION_BATTERY_CHANGED intents and records each report as a fill
 * level and a charging-or-full flag. The first test covers the report at start, polls every 60000
 * ms, an immediate report on a power change, and silence after stop. The second turns on the
 * monitor's simulated sweep and checks the shape of the levels over 45 s of looper time.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "valrarix._engine30.BatteryMonitor") // its System.currentTimeMillis follows the looper clock
public class BatteryMonitorTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> reports = new ArrayList<String>();
	private final List<Float> levels = new ArrayList<Float>();
	private final List<Boolean> charging = new ArrayList<Boolean>();

	private final BatteryMonitor.BatteryListener listener = new BatteryMonitor.BatteryListener() {
		public void onLevelChanged(float fillLevel, boolean chargingOrFull) {
			reports.add(fillLevel + " " + chargingOrFull);
			levels.add(fillLevel);
			charging.add(chargingOrFull);
		}
	};

	/**
	 * With a scale of 200, a level of 50 reports 0.25.
	 */
	private void battery(int level, int status) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 200);
		intent.putExtra(BatteryManager.EXTRA_STATUS, status);
		context.sendStickyBroadcast(intent);
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void reportsOnStartOnEachPollAndAtOnceOnPowerChangeUntilStopped() {
		battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
		// The last argument is false here, so the monitor reads the broadcasts; the second test
		// passes true for the sweep.
		BatteryMonitor monitor = new BatteryMonitor(context, listener, 60000, false);
		monitor.start();
		// Running the looper without moving time delivers the start report: 50 / 200 = 0.25,
		// charging.
		idleFor(0);
		assertEquals("[0.25 true]", reports.toString());

		battery(100, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// A full poll period reports 100 / 200 = 0.5, discharging.
		idleFor(60000);
		assertEquals("[0.25 true, 0.5 false]", reports.toString());

		battery(200, BatteryManager.BATTERY_STATUS_FULL);
		// A power change reports at once, without waiting for a poll; a full battery counts as
		// true.
		context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		idleFor(0);
		assertEquals("[0.25 true, 0.5 false, 1.0 true]", reports.toString());

		monitor.stop();
		// Stop unregisters every receiver, so neither a broadcast nor three poll periods add a
		// report.
		assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
		context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		idleFor(180000);
		assertEquals(3, reports.size());
	}

	@Test
	public void simulatedSweepsUpChargingThenDown() {
		BatteryMonitor monitor = new BatteryMonitor(context, listener, 60000, true);
		monitor.start();
		// 0.05 a second: 20 s from empty to full, 20 s back, then up again.
		idleFor(45000);
		monitor.stop();

		// top is the first report at full; bottom is the first empty report after it.
		int top = levels.indexOf(1f);
		int bottom = top + levels.subList(top, levels.size()).indexOf(0f);
		// 20 s at 500 ms per poll is 40 polls, allowing one poll either way.
		assertEquals(40, top, 1); // 40 polls of 500 ms, give or take float rounding
		assertEquals(40, bottom - top, 1);
		for (int i = 1; i < levels.size(); i++) {
			// Levels rise up to top and after bottom, and fall in between.
			boolean up = i <= top || i > bottom;
			assertEquals("poll " + i, up, levels.get(i) > levels.get(i - 1));
			// Held at full still counts as charging; at empty it turns to rising.
			assertEquals("poll " + i, up || i == top || i == bottom, charging.get(i));
		}
	}
}
