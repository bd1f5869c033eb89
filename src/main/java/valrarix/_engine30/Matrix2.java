package valrarix._engine30;

import java.nio.FloatBuffer;

import android.opengl.Matrix;

/**
 * A 4x4 column-major float matrix. buffer wraps the same floats, so it always holds the current
 * values. translate, rotate and scale apply the new transform after the current one (M = T * M).
 */
public class Matrix2 {

    private final float[] m = new float[16];

    private final float[] temp = new float[32];

    public final FloatBuffer buffer = FloatBuffer.wrap(m);

    public Matrix2() {
        setIdentity();
    }

    public void setIdentity() {
        Matrix.setIdentityM(m, 0);
    }

    public boolean isIdentity() {
        for (int i = 0; i < 16; i++) {
            if (m[i] != (i % 5 == 0 ? 1f : 0f)) {
                return false;
            }
        }
        return true;
    }

    public void setOrtho(float left, float right, float bottom, float top, float near, float far) {
        Matrix.orthoM(m, 0, left, right, bottom, top, near, far);
    }

    public void setPerspective(float fovY, float aspect, float near, float far) {
        Matrix.perspectiveM(m, 0, fovY, aspect, near, far);
    }

    public void setLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {
        Matrix.setLookAtM(m, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    public void translate(float x, float y, float z) {
        Matrix.setIdentityM(temp, 0);
        Matrix.translateM(temp, 0, x, y, z);
        premultiply();
    }

    /**
     * Rotates about X, then Y, then Z, by the given degrees.
     */
    public void rotate(float x, float y, float z) {
        if (x != 0) {
            Matrix.setRotateM(temp, 0, x, 1f, 0f, 0f);
            premultiply();
        }
        if (y != 0) {
            Matrix.setRotateM(temp, 0, y, 0f, 1f, 0f);
            premultiply();
        }
        if (z != 0) {
            Matrix.setRotateM(temp, 0, z, 0f, 0f, 1f);
            premultiply();
        }
    }

    public void scale(float x, float y, float z) {
        Matrix.setIdentityM(temp, 0);
        Matrix.scaleM(temp, 0, x, y, z);
        premultiply();
    }

    /**
     * m = temp * m, with temp's first 16 floats holding the new transform.
     */
    private void premultiply() {
        Matrix.multiplyMM(temp, 16, temp, 0, m, 0);
        System.arraycopy(temp, 16, m, 0, 16);
    }

    /**
     * dst = this * src. src and dst may be the same vector.
     */
    public void transform(Vec4 src, Vec4 dst) {
        float[] v = { src.x, src.y, src.z, src.w };
        float[] r = new float[4];
        Matrix.multiplyMV(r, 0, m, 0, v, 0);
        dst.x = r[0];
        dst.y = r[1];
        dst.z = r[2];
        dst.w = r[3];
    }

    /**
     * out = a * b. out may be a or b.
     */
    public static void multiply(Matrix2 out, Matrix2 a, Matrix2 b) {
        float[] r = new float[16];
        Matrix.multiplyMM(r, 0, a.m, 0, b.m, 0);
        System.arraycopy(r, 0, out.m, 0, 16);
    }

    /**
     * out = the inverse of m. A singular m leaves out unchanged.
     */
    public static void invert(Matrix2 out, Matrix2 m) {
        float[] r = new float[16];
        if (Matrix.invertM(r, 0, m.m, 0)) {
            System.arraycopy(r, 0, out.m, 0, 16);
        }
    }
}
