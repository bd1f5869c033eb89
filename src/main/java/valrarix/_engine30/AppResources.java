package valrarix._engine30;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Static holders filled by init; every other method needs init to have run first, or the null
 * fields throw.
 */
public class AppResources
{
	private static Context context = null;
	private static Resources resources = null;
	private static AssetManager assets = null;
	
	public static int getResourceId(String name, String type)
	{
		// Returns 0 when no resource matches; the getters below then fail inside their try blocks.
		return resources.getIdentifier(name, type, context.getPackageName());
	}
	
	
	public static Context getContext()
	{
		return context;
	}
	
	
	public static String getStringById(int resId)
	{
		String ret = null;
		// On any lookup failure the error is logged and null is returned instead of throwing.
		try {
			ret = resources.getString(resId);
		} catch(Exception e)
		{
			Log2.error("ERROR: Couldn't find string with ID: " + resId);
			e.printStackTrace();
		}
		
		return ret;
	}
	

	public static String getStringByName(String name)
	{
		String ret = null;
		try {
			ret = resources.getString(getResourceId(name, "string"));
		} catch(Exception e)
		{
			Log2.error("ERROR: Couldn't find string: " + name);
			e.printStackTrace();
		}
		
		return ret;
	}
	
	
	/**
	 * Convenience private method to load the file contents of a given
	 * AssetFileDescriptor into a memory mapped ByteBuffer.
	 * 
	 * @param afd The asset file descriptor to map
	 * @return A ByteBuffer that contains the mapped file
	 * @throws IOException
	 */
	private static ByteBuffer mapDescriptor(AssetFileDescriptor afd) throws IOException
	{
		FileInputStream fis = afd.createInputStream();
		FileChannel fc = fis.getChannel();
		// A raw resource descriptor points into a larger file, so mapping starts at the channel's
		// current position and covers only the resource's length.
		MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, fc.position(), afd.getLength());

		// The mapping stays valid after the stream and channel are closed.
		fis.close();

		return bb;
	}


	/**
	 * Keeps the application context so the static field does not hold an activity alive.
	 */
	public static void init(Context c)
	{
		// Note: Use the Application Context
		context = c.getApplicationContext();
		resources = context.getResources();
		assets = context.getAssets();
	}
	
	
	public static Resources getResources()
	{
		return resources;
	}

	
	public static InputStream openRawById(int resId)
	{
		return resources.openRawResource(resId);
	}
	
	
	public static InputStream openAsset(String fileName) throws IOException
	{
		return assets.open(fileName);
	}

	
	public static InputStream openRawByName(String fileName)
	{
		return openRawById(getResourceId(fileName, "raw"));
	}
	
	
	/**
	 * Maps a file from the raw resources and returns a ByteBuffer containing the file's data. 
	 * @param resId The resource identifier of the file
	 * @return ByteBuffer containing the file contents or null if not found
	 */
	public static ByteBuffer mapRawById(int resId)
	{
		ByteBuffer bb = null;

		// Any failure, including a missing resource, yields null instead of an exception.
		try
		{
			AssetFileDescriptor afd = resources.openRawResourceFd(resId);
			bb = mapDescriptor(afd);
		}
		catch(Exception e) {
		}

		return bb;
	}


	/**
	 * Maps a file from the raw resources and returns a ByteBuffer
	 * containing the file's data.
	 * 
	 * @param fileName The name of the raw resource
	 * @return A ByteBuffer containing the file contents or null if not found
	 */
	public static ByteBuffer mapRawByName(String fileName)
	{
		return mapRawById(getResourceId(fileName, "raw"));
	}
}
