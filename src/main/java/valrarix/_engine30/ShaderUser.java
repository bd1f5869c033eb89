package valrarix._engine30;

/**
 * Something drawn with a shader program. CameraMatrices.renderWith calls activate once the camera
 * uniforms are uploaded to the program.
 */
public interface ShaderUser {
    void activate(ShaderProgram program);
}
