/*
 * Measures wall-clock time between frames for a render loop. Each update() takes the millisecond
 * gap since the previous call, clamps it to 0..0.1 seconds, adds it to running totals and averages
 * it with the four deltas before it. The constructor seeds the previous time 16 ms back and the
 * history with 1/60 s, so early frames already see plausible values, and stores the newest timer
 * in a static field.
 */
package valrarix._engine30;

public class FrameTimer {

    private static float totalElapsed = 0;

    private static FrameTimer instance = null;

    private long previousTime;
    public long currentTime;
    public long elapsedMillis;
    public float totalSeconds;
    public float smoothedDelta;
    public float deltaSeconds;
    public int deltaMillis;

    private float minFps = 10;
    /**
     * Declared after minFps, so it evaluates to 0.1 s; a 250 ms stall yields deltaSeconds 0.1 and
     * deltaMillis 100.
     */
    private float maxDeltaSeconds = 1f / minFps;

    private final float[] deltaHistory = new float[5];

    public FrameTimer() {
        reset();
        instance = this;
        for (int i = 0; i < deltaHistory.length; i++) {
            deltaHistory[i] = 1 / 60f;
        }
    }

    private void reset() {
        currentTime = System.currentTimeMillis();
        elapsedMillis = 0;
        totalSeconds = 0;
        previousTime = currentTime - 16;
        deltaSeconds = (currentTime - previousTime) / 1000f;
        deltaMillis = (int) (currentTime - previousTime);
        totalElapsed = 0;
    }

    public void update() {
        previousTime = currentTime;
        currentTime = now();
        deltaSeconds = (currentTime - previousTime) / 1000f;
        if (deltaSeconds > maxDeltaSeconds) {
            deltaSeconds = maxDeltaSeconds;
        }
        if (deltaSeconds < 0) {
            deltaSeconds = 0;
        }
        deltaMillis = (int) (1000f * deltaSeconds);
        elapsedMillis += deltaMillis;
        totalSeconds += deltaSeconds;
        totalElapsed += deltaSeconds;

        smoothedDelta = deltaSeconds;
        // Sums the newest delta with history[1..4] while shifting them left, so history[0] drops
        // out of the average.
        for (int i = 1; i < 5; i++) {
            smoothedDelta += deltaHistory[i];
            deltaHistory[i - 1] = deltaHistory[i];
        }
        deltaHistory[4] = deltaSeconds;
        smoothedDelta /= 5.0f;
    }

    protected long now() {
        return System.currentTimeMillis();
    }
}
