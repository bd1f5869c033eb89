/*
 * Uploads an ETC1 texture to the given GL target by overriding load, so the base class's
 * read-into-a-buffer-then-decode path is not used. It tries a raw resource, then an asset, then an
 * app-private file, and uses the first that opens. It returns the texture's size, or null when
 * nothing opens, GL reports an error or parsing throws.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.ETC1Util;
import android.opengl.GLES20;

import java.io.InputStream;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class Etc1TextureLoader  extends TextureLoader {

	protected Etc1TextureLoader() {
		super(null);
	}

	@Override
	protected ImageUtils.TextureResult decode(ByteBuffer sourceBuffer, int target, boolean loadAllMipLevels) {
		// Never called by this class, because load reads the stream itself and never calls decode.
		return null;
	}
	
	@Override
	public ImageUtils.TextureResult load(String fileName, int target, boolean loadAllMipLevels) {
		
		ImageUtils.TextureResult info = null;
		
		InputStream stream = null;
			
		try
		{
			stream = AppResources.openRawByName(fileName + "_" + suffix);
		}
		catch (Exception e)
		{
			final String filename = fileName + "." + suffix;
			// Trying to load file directly from APK as an asset
		    try
		    {
		    	stream = AppResources.openAsset(filename);
		    }
		    catch (Exception ex)
		    {
		    	// Trying to open the file from an application owned file system.
		    	Context context = AppResources.getContext();
		    	stream = null;
		    	try
		    	{
					stream = context.openFileInput(filename);	
				}
		    	catch (Exception e2) 
				{
				} 
		    }
		}
			
		if(stream != null) {
			try {
				ETC1Util.ETC1Texture etc1Texture = ETC1Util.createTexture(stream);
				// ETC1Util uploads the compressed data when the context supports ETC1 and
				// otherwise decodes it to the RGB, unsigned-byte fallback given here; mip level
				// and border are both zero.
				ETC1Util.loadTexture(target, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, etc1Texture);
				
				int error = Gl.instance.getError();
				if(error != GLES20.GL_NO_ERROR) {
					Log2.logf("Error loading etc1 texture 0x%x", error);
					info = null;
				} else
					info = new ImageUtils.TextureResult(0, target, etc1Texture.getWidth(), etc1Texture.getHeight(), etc1Texture.getWidth(), etc1Texture.getHeight(), false);
			}
			catch (Exception e) {
				Log2.error("Error loading etc1 texture " + fileName + ": " + e);
			}
			finally {
				try { stream.close(); } catch (Exception e) {}
			}
		}
		return info;
	}
}
