/*
 * Checks RenderTarget against the GL object records kept by ShadowGLES20. Ids made between two
 * probe textures must be live until release() and dead afterwards. Image sizes are read by colour
 * texture handle, and a half-float colour format yields an RGBA half-float texture with nearest
 * filtering.
 */
package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valrarix.host.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class RenderTargetTest {
	/**
	 * Makes a probe texture; the test treats ids falling between two probes as those made by the
	 * code run between them.
	 */
	private static int newId() {
		IntBuffer id = EngineUtils.allocateIntBuffer(1);
		GLES20.glGenTextures(1, id);
		return id.get(0);
	}

	@Test
	public void colourAndDepthTargetsAreMadeAndReleasedWithTheirSizes() {
		int first = newId();
		RenderTarget colour = new RenderTarget(64, 32, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);
		RenderTarget depth = new RenderTarget(128, 64, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA,
				GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, 0);
		// Five ids lie between the probes: two for the colour-only target and three for the one
		// with a depth renderbuffer.
		int last = newId();
		// a framebuffer and a texture, then a framebuffer, a texture and a depth renderbuffer
		assertEquals(5, last - first - 1);
		for (int id = first + 1; id < last; id++) {
			assertTrue(ShadowGLES20.isLive(id));
		}
		// Each colour texture carries its target's width and height.
		assertArrayEquals(new int[] {64, 32, 0}, ShadowGLES20.image(colour.getColorTextureHandle()));
		assertArrayEquals(new int[] {128, 64, 0}, ShadowGLES20.image(depth.getColorTextureHandle()));

		colour.release();
		depth.release();
		for (int id = first + 1; id < last; id++) {
			assertFalse(ShadowGLES20.isLive(id));
		}
	}

	@Test
	public void halfFloatColourBecomesNearestFilteredRgbaHalfFloatTexture() {
		// 36193 is passed as the colour format in place of a GL format constant.
		RenderTarget target = new RenderTarget(16, 16, GLES20.GL_TEXTURE_2D, 36193); // GL_HALF_FLOAT_OES
		assertArrayEquals(new int[] {GLES20.GL_RGBA, GLES20.GL_RGBA, 36193, GLES20.GL_NEAREST, GLES20.GL_NEAREST},
				ShadowGLES20.format(target.getColorTextureHandle()));
	}
}
