package valrarix._engine30;

import android.opengl.GLES20;

/**
 * Holds the current Camera's matrices during rendering, binds render targets and uploads the
 * camera uniforms to the active shader.
 */
public final class CameraMatrices {

	/**
	 * A matrix stack used to represent the current model matrix.
	 */
	public final MatrixStack modelStack;

    /**
     * A matrix stack used to represent the current view matrix.
     */
	public final ViewMatrixStack viewStack;

	/**
	 * A matrix stack used to represent the current projection matrix.
	 */
	public final ProjectionMatrixStack projectionStack;

    public final ShaderManager shaders = new ShaderManager();
    public final ImageUtils textures = new ImageUtils();
    public final MeshManager meshes = new MeshManager();

    /**
     * Must be set through setCamera before uploadUniforms, applyTransform or the matrix getters
     * are used.
     */
    private Camera camera = null;


    private final Matrix2 modelMatrix = new Matrix2();

    /**
     * Each cached matrix below has its own flag. Every change to modelMatrix must set all five,
     * as translate, rotate, scale and resetIfNotIdentity do.
     */
    private boolean dirtyModelViewProjection = true;
    final Matrix2 modelInverseMatrix = new Matrix2();
    private boolean dirtyModelInverse = true;
    final Matrix2 modelViewMatrix = new Matrix2();
    private boolean dirtyModelView = true;
    final Matrix2 modelViewInverseMatrix = new Matrix2();
    private boolean dirtyModelViewInverse = true;
    final Matrix2 modelViewProjectionMatrix = new Matrix2();
    private boolean dirtyModelViewProjectionMatrix = true;

    final Matrix2 cachedMatrix = new Matrix2();

    private ShaderProgram shader = null;

    private final RenderCallbacks viewportSource;


    public CameraMatrices(RenderCallbacks viewportSource)
    {
        modelStack = new MatrixStack();
        viewStack = new ViewMatrixStack();
        projectionStack = new ProjectionMatrixStack();

        this.viewportSource = viewportSource;
    }


    /**
     * Empties all three stacks and reapplies the default GL state. A GL context must be current.
     */
    public void reset()
    {
        modelStack.unloadAll();
        viewStack.unloadAll();
        projectionStack.unloadAll();
        Gl.resetState();
    }


    /**
     * Translates the model matrix
     */
    public void translate(float x, float y, float z){
        modelMatrix.translate(x, y, z);
        dirtyModelViewProjection = true;
        dirtyModelInverse = true;
        dirtyModelView = true;
        dirtyModelViewInverse = true;
        dirtyModelViewProjectionMatrix = true;
    }

    /**
     * Rotates the model matrix
     * @param x Angle around X axis
     * @param y Angle around Y axis
     * @param z Angle around Z axis
     */
    public void rotate(float x, float y, float z){
        modelMatrix.rotate(x, y, z);
        dirtyModelViewProjection = true;
        dirtyModelInverse = true;
        dirtyModelView = true;
        dirtyModelViewInverse = true;
        dirtyModelViewProjectionMatrix = true;
    }

    /**
     * Scales the model matrix
     */
    public void scale(float x, float y, float z){
        modelMatrix.scale(x, y, z);
        dirtyModelViewProjection = true;
        dirtyModelInverse = true;
        dirtyModelView = true;
        dirtyModelViewInverse = true;
        dirtyModelViewProjectionMatrix = true;
    }


    /**
     * Resets the model matrix to the Identity Matrix only if it isn't already.
     */
    public void resetIfNotIdentity(){
        // Skips the reset when the matrix is already identity, so the cached matrices stay valid.
        if(!modelMatrix.isIdentity()){
            modelMatrix.setIdentity();
            dirtyModelViewProjection = true;
            dirtyModelInverse = true;
            dirtyModelView = true;
            dirtyModelViewInverse = true;
            dirtyModelViewProjectionMatrix = true;
        }
    }


    /**
     * Sets an active shader program without rendering. A previously set shader is unbound first.
     * @param shader
     */
    public void setShader(ShaderProgram shader)
    {
        // Setting the same shader again does nothing, so unbindAll runs only on a real switch. A
        // null shader binds program 0.
        if (shader != this.shader) {
            if (this.shader != null) {
                this.shader.unbindAll();
            }
            this.shader = shader;
            Gl.instance.useProgram(this.shader == null ? 0 :this.shader.getProgramHandle());
        }
    }


    /**
     * Apply a custom transform matrix.
     * IMPORTANT: Make sure to call setCamera() before you call this method!
     * @param sourcePoint
     * @param destPoint
     */
    public void applyTransform(Vec4 sourcePoint, Vec4 destPoint)
    {
        //This is necessary in order to ensure the modelviewmatrix is currently up to date.
        getModelViewProjection();
        modelViewProjectionMatrix.transform(sourcePoint, destPoint);
    }


