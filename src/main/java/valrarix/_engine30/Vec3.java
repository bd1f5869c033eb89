package valrarix._engine30;

/**
 * A three-component float vector with public fields.
 */
public class Vec3 {

    public float x, y, z;

    public Vec3() {
    }

    public Vec3(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vec3 v) {
        set(v.x, v.y, v.z);
    }

    public void setX(float x) {
        this.x = x;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * out = a + b * s. out may be a or b.
     */
    public static void addScaled(Vec3 out, Vec3 a, Vec3 b, float s) {
        out.set(a.x + b.x * s, a.y + b.y * s, a.z + b.z * s);
    }

    /**
     * out = a - b. out may be a or b.
     */
    public static void subtract(Vec3 out, Vec3 a, Vec3 b) {
        out.set(a.x - b.x, a.y - b.y, a.z - b.z);
    }
}
