package valrarix._engine30;

public class MathUtil {

    /**
     * Maps 0..width to -1..1.
     */
    public static float toNormalizedX(float x, float width) {
        return x / width * 2f - 1f;
    }

    /**
     * Maps screen y (0 at the top) to -1..1 with +1 at the top.
     */
    public static float toNormalizedY(float y, float height) {
        return 1f - y / height * 2f;
    }

    public static float saturate(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Samples the evenly spaced curve at t in 0..1 by linear interpolation between its two nearest
     * points. Unclamped, t outside 0..1 extends the first or last segment.
     */
    public static float interpolate(float t, float[] curve, boolean clamp) {
        if (clamp) {
            t = saturate(t);
        }
        int last = curve.length - 1;
        if (last < 1) {
            return curve[0];
        }
        float pos = t * last;
        int i = Math.max(0, Math.min(last - 1, (int) Math.floor(pos)));
        return curve[i] + (curve[i + 1] - curve[i]) * (pos - i);
    }
}
