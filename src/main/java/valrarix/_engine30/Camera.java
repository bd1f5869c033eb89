package valrarix._engine30;

/**
 * Caches the projection, the view and their product, and rebuilds each lazily when its dirty flag
 * is set. The default look-at places the eye at the origin, looking along +Y with +Z up.
 */
public class Camera {
    /**
     * Flag indicating the camera has changed attributes
     */
    protected boolean changed;

    /**
     * Projection matrix - populated using the projection type
     */
    private final Matrix2 projection = new Matrix2();

    /**
     * View matrix built from the look-at values
     */
    private final Matrix2 view = new Matrix2();

    /**
     * Combined view/projection matrix
     */
    private final Matrix2 viewProjection = new Matrix2();

    /**
     * Indicates projection matrix needs to be (re)calculated
     */
    private boolean projectionDirty = true;

    /**
     * Indicates view matrix should be (re)calculated
     */
    private boolean viewDirty = true;

    /**
     * Defines how scene is projected onto screen: 0 uses the orthographic bounds, anything else the perspective values
     */
    private int projectionType = 0;

    /**
     * Field of view for perspective projection type
     */
    private float fieldOfView = 60f;

    /**
     * Near plane for perspective projection type
     */
    private float nearPlane = 1f;

    /**
     * Far plane for perspective projection type
     */
    private float farPlane = 1000f;

    /**
     * Aspect ratio to apply to view
     */
    private float aspect = 0.5625f;

    /**
     * Left bound for orthographic projection type
     */
    private float frustumLeft = -1f;

    /**
     * Right bound for orthographic projection type
     */
    private float frustumRight = 1f;

    /**
     * Bottom bound for orthographic projection type
     */
    private float frustumBottom = -1f;

    /**
     * Top bound for orthographic projection type
     */
    private float frustumTop = 1f;

    /**
     * Near plane for orthographic projection type
     */
    private float frustumNear = 0f;

    /**
     * Far plane for orthographic projection type
     */
    private float frustumFar = 1f;

    /**
     * Captures the eye location for look-at-based view matrix
     */
    private final Vec3 eye = new Vec3();

    /**
     * Captures the center location for look-at-based view matrix
     */
    private final Vec3 center = new Vec3(0f, 1f, 0f);

    /**
     * Captures the up orientation for look-at-based view matrix
     */
    private final Vec3 up = new Vec3(0f, 0f, 1f);

    /**
     * Spare vector, not read by the camera
     */
    private final Vec3 scratch = new Vec3();

    /**
     * Set whenever the projection type or look-at values change
     */
    private boolean matrixDirty = true;

    /**
     * Going through setProjectionType makes every matrix start dirty.
     */
    public Camera(int projectionType) {
        setProjectionType(projectionType);
    }

    private void updateProjection() {
        if (projectionType == 0) {
            projection.setOrtho(frustumLeft, frustumRight, frustumBottom, frustumTop, frustumNear, frustumFar);
        } else {
            projection.setPerspective(fieldOfView, aspect, nearPlane, farPlane);
        }
        // Rebuilding either matrix recomputes the product from both. The product is only current
        // once neither flag is set.
        Matrix2.multiply(viewProjection, projection, view);
        projectionDirty = false;
    }

    private void updateView() {
        view.setLookAt(eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z);
        Matrix2.multiply(viewProjection, projection, view);
        viewDirty = false;
    }

    public Matrix2 getView() {
        if (viewDirty) {
            updateView();
        }
        return view;
    }

    /**
     * Setters compare exact values, so repeating the same values keeps the cached matrices. Every
     * setter sets changed, and nothing in this class clears it.
     */
    public void setAspect(float aspect) {
        if (this.aspect != aspect) {
            projectionDirty = true;
            changed = true;
            this.aspect = aspect;
        }
    }

    public void setPerspective(float fieldOfView, float near, float far) {
        if (this.fieldOfView != fieldOfView || nearPlane != near || farPlane != far) {
            projectionDirty = true;
            changed = true;
            this.fieldOfView = fieldOfView;
            nearPlane = near;
            farPlane = far;
        }
    }

    public void setFrustum(float left, float right, float bottom, float top, float near, float far) {
        if (left != frustumLeft || right != frustumRight || bottom != frustumBottom || top != frustumTop || near != frustumNear || far != frustumFar) {
            projectionDirty = true;
            changed = true;
            frustumLeft = left;
            frustumRight = right;
            frustumBottom = bottom;
            frustumTop = top;
            frustumNear = near;
            frustumFar = far;
        }
    }

    public void setLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {
        if (eye.x != eyeX || eye.y != eyeY || eye.z != eyeZ || center.x != centerX || center.y != centerY || center.z != centerZ || up.x != upX || up.y != upY || up.z != upZ) {
            eye.x = eyeX;
            eye.y = eyeY;
            eye.z = eyeZ;
            center.x = centerX;
            center.y = centerY;
            center.z = centerZ;
            up.x = upX;
            up.y = upY;
            up.z = upZ;

            viewDirty = true;
            matrixDirty = true;
            changed = true;
        }
    }

    /**
     * Unlike the other setters, this always marks everything dirty, even when the type is
     * unchanged.
     */
    public void setProjectionType(int type) {
        projectionType = type;
        viewDirty = true;
        projectionDirty = true;
        matrixDirty = true;
        changed = true;
    }

    public Matrix2 getProjection() {
        if (projectionDirty) {
            updateProjection();
        }
        return projection;
    }

    /**
     * When both matrices are dirty, the product from the first update is overwritten by the
     * second, which uses both fresh matrices.
     */
    public Matrix2 getViewProjection() {
        if (viewDirty) {
            updateView();
        }
        if (projectionDirty) {
            updateProjection();
        }
        return viewProjection;
    }
}
