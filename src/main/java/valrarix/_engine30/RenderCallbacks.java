package valrarix._engine30;

/**
 * What the render thread and the wallpaper service call on a renderer. The surface size and the
 * preview flag are kept here; the hooks do nothing until a subclass overrides them.
 */
public abstract class RenderCallbacks {

    protected final CameraMatrices renderer = new CameraMatrices(this);

    private int width, height;
    private boolean preview;

    public ConfigChooser getConfigChooser() {
        return new ConfigChooser();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getViewportX() {
        return 0;
    }

    public int getViewportY() {
        return 0;
    }

    /** Width over height. */
    public float getAspectRatio() {
        return (float) width / height;
    }

    public boolean isLandscape() {
        return width > height;
    }

    public boolean isPortrait() {
        return !isLandscape();
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    /** Frames per second the render thread aims for. */
    public float getFrameRate() {
        return 30.0f;
    }

    public abstract void onDrawFrame();

    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        onSurfaceChanged();
    }

    /**
     * A new GL context is current: the capabilities are queried again and the managers drop the
     * objects they held, since those named the lost context.
     */
    public void onContextChanged() {
        Gl.instance.initialize();
        renderer.shaders.unloadAll();
        renderer.textures.unloadAll();
        renderer.meshes.unloadAll();
        onSurfaceCreated();
    }

    public void onSurfaceCreated() {
    }

    protected void onSurfaceChanged() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onStart() {
    }

    public void onTouch(float x, float y, int action) {
    }

    public void onTouch(float x, float y, int action, int pointerId) {
    }

    public void onOffsetsChanged(float xOffset, float yOffset) {
    }

    public void scrollBy(float dx, float dy) {
    }

    public void onScrollDelta(float dx, float dy) {
    }

    public void onScrollPosition(float x, float y) {
    }

    public void setRotation(int rotation) {
    }

    public void setOrientation(float azimuth, float pitch, float roll) {
    }

    public void onSensorValues(Vec3 smoothedAccel, Vec3 accelDelta) {
    }

    public void onAccelChanged() {
    }
}
