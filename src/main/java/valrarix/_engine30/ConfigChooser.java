/*
 * Picks the EGL framebuffer configuration for a GLSurfaceView that renders with OpenGL ES 2.0.
 * chooseConfig turns the minimum channel, depth and stencil sizes held in the fields into an
 * attribute list. It calls eglChooseConfig once to learn how many configs match and again to fetch
 * them, then hands that array to chooseBestConfig, which returns the first config whose sizes all
 * reach the minimums. Each failure along the way ends in an IllegalArgumentException rather than a
 * null return.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

@SuppressLint("NewApi")
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * Minimum bits per color channel; 5-6-5 accepts an RGB565 surface or any deeper one.
     */
    private int redSize = 5;
    private int greenSize = 6;
    private int blueSize = 5;

    /**
     * Zero alpha and stencil minimums accept configs with or without those buffers, since every
     * size is at least 0.
     */
    private int alphaSize = 0;
    private int depthSize = 16;
    private int stencilSize = 0;

    /**
     * Single-slot output array reused by every readConfigAttrib call.
     */
    private final int[] attribValue = new int[1];

    private int readConfigAttrib(final EGL10 egl, final EGLDisplay display, final EGLConfig config, final int configAttribute) {
        // A failed query yields 0, so an unreadable depth size fails the 16-bit check and that
        // config is skipped.
        return (!egl.eglGetConfigAttrib(display, config, configAttribute, attribValue)) ? 0 : attribValue[0];
    }

    private EGLConfig chooseBestConfig(final EGL10 egl, final EGLDisplay display, final EGLConfig[] configs) {
        // Configs are checked in the order EGL returned them and the first match wins, so a 24-bit
        // depth, 8-bit RGBA config passes as readily as an exact 5-6-5 one.
        for (EGLConfig config : configs) {
            int d = readConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
            int s = readConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);

            // Depth and stencil are read first, so color sizes are only queried for configs that
            // can still pass.
            if ((d >= depthSize) && (s >= stencilSize)) {
                int r = readConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
                int g = readConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
                int b = readConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
                int a = readConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
                if ((r >= redSize) && (g >= greenSize) && (b >= blueSize) && (a >= alphaSize)) {
                    return config;
                }
            }
        }
        return null;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        final int[] configSpec = {
                EGL10.EGL_RED_SIZE, redSize,
                EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        final int[] numConfig = new int[1];
        // This first call passes a null array and size 0 only to get the match count into
        // numConfig[0].
        if (!egl.eglChooseConfig(display, configSpec, null, 0, numConfig)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        final int numConfigs = numConfig[0];
        if (numConfigs <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }
        final EGLConfig[] configs = new EGLConfig[numConfigs];
        if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, numConfig)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }
        final EGLConfig config = chooseBestConfig(egl, display, configs);
        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        } else {
            return config;
        }
    }
}
