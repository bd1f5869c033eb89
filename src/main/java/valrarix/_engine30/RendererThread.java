/*
 * Runs all EGL and GL work for a renderer on one dedicated thread. run first sets up the display
 * and creates a shared context from a pbuffer-capable ES 2 config. It then takes the window config
 * from the renderer's chooser and loops. Each pass waits while paused, then under renderLock
 * ensures a context and a surface, binds them, and draws frame-rate-paced frames with swaps. Other
 * threads hand surfaces over only through pendingSurface and the callbacks onSurfaceCurrent,
 * onSurfaceDestroyed, onPause, onResume and finish. On finish, onDestroy runs with a context
 * current, and then everything is released.
 */
package valrarix._engine30;

import android.opengl.EGL14;

import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Handles all rendering on a separate thread.
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
public final class RendererThread extends Thread
{
    // When true, run binds the shared context on a 2x2 pbuffer once and calls Gl.resetState before
    // the loop starts.
    public static boolean offscreenInit = false;

    private static final EGL10 egl = (EGL10) EGLContext.getEGL();

    private static final EGLDisplay eglDisplay = egl.eglGetDisplay(EGL11.EGL_DEFAULT_DISPLAY);

    // Requests an ES 2 client version; used for both the shared context and every render context.
    private static final int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};

    // Starts true, so the loop blocks until the first onResume.
    private boolean            paused     = true;
    private boolean            finished   = false;
    private final Object       pauseLock  = new Object();
    private final Object       renderLock = new Object();
    private       EGLConfig    eglConfig;
    private       EGLContext   renderContext = EGL11.EGL_NO_CONTEXT;
    private       EGLContext   boundContext  = EGL11.EGL_NO_CONTEXT;
    private       EGLContext   lastContext   = EGL11.EGL_NO_CONTEXT;
    // Created first in run; every render context is created sharing with it, and teardown binds it
    // if no window surface is bound.
    private       EGLContext   sharedContext = EGL11.EGL_NO_CONTEXT;
    final private RenderCallbacks renderer;

    // Written by surface callbacks on other threads and read by the loop; a value that differs
    // from currentSurface means a switch is pending.
    private final AtomicReference<EglSurfaces.EglSurfaceState> pendingSurface = new AtomicReference<>();
    private       EglSurfaces.EglSurfaceState                  currentSurface;
    private       EGLSurface                         boundSurface = EGL11.EGL_NO_SURFACE;

    public RendererThread(RenderCallbacks renderer)
    {
        super(RendererThread.class.getName());
        this.renderer = renderer;
    }

    // Creates a render context only when none exists and the thread is not finishing; on failure
    // renderContext stays EGL_NO_CONTEXT, so the next pass tries again.
    private void ensureContext()
    {
        if (EGL11.EGL_NO_CONTEXT == renderContext && !finished)
        {
            EGLContext context = egl.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttribs);
            int error = checkEglError();
            if (EGL11.EGL_NO_CONTEXT != context && null != context && EGL14.EGL_SUCCESS == error)
            {
                EngineUtils.log("RendererThread.updateContext() - created context");
                renderContext = context;
            }
        }
    }

    // Adopts the pending surface only if it has a holder and a positive width and height. An
    // already created EGL surface is reused when its holder differs from the current one;
    // otherwise a window surface is made with eglConfig, and a failure leaves currentSurface as it
    // was.
    private void ensureSurface()
    {
        EglSurfaces.EglSurfaceState nextSurface = pendingSurface.get();

        if (null != nextSurface &&
                null != nextSurface.getHolder() &&
                nextSurface.getWidth() > 0 &&
                nextSurface.getHeight() > 0)
        {

            EGLSurface surface = nextSurface.getSurface();
            if (EGL11.EGL_NO_SURFACE != surface)
            {
                // surface exists, use it if the holder changed
                if (null == currentSurface || nextSurface.getHolder() != currentSurface.getHolder())
                {
                    EngineUtils.log("RendererThread.updateSurface() - using existing " + nextSurface.toString());
                    currentSurface = nextSurface;
                    pendingSurface.set(nextSurface);
                }
            }
            else if (!finished)
            {
                // no surface exists, create it
                surface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, nextSurface.getHolder(), null);
                int error = checkEglError();
                if (EGL11.EGL_NO_SURFACE != surface && null != surface && EGL14.EGL_SUCCESS == error)
                {
                    EngineUtils.log("RendererThread.updateSurface() - created surface");
                    nextSurface.setSurface(surface);
                    currentSurface = nextSurface;
                    pendingSurface.set(currentSurface);
                }
            }
        }
    }

    // Binds context and surface only as a pair: if either is missing, both become the NO_ values
    // so the current binding is released. eglMakeCurrent is called only when the pair differs from
    // what is bound.
    private void updateBinding()
    {
        EGLSurface surface =
                currentSurface != null
                        ? currentSurface.getSurface()
                        : EGL11.EGL_NO_SURFACE;

        boolean isComplete = (EGL11.EGL_NO_CONTEXT != renderContext && EGL11.EGL_NO_SURFACE != surface);
        EGLContext context = isComplete ? renderContext : EGL11.EGL_NO_CONTEXT;
        surface = isComplete ? surface : EGL11.EGL_NO_SURFACE;

        boolean updateContext = context != boundContext;
        boolean updateSurface = surface != boundSurface;

        if (updateContext || updateSurface)
        {
            boolean success = egl.eglMakeCurrent(eglDisplay, surface, surface, context);
            checkEglError();
            if (success)
            {
                if (EGL11.EGL_NO_SURFACE == surface)
                {
                    EngineUtils.log("RendererThread.updateBinding() - bound EGL_NO_SURFACE");
                }
                else
                {
                    EngineUtils.log("RendererThread.updateBinding() - bound a context and surface");
                }

                if (EGL11.EGL_NO_CONTEXT != context)
                {
                    boundContext = context;
                    boundSurface = surface;
                    // The renderer is told of a context change only when the context differs from
                    // the last one it saw, such as after a context loss, not when only the surface
                    // changes.
                    if (boundContext != lastContext)
                    {
                        Gl.clearCaches();
                        Gl.instance.invalidateState();
                        // Called before onContextChanged, so the renderer knows the surface size
                        // when it sets up for the new context.
                        renderer.onSizeChanged(currentSurface.getWidth(), currentSurface.getHeight());
                        EngineUtils.log("RendererThread - onContextChanged() called");
                        renderer.onContextChanged();
                        EngineUtils.log("RendererThread - onContextChanged() finished");
                        lastContext = boundContext;
                    }
                }
                else
                {
                    // On release, lastContext is left alone, so rebinding the same context later
                    // does not call onContextChanged again.
                    Gl.clearCaches();
                    Gl.instance.invalidateState();
                    boundContext = context;
                    boundSurface = surface;
                }
            }
        }
    }

    /**
     * Logs the current EGL error, if any, together with the calling stack.
     *
     * @return the EGL error code
     */
    private static int checkEglError()
    {
        // Each error is logged with the caller's stack so the failing EGL call can be found.
        int error = egl.eglGetError();
        if (EGL14.EGL_SUCCESS != error)
        {
            Log2.error(String.format("EGL error 0x%x at:", error));
            StackTraceElement[] trace = EngineUtils.getStackTrace();
            for (int i = 1; i < trace.length; i++)
            {
                StackTraceElement element = trace[i];
                Log2.error(String.format("    %s.%s()   (%s: %d)", element.getClassName(), element.getMethodName(), element.getFileName(), element.getLineNumber()));
            }
        }
        return error;
    }

    /**
     * Pauses rendering so surface can be destroyed
     */
    public void onPause()
    {
        EngineUtils.log("RendererThread.onPause()");
        synchronized (pauseLock)
        {
            paused = true;
        }
    }

    // Called from another thread. A pending surface is withdrawn first. A current surface is
    // destroyed under renderLock, so the loop is never mid-frame on it, and rendering is paused
    // around this and resumed only if it was running.
    public void onSurfaceDestroyed(final EglSurfaces.EglSurfaceState surfaceState)
    {
        EngineUtils.log(String.format("RendererThread.onSurfaceDestroyed( %s, %s )", surfaceState.toString(), surfaceState == currentSurface ? "current" : "not current"));
        pendingSurface.compareAndSet(surfaceState, null);
        // Read under renderLock, so a surface the loop is adopting at this moment counts as
        // current.
        boolean isCurrent;
        synchronized (renderLock)
        {
            isCurrent = currentSurface == surfaceState;
        }
        if (isCurrent)
        {
            // Read before onPause, which always sets paused, so the earlier state can be restored.
            boolean isRunning = !paused;
            onPause();
            synchronized (renderLock)
            {
                currentSurface = null;
                EGLSurface oldSurface = surfaceState.getSurface();
                egl.eglDestroySurface(eglDisplay, oldSurface);
                checkEglError();
            }
            if (isRunning) onResume();
        }
        else
        {
            // A surface that is not current is destroyed at once, without stopping rendering. If it
            // was the pending one, the slot goes back to the current surface, so frames are not
            // aborted for a surface that never came.
            pendingSurface.compareAndSet(null, currentSurface);
            EGLSurface oldSurface = surfaceState.getSurface();
            egl.eglDestroySurface(eglDisplay, oldSurface);
            checkEglError();
        }
        // Runs in both branches, once the EGL surface has been destroyed.
        surfaceState.reset();
    }

    /**
     * Resumes rendering.
     */
    public void onResume()
    {
        EngineUtils.log("RendererThread.onResume()");
        synchronized (pauseLock)
        {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    // Only publishes the surface; the loop adopts it on its next pass, and a frame already being
    // drawn is dropped before its swap.
    public void onSurfaceCurrent(final EglSurfaces.EglSurfaceState nextSurface)
    {
        EngineUtils.log(String.format("BaseRenderer.onSurfaceCurrent( %s )", nextSurface.toString()));
        pendingSurface.set(nextSurface);
    }

    /**
     * Stops the render loop and waits for the thread to end.
     */
    public void finish()
    {
        EngineUtils.log("RendererThread.finish() - begin");
        // Set before waking the loop so it leaves the pause wait and exits. join blocks the caller
        // until run's teardown ends, but an interrupt ends the wait early.
        finished = true;
        onResume();
        try { join(); } catch (InterruptedException ignored) {}
        EngineUtils.log("RendererThread.finish() - end");
    }

    /**
     * The main run loop for the rendering thread.
     */
    @Override
    public void run()
    {

        // The display and EGL handle are created in static initializers; run refuses to start
        // without them.
        if (null == egl) {throw new RuntimeException("Invalid EGL handle");}
        if (null == eglDisplay || EGL10.EGL_NO_DISPLAY == eglDisplay) {throw new RuntimeException("Invalid EGL display");}

        int[] version = new int[2];
        egl.eglInitialize(eglDisplay, version);
        checkEglError();

        int[] pbufferAttribs = {
                EGL14.EGL_WIDTH, 2,
                EGL14.EGL_HEIGHT, 2,
                EGL14.EGL_NONE
        };

        int[] configSpec = {
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };

        int[] numConfigs = new int[1];
        // The first call passes no array and only counts matching configs; the second fills an
        // array of that size.
        egl.eglChooseConfig(eglDisplay, configSpec, null, 0, numConfigs);
        checkEglError();

        int numEglConfigs = numConfigs[0];
        EGLConfig[] configs = new EGLConfig[numEglConfigs];
        EGLConfig   config;
        egl.eglChooseConfig(eglDisplay, configSpec, configs, numEglConfigs, numConfigs);
        checkEglError();

        // The first match is used for the shared context and for the teardown pbuffer.
        config = configs[0];
        sharedContext = egl.eglCreateContext(eglDisplay, config, EGL11.EGL_NO_CONTEXT, contextAttribs);
        checkEglError();

        // The temporary pbuffer exists only for this reset; it is unbound and destroyed right
        // after.
        if (offscreenInit){
            EGLSurface offscreenSurface = egl.eglCreatePbufferSurface(eglDisplay, config, pbufferAttribs);
            checkEglError();
            boolean bound = egl.eglMakeCurrent(eglDisplay, offscreenSurface, offscreenSurface, sharedContext);
            checkEglError();
            if(bound){
                Gl.resetState();
            }
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(eglDisplay, offscreenSurface);
        }

        // Render contexts and window surfaces use this config, not the pbuffer config above.
        eglConfig = renderer.getConfigChooser().chooseConfig(egl, eglDisplay);

        checkEglError();

        long lastFrameTime = 0;
        long framePeriod = 0;

        while (!finished)
        {
            // Frames to draw this pass; a resume adds one, so a frame is drawn right away no
            // matter how long ago the last one was.
            int renderTimes = 0;
            synchronized (pauseLock)
            {
                while (paused)
                {
                    // Called each time the loop begins or resumes waiting.
                    renderer.onPause();
                    try
                    {
                        EngineUtils.log("RendererThread - Pausing");
                        pauseLock.wait();
                    }

                    catch (InterruptedException ignored)
                    {
                    }
                    if (!paused)
                    {
                        EngineUtils.log("RendererThread - Resuming");
                        renderer.onResume();
                        renderTimes++;
                    }
                }
            }

            synchronized (renderLock)
            {
                ensureContext();
                ensureSurface();
                updateBinding();



                // continue leaves renderLock and returns to the pause check, so nothing is drawn
                // until a context and surface are bound.
                if (EGL11.EGL_NO_SURFACE == boundSurface || finished || null == currentSurface)
                {
                    // Don't render when app is exiting.
                    continue;
                }

                // At a frame rate of 60 this is about 16,666,667 ns.
                framePeriod = (long) (1.0f / renderer.getFrameRate() * 1e9); //nanos between frames.

                // A frame is due once a full period has passed since the last frame started.
                if (System.nanoTime() - lastFrameTime >= framePeriod)
                {
                    renderTimes++;
                }

                while (renderTimes > 0)
                {
                    // Taken at the start of the frame, so the period runs from one frame start to
                    // the next.
                    lastFrameTime = System.nanoTime();
                    int w = currentSurface.getWidth();
                    int h = currentSurface.getHeight();
                    // The renderer is resized before each frame if the surface size no longer
                    // matches its own.
                    if (renderer.getWidth() != w || renderer.getHeight() != h)
                    {
                        renderer.onSizeChanged(w, h);
                    }

                    renderer.onDrawFrame();

                    Gl.endFrame();

                    //If a surface change is pending, break out and check in the main loop.
                    EglSurfaces.EglSurfaceState pSurf = pendingSurface.get();
                    // Stops before the swap, so a frame meant for the old surface is never shown.
                    if (pSurf != currentSurface)
                    {
                        EngineUtils.log("RendererThread frame aborted! (surface changed)");
                        break;
                    }

                    boolean rendered = egl.eglSwapBuffers(eglDisplay, boundSurface);
                    int error = checkEglError();
                    // Dropping both references makes ensureContext create a new context and
                    // updateBinding bind it, which then reports a context change.
                    if (!rendered && EGL11.EGL_CONTEXT_LOST == error)
                    {
                        Log2.error("RendererThread - EGL_CONTEXT_LOST");
                        renderContext = EGL11.EGL_NO_CONTEXT;
                        boundContext = EGL11.EGL_NO_CONTEXT;
                    }
                    if (--renderTimes == 0)
                    {
                        double elapsed = System.nanoTime() - lastFrameTime;
                        elapsed = elapsed * 1e-6;
                        // With a 16.67 ms period and a 5 ms frame, (int)(16.67 - 5 - 0.5) gives 11
                        // ms of sleep; the sleep still holds renderLock.
                        int diff = (int) (framePeriod * 1e-6 - elapsed - 0.5);
                        if (diff > 0)
                        {

                            try
                            {
                                sleep(diff);
                            }
                            catch (InterruptedException ignored)
                            {
                            }
                        }
                    }
                }
            }
        }

        // onDestroy runs only if a render context exists.
        if (EGL11.EGL_NO_CONTEXT != renderContext)
        {
            // onDestroy needs a current context. With no window surface bound, a 2x2 pbuffer is
            // bound with the shared context instead.
            if (EGL11.EGL_NO_SURFACE == boundSurface)
            {
                boundSurface = egl.eglCreatePbufferSurface(eglDisplay, config, pbufferAttribs);
                checkEglError();
                egl.eglMakeCurrent(eglDisplay, boundSurface, boundSurface, sharedContext);
                checkEglError();
            }

            // Called with a context current, so the renderer can release its GL resources.
            renderer.onDestroy();
            egl.eglMakeCurrent(eglDisplay, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_CONTEXT);
            checkEglError();
            egl.eglDestroySurface(eglDisplay, boundSurface);
            checkEglError();
        }

        // Releases the binding again before destroying both contexts and terminating the display.
        egl.eglMakeCurrent(eglDisplay, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_CONTEXT);
        checkEglError();
        egl.eglDestroyContext(eglDisplay, renderContext);
        checkEglError();
        egl.eglDestroyContext(eglDisplay, sharedContext);
        checkEglError();
        egl.eglTerminate(eglDisplay);
        checkEglError();
    }
}
