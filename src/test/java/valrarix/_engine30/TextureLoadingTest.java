package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.opengl.GLES20;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import valrarix.host.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class TextureLoadingTest {
	/** A one-level ETC1 .ktx of width x height (little-endian, no key/value data). */
	static byte[] ktx(int width, int height) {
		int size = ((width + 3) / 4) * ((height + 3) / 4) * 8;
		ByteBuffer b = ByteBuffer.allocate(68 + size).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[] { (byte) 0xAB, 0x4B, 0x54, 0x58, 0x20, 0x31, 0x31, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A });
		b.putInt(0x04030201).putInt(0).putInt(1).putInt(0).putInt(0x8D64).putInt(GLES20.GL_RGB);
		b.putInt(width).putInt(height).putInt(0).putInt(0).putInt(1).putInt(1).putInt(0).putInt(size);
		return b.array();
	}

	/** Points the engine at this test's application and stores a 16x8 etc_tex.ktx among its files. */
	private static void storeKtx() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		AppResources.init(context);
		FileOutputStream out = context.openFileOutput("etc_tex.ktx", Context.MODE_PRIVATE);
		out.write(ktx(16, 8));
		out.close();
	}

	private static ImageUtils.TextureResult load(ImageUtils textures, String name) {
		int id = textures.loadTexture(name);
		ImageUtils.TextureResult result = textures.getResult(name);
		assertEquals(id, result.id);
		return result;
	}

	private static void assertSize(ImageUtils.TextureResult result, int width, int height, boolean fallback) {
		assertEquals(width, result.width);
		assertEquals(height, result.height);
		assertEquals(width, result.sourceWidth);
		assertEquals(height, result.sourceHeight);
		assertEquals(fallback, result.fallback);
	}

	@Test
	public void loadsDrawableTgaKtxAndPlaceholderThenUnloads() throws Exception {
		storeKtx();
		// as on a device, a file that does not exist decodes to no bitmap
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ImageUtils textures = new ImageUtils();

		ImageUtils.TextureResult png = load(textures, "logo_school1");
		assertSize(png, 8, 8, false);
		ImageUtils.TextureResult tga = load(textures, "ray_noise");
		assertSize(tga, 32, 32, false);
		assertEquals(GLES20.GL_LUMINANCE, ShadowGLES20.format(tga.id)[0]);
		ImageUtils.TextureResult etc = load(textures, "etc_tex");
		assertSize(etc, 16, 8, false);
		// one level of a 16x8 chain: a mipmap filter would leave it incomplete
		assertEquals(GLES20.GL_LINEAR, ShadowGLES20.format(etc.id)[3]);
		ImageUtils.TextureResult missing = load(textures, "no_such_texture");
		assertSize(missing, 8, 8, true);
		assertEquals(missing.id, textures.loadTexture("no_such_texture"));

		textures.bindTexture("logo_school1");
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 3, GLES20.GL_UNSIGNED_SHORT, 0);
		List<ShadowGLES20.Draw> drawn = ShadowGLES20.currentFrame();
		assertTrue(drawn.get(drawn.size() - 1).binds(png.id));

		assertTrue(textures.unloadTexture("no_such_texture"));
		assertFalse(textures.isLoaded("no_such_texture"));
		assertFalse(ShadowGLES20.isLive(missing.id));
		assertTrue(ShadowGLES20.isLive(png.id));

		// unloaded under an equal name of another identity, the last looked-up texture is not handed out
		textures.unloadTexture(new String("logo_school1"));
		assertFalse(ShadowGLES20.isLive(png.id));
		assertTrue(ShadowGLES20.isLive(textures.getResult("logo_school1").id));
	}

	/** An application whose private files read back a few bytes a call, as a stream may. */
	public static class ShortReads extends Application {
		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			return new FileInputStream(getFileStreamPath(name)) {
				@Override
				public int read(byte[] b) throws IOException {
					return read(b, 0, b.length);
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 16));
				}
			};
		}
	}

	@Test
	@Config(application = ShortReads.class)
	public void aKtxFileReadInPiecesLoadsWhole() throws Exception {
		storeKtx();
		assertSize(load(new ImageUtils(), "etc_tex"), 16, 8, false);
	}
}
