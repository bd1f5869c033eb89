package valrarix._engine30;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Subclasses supply decode. This class finds the file bytes, using suffix to build each name.
 */
public abstract class TextureLoader {
	
	protected final String suffix;
	
	public TextureLoader(String ext) {
		suffix = ext;
	}
	
	/**
	 * Lookup order is a mapped raw resource fileName_suffix, then a raw stream of that name, then
	 * the asset fileName.suffix, then an app-private file. Stream data is copied into a direct
	 * buffer rewound to 0, so decode starts at the first byte.
	 */
	private ByteBuffer loadBuffer(String fileName) throws IOException
	{
	    // Trying to load from a mapped file.
		ByteBuffer mappedBuffer = AppResources.mapRawByName(fileName + "_" + suffix);
		if(null == mappedBuffer)
		{
			// Trying to open it as a raw resource.
			InputStream stream = null;
			
	    	try
		    {
	    		stream = AppResources.openRawByName(fileName + "_" + suffix);
		    }
		    catch (Exception e)
		    {
		    	final String filename = fileName + "." + suffix;
		    	// Trying to load file directly from APK as asset.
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
			
			// Reading the stream loaded from disk to its end; available() is only an estimate, and
			// one read may return less.
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = stream.read(chunk)) > 0) {
				content.write(chunk, 0, n);
			}
			byte[] fileContent = content.toByteArray();
		
			mappedBuffer = ByteBuffer.allocateDirect(fileContent.length);
			mappedBuffer.put(fileContent);
			((Buffer) mappedBuffer).position(0);
			
			// Disposing stream.
			try { stream.close(); } catch (Exception e) {}
		}

		return mappedBuffer;
	}
	
	/**
	 * Any exception while reading or decoding is swallowed and reported as null.
	 */
	public ImageUtils.TextureResult load(String fileName, int target, boolean loadAllMipLevels) {
		ImageUtils.TextureResult info = null;
		
		try {
			ByteBuffer sourceBuffer = loadBuffer(fileName);
			info = decode(sourceBuffer, target, loadAllMipLevels);
		} catch(Exception e) {
		}
		
		return info;
	}
	
	protected abstract ImageUtils.TextureResult decode(ByteBuffer sourceBuffer, int target, boolean loadAllMipLevels);
	
	/**
	 * Load the texture and write its sizes into the given arrays
	 * @param fileName
	 * @param target
	 * @param size receives width and height
	 * @param displaySize receives display width and display height
	 * @param shouldLoadAllMipLevels
	 * @return false if load failed
	 */
	public boolean loadInfo(String fileName, int target, int[] size, int[] displaySize, boolean shouldLoadAllMipLevels)
	{				
		boolean success = false;

		// On failure, size and displaySize are left unwritten. Each needs at least two elements.
		ImageUtils.TextureResult info = load(fileName, target, shouldLoadAllMipLevels);
		if (null != info)
		{					
			size[0] = info.width;
			size[1] = info.height;
			displaySize[0] = info.sourceWidth;
			displaySize[1] = info.sourceHeight;
			
			success = true;
		}
		else
		{
			success = false;
		}
		
		return success;
	}
}
