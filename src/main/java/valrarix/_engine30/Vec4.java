package valrarix._engine30;

/**
 * A four-component float vector with public fields, used for colours and homogeneous points.
 */
public class Vec4 {

    public float x, y, z, w;

    /**
     * Colour channels 0..255 become 0..1.
     */
    public static Vec4 fromRgba(int r, int g, int b, int a) {
        Vec4 v = new Vec4();
        v.x = r / 255f;
        v.y = g / 255f;
        v.z = b / 255f;
        v.w = a / 255f;
        return v;
    }

    public void set(Vec3 v, float w) {
        x = v.x;
        y = v.y;
        z = v.z;
        this.w = w;
    }

    /**
     * Divides all four components, w included.
     */
    public void divide(float f) {
        x /= f;
        y /= f;
        z /= f;
        w /= f;
    }
}
