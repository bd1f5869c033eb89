package javax.microedition.khronos.egl;

import java.util.Arrays;

/**
 * Test-classpath stand-in for the platform's EGLContext, whose getEGL() builds a native EGL
 * (com.google.android.gles_jni.EGLImpl) that Robolectric cannot load. getEGL() gives an EGL10 whose
 * display, configs, contexts and surfaces are plain objects: every call succeeds, eglGetError is
 * EGL_SUCCESS, one config offers RGB565 with 16-bit depth, and each eglSwapBuffers counts a frame
 * (getSwapCount, read by the GPU stand-in valrarix.host.ShadowGLES20). loseContext() makes the next
 * swap fail with EGL_CONTEXT_LOST, as a device does when it drops the context; getLostCount tells the GPU
 * stand-in, whose next context then starts its names over.
 */
public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = new HostEgl();
	private static volatile int swaps, lost;
	private static volatile boolean lose;
	private static volatile int error = EGL10.EGL_SUCCESS;

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	/** Frames swapped by any surface since the class loaded. */
	public static int getSwapCount() {
		return swaps;
	}

	/** Contexts lost since the class loaded. */
	public static int getLostCount() {
		return lost;
	}

	public static void loseContext() {
		lose = true;
	}

	private static final class HostEgl implements EGL10 {
		private final EGLDisplay display = new EGLDisplay() {};
		private final EGLConfig config = new EGLConfig() {};

		public EGLDisplay eglGetDisplay(Object nativeDisplay) { return display; }

		public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
			if (majorMinor != null && majorMinor.length >= 2) { majorMinor[0] = 1; majorMinor[1] = 4; }
			return true;
		}

		public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
			if (configs != null && configSize > 0) configs[0] = config;
			numConfig[0] = 1;
			return true;
		}

		public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
			int[] keys = {EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE};
			int[] sizes = {5, 6, 5, 0, 16, 0};
			int i = Arrays.stream(keys).boxed().toList().indexOf(attribute);
			value[0] = i < 0 ? 0 : sizes[i];
			return true;
		}

		public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
			return new EGLContext() {};
		}

		public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
			return new EGLSurface() {};
		}

		public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
			return new EGLSurface() {};
		}

		public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return true; }

		public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
			if (lose) {
				lose = false;
				lost++;
				error = EGL11.EGL_CONTEXT_LOST;
				return false;
			}
			swaps++;
			return true;
		}

		public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }

		public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }

		public boolean eglTerminate(EGLDisplay display) { return true; }

		public int eglGetError() {
			int last = error;
			error = EGL_SUCCESS;
			return last;
		}
	}
}
