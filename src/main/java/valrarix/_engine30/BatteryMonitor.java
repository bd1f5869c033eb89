/*
 * Reports the battery fill level as a 0–1 fraction, plus a charging-or-full flag, to a listener.
 * The level comes either from the system battery status or from a simulated level that sweeps
 * between empty and full. start posts this object to a main-looper Handler and registers a
 * receiver for power and battery broadcasts. Each run calls updateLevel and reposts itself until
 * stop removes the callbacks and unregisters. A broadcast cancels the pending run and posts one at
 * once, so power events are reported without waiting out the delay.
 */
package valrarix._engine30;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

public class BatteryMonitor implements Runnable {
    public interface BatteryListener {
        void onLevelChanged(float fillLevel, boolean chargingOrFull);
    }

    private Context context;
    private BatteryListener listener;
    private Handler handler;
    private BatteryReceiver receiver;
    /**
     * Guards start and stop so the receiver is registered at most once and is only unregistered
     * while registered.
     */
    private boolean registered;
    private boolean polling;
    private long pollDelay;
    private boolean simulated;
    // Simulated battery state, cycling between empty and full
    private float pulseLevel;
    private boolean rising;
    /**
     * Wall-clock time of the previous simulated update; 0 means there has been none yet, so the
     * first simulated step advances by zero seconds.
     */
    private long lastTime;

    public BatteryMonitor(Context context, BatteryListener listener, long pollDelay, boolean simulated) {
        this.context = context;
        this.listener = listener;
        this.pollDelay = pollDelay;
        this.simulated = simulated;
        handler = new Handler(Looper.getMainLooper());
        polling = true;
        receiver = new BatteryReceiver();
        receiver.monitor = this;
    }

    public void start() {
        if (!registered) {
            handler.post(this);
            IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            filter.addAction(Intent.ACTION_BATTERY_OKAY);
            context.registerReceiver(receiver, filter);
            registered = true;
        }
    }

    public void stop() {
        if (registered) {
            context.unregisterReceiver(receiver);
            handler.removeCallbacks(this);
            registered = false;
        }
    }

    /**
     * Forces a manual refresh of battery level/charging
     */
    public synchronized void updateLevel() {
        if (!simulated) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
            // its last intent without subscribing.
            Intent intent = context.registerReceiver(null, filter);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            float level = 0f;
            // A missing level or a non-positive scale reports 0; for example, level 45 with scale
            // 100 gives 0.45.
            if (rawLevel > -1 && scale > 0) {
                level = rawLevel / (float)scale;
            }
            if (listener != null) {
                listener.onLevelChanged(level, status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            }
        } else {
            long time = System.currentTimeMillis();
            if (lastTime == 0) {
                lastTime = time;
            }
            float elapsed = (time - lastTime) / 1000f;
            if (rising) {
                // The level moves 0.05 per elapsed second, so a full sweep takes 20 s. The first
                // call starts from 0 with rising false, clamps at 0 and flips to rising, so it
                // reports (0, true).
                pulseLevel += 0.05f * elapsed;
                if (pulseLevel >= 1f) {
                    pulseLevel = 1f;
                    rising = false;
                }
            } else {
                pulseLevel -= 0.05f * elapsed;
                if (pulseLevel <= 0f) {
                    pulseLevel = 0f;
                    rising = true;
                }
            }
            if (listener != null) {
                listener.onLevelChanged(pulseLevel, rising || pulseLevel == 1f);
            }
            lastTime = time;
        }
    }

    @Override
    public synchronized void run() {
        if (polling) {
            updateLevel();
        }
        // Reposts even when polling is false, so the loop keeps ticking until stop; simulated mode
        // ignores pollDelay and uses 500 ms.
        handler.postDelayed(this, simulated ? 500 : pollDelay);
    }

    private class BatteryReceiver extends BroadcastReceiver {
        BatteryMonitor monitor;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Drop any pending poll and poll again right away
            monitor.handler.removeCallbacks(monitor);
            monitor.handler.post(monitor);
        }

    }
}
