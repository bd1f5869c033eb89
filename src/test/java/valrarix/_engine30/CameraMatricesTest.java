/*
 * Drives CameraMatrices through an empty RenderCallbacks and a Camera, comparing the results with
 * android.opengl.Matrix and with what ShadowGLES20 recorded. It checks that a point in front
 * projects into clip space, that the model-view and its inverse follow a camera change, that the
 * uploaded matrix is projection × view × model, and that binding a null target restores the screen
 * viewport.
 */
package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valrarix.host.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class CameraMatricesTest {
	private final RenderCallbacks surface = new RenderCallbacks() {
		@Override
		public void onDrawFrame() {
		}
	};
	/**
	 * The matrices belong to this callbacks object, which also supplies the shader and mesh
	 * stores.
	 */
	private final CameraMatrices matrices = surface.renderer;
	private final Camera camera = new Camera(1);

	@Test
	public void perspectiveCameraAlongYProjectsPointInFrontIntoClipSpace() {
		matrices.setCamera(camera);
		// The point lies 20 units ahead along +Y, 2 to the right and 1 below; dividing by w gives
		// its clip-space position.
		Vec4 point = new Vec4();
		point.set(new Vec3(2f, 20f, -1f), 1f);
		Vec4 projected = new Vec4();
		matrices.applyTransform(point, projected);
		projected.divide(projected.w);
		// right of and below the view axis (+X right, +Z up), inside -1..1
		assertTrue(projected.x > 0f && projected.x < 1f);
		assertTrue(projected.y < 0f && projected.y > -1f);
		assertTrue(projected.z > -1f && projected.z < 1f);
	}

	@Test
	public void modelViewAndItsInverseFollowACameraChange() {
		matrices.setCamera(camera);
		// Read once before the camera moves, so a value computed for the old view must not be
		// returned afterwards.
		matrices.getModelViewInverse();
		// Eye at (5, 0, 0), looking at the origin with +Z up.
		camera.setLookAt(5f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f);
		Matrix2 inverse = new Matrix2();
		Matrix2.invert(inverse, camera.getView());
		assertArrayEquals(inverse.buffer.array(), matrices.getModelViewInverse().buffer.array(), 1e-5f);
		assertArrayEquals(camera.getView().buffer.array(), matrices.getModelView().buffer.array(), 1e-5f);
	}

	@Test
	public void uploadUniformsSendsModelViewProjectionToShaderInUse() {
		AppResources.init(RuntimeEnvironment.getApplication());
		ShaderProgram simple = matrices.shaders.createProgram("simple", "simple_vs", "simple_ps");
		matrices.setCamera(camera);
		matrices.translate(1f, 2f, 3f);
		matrices.setShader(simple);
		matrices.renderWith(matrices.meshes.get("plane_2x2"));

		float[] proj = new float[16], view = new float[16], model = new float[16], mvp = new float[16];
		// 60 degree field of view and an aspect of 1080 / 1920 = 0.5625, with near 1 and far 1000;
		// the view has the eye at the origin looking along +Y with +Z up.
		Matrix.perspectiveM(proj, 0, 60f, 0.5625f, 1f, 1000f);
		Matrix.setLookAtM(view, 0, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f);
		Matrix.setIdentityM(model, 0);
		Matrix.translateM(model, 0, 1f, 2f, 3f);
		Matrix.multiplyMM(mvp, 0, view, 0, model, 0);
		// Multiplies from a clone, because multiplyMM must not read and write the same array.
		Matrix.multiplyMM(mvp, 0, proj, 0, mvp.clone(), 0);

		List<ShadowGLES20.Draw> draws = ShadowGLES20.draws();
		ShadowGLES20.Draw draw = draws.get(draws.size() - 1);
		// The last draw used the simple program and carried the full product.
		assertEquals(simple.getProgramHandle(), draw.program);
		float[] sent = draw.uniforms.get("u_mtx_modelviewproj");
		for (int i = 0; i < 16; i++) {
			assertEquals(mvp[i], sent[i], 1e-5f);
		}
	}

	@Test
	public void bindTargetNullReturnsToTheSurface() {
		AppResources.init(RuntimeEnvironment.getApplication());
		// The surface size is set first so binding null has a size to restore.
		surface.onSizeChanged(1080, 1920);
		matrices.setShader(matrices.shaders.createProgram("simple", "simple_vs", "simple_ps"));
		matrices.setCamera(camera);
		Mesh plane = matrices.meshes.get("plane_2x2");
		// An offscreen target sets the viewport to its own 64 by 32.
		matrices.bindTarget(new RenderTarget(64, 32, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA), 0, false);
		assertArrayEquals(new int[] {0, 0, 64, 32}, ShadowGLES20.viewport());
		matrices.renderWith(plane);
		matrices.bindTarget(null, 0, false);
		assertArrayEquals(new int[] {0, 0, 1080, 1920}, ShadowGLES20.viewport());
		matrices.renderWith(plane);

		List<ShadowGLES20.Draw> draws = ShadowGLES20.draws();
		// The first draw went to the offscreen framebuffer and the second to the screen,
		// framebuffer 0.
		assertTrue(draws.get(draws.size() - 2).framebuffer != 0);
		assertEquals(0, draws.get(draws.size() - 1).framebuffer);
	}
}
