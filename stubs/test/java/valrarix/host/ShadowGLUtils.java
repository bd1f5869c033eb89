package valrarix.host;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the GPU upload of android.opengl.GLUtils.texImage2D (test host only; listed in
 * robolectric.properties): the bitmap's size and centre colour are recorded for the texture bound in
 * ShadowGLES20, so a test can tell which image a draw sampled.
 */
@Implements(GLUtils.class)
public class ShadowGLUtils {
	@Implementation
	protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		ShadowGLES20.upload(level, w, h, bitmap.getPixel(w / 2, h / 2));
	}

	@Implementation
	protected static int getInternalFormat(Bitmap bitmap) {
		return bitmap.hasAlpha() ? GLES20.GL_RGBA : GLES20.GL_RGB;
	}
}