    /**
     * Use this method to assign a Camera to this CameraMatrices. The camera is marked as changed
     * so its matrices are picked up again.
     * @param camera The camera this instance will use.
     */
    public void setCamera(Camera camera)
    {
        this.camera = camera;
        // Forces the products built from the camera to be recomputed with the new one on next use.
        this.camera.changed = true;
    }



    /**
     * Bind a render target, or the whole surface when target is null, update the viewport and
     * clear the buffers given by flags.
     * @param target
     * @param flags
     * @param hackClearAnyway Also clears the color buffer on Adreno GPUs.
     */
    public void bindTarget(RenderTarget target, int flags, boolean hackClearAnyway) {
        if (target == null) {
            Gl.instance.bindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if(viewportSource != null) {
                Gl.instance.viewport(viewportSource.getViewportX(), viewportSource.getViewportY(),
                        viewportSource.getWidth(), viewportSource.getHeight());
            }
        } else {
            target.bind();
            Gl.instance.viewport(0, 0, target.getWidth(), target.getHeight());
        }

        // The renderer string is read once, on the first bind, which needs a current GL context.
        // Later binds reuse the result.
        if (rendererName == null){
            rendererName = Gl.instance.getString(GLES20.GL_RENDERER);
            isAdreno = rendererName.contains("Adreno");
        }
        if (isAdreno && hackClearAnyway){
            flags = flags | GLES20.GL_COLOR_BUFFER_BIT;
        }
        if (flags != 0) {
            // glClear leaves the depth buffer untouched while depth writes are masked off, so the
            // mask is reopened first.
            if ((flags & GLES20.GL_DEPTH_BUFFER_BIT) != 0) {
                Gl.instance.depthMask(true); //Ensure depth buffer writing is on.
            }
            Gl.instance.clear(flags);
        }
    }
    private boolean isAdreno;
    String rendererName;

    /**
     * Uploads the standard camera uniforms, then calls shaderUser.activate(shaderProgram).
     * @param shaderUser The object to render with the current shader.
     */
    public void renderWith(ShaderUser shaderUser)
    {
        this.uploadUniforms();
        shaderUser.activate(this.shader);
    }



    /**
     * Upload common uniforms. This method is called automatically by renderWith.
     * Note, make sure to call setShader() first.
     */
    public void uploadUniforms(){
        // A non-null shader from setShader is also required; every uniform goes to that program.
        if(camera == null){
            Log2.error("ERROR: No Camera defined!");
        }else{
            // Uniforms are addressed by the shader program's numeric slot ids.
            if(shader.hasUniform(25)) shader.setUniform(25, getModelView());
            if(shader.hasUniform(28)) shader.setUniform(28, getModelInverse());
            if(shader.hasUniform(29)) shader.setUniform(29, getModelViewInverse());

            // Slots 23, 24, 26 and 27 are set without a hasUniform check. Slots 25, 28 and 29 are
            // computed and sent only when the program declares them.
            shader.setUniform(23, modelMatrix);
            shader.setUniform(24, camera.getView());
            shader.setUniform(26, camera.getProjection());
            shader.setUniform(27, getModelViewProjection());
        }
    }



    public Matrix2 getModelViewProjection(){
        // Recomputed when the camera reports a change or modelMatrix has moved. This getter is
        // what clears camera.changed.
        if(camera.changed || dirtyModelViewProjection){
            Matrix2.multiply(modelViewProjectionMatrix, camera.getViewProjection(), modelMatrix);
            camera.changed = false;
            dirtyModelViewProjection = false;
            // The flag is cleared here, so the products built from the camera are marked as well.
            dirtyModelView = dirtyModelViewInverse = true;
        }
        return modelViewProjectionMatrix;
    }


    /**
     * Returns the model matrix's inverse.
     * @return
     */
    public Matrix2 getModelInverse() {
        if(dirtyModelInverse){
            // The inverse is rebuilt only when modelMatrix has moved.
            Matrix2.invert(modelInverseMatrix, modelMatrix);
            dirtyModelInverse = false;
        }
        return modelInverseMatrix;
    }


    public Matrix2 getModelView(){
        if(dirtyModelView || camera.changed){
            // Cached until modelMatrix is marked dirty or the camera reports a change.
            Matrix2.multiply(modelViewMatrix, camera.getView(), modelMatrix);
            dirtyModelView = false;
        }
        return modelViewMatrix;
    }
    public Matrix2 getModelViewInverse() {
        if(dirtyModelViewInverse || camera.changed){
            // Goes through getModelView, so the inverse is built from an up-to-date product.
            Matrix2.invert(modelViewInverseMatrix, getModelView());
            dirtyModelViewInverse = false;
        }
        return modelViewInverseMatrix;
    }

}
