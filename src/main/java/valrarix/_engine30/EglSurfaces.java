/*
 * Holds per-surface EGL bookkeeping: the EGLSurface handle, the SurfaceHolder it belongs to and
 * its pixel size, all set by callers through plain setters.
 */
package valrarix._engine30;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Placeholder of classes related to EGL surface information.
 */
public class EglSurfaces {
    /**
     *  State information for a EGL surface (tied to the SurfaceHolder value)
     */
    public static final class EglSurfaceState {
        private EGLSurface surface;
        private SurfaceHolder holder;
        private int width, height;

        public EglSurfaceState() {
            // Starts with no surface and no holder, so getSurface returns EGL_NO_SURFACE until
            // setSurface is called.
            surface = EGL11.EGL_NO_SURFACE;
            holder = null;
        }

        public void setSurface(EGLSurface eglSurface) {
            surface = eglSurface;
        }

        public void setSize( int w, int h ) {
            width = w;
            height = h;
        }

        //Clears the surface and its size; the holder is kept
        public void reset() {
            surface = EGL11.EGL_NO_SURFACE;
            width = 0;
            height = 0;
        }

        public EGLSurface getSurface() {
            return surface;
        }

        public void setHolder(SurfaceHolder currentHolder) {
            holder = currentHolder;
        }

        public SurfaceHolder getHolder() {
            return holder;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Prints the object's identity hash, then the holder's hash in hex (0 when there is no
         * holder), then width and height. Two states for the same holder can thus be told apart in
         * logs.
         */
        public String toString() {
            int localHash = super.hashCode();
            int nativeHash = ( holder != null ? holder.hashCode() : 0 );
            return String.format("EGLSurfaceHolder(%x, %x, %d, %d)", localHash, nativeHash, width, height);
        }
    };

}
