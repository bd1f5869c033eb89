/*
 * Parses a KTX file held in a ByteBuffer and uploads its ETC1 mip levels to the bound GL target.
 * decode checks the file identifier and sets the buffer's byte order from the endianness field. It
 * then reads the header and per-level offsets into KtxHeader and throws for anything but a 2D ETC1
 * image. Otherwise it uploads either the base level or every level. The base class's load catches
 * those exceptions and returns null.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.opengl.ETC1;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@SuppressLint("DefaultLocale")
public class KtxTextureLoader extends TextureLoader {
	
	  public KtxTextureLoader() {
		  super("ktx");
		  
		  // Both are final and set only here, so they stay -1 and decode reports the file's own
		  // width and height as the display size.
		  overrideWidth = -1;
		  overrideHeight = -1;
	  }
	  
	  protected final int overrideWidth;
	  protected final int overrideHeight;
	  
	  /**
	   * Compares the first 12 bytes with the fixed identifier; a buffer shorter than that fails,
	   * and a longer one is left positioned just past the identifier.
	   */
	  private static boolean hasKtxMagic(ByteBuffer sourceBuffer) {
		  boolean correctMagic = false;
		  byte[] magicNumbers = {(byte) 0xAB, 0x4B, 0x54, 0x58, 0x20, 0x31, 0x31, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
		  if (sourceBuffer.limit() >= magicNumbers.length) {
			  byte[] testBytes = new byte[magicNumbers.length];
			  ((Buffer) sourceBuffer).position(0);
			  sourceBuffer.get(testBytes);
			  correctMagic = Arrays.equals(magicNumbers, testBytes);
		  }
		  
		  return correctMagic;
	  }
	  
	  private static void swapEndianIfNeeded(ByteBuffer sourceBuffer) {
		  // The field at byte 12 reads as 0x01020304 only when the buffer's order is the reverse
		  // of the order the file was written in; flipping the order then makes every later getInt
		  // read correctly.
		  if (0x01020304 == sourceBuffer.getInt(12)) {
			  sourceBuffer.order(sourceBuffer.order() == ByteOrder.LITTLE_ENDIAN ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		  }
	  }
	  
	  private static class KtxHeader {
		  public static class MipLevel {
			  public final int level;
			  public final int size;
			  public final int offset;
			  public MipLevel(int levelIn, int sizeIn, int offsetIn) {
				  level = levelIn;
				  size = sizeIn;
				  offset = offsetIn;
			  }
		  }
		  
		  public final int glType;
		  public final int glTypeSize;
		  public final int glFormat;
		  public final int glInternalFormat;
		  public final int glBaseInternalFormat;
		  public final int width;
		  public final int height;
		  public final int depth;
		  public final int arrayElements;
		  public final int faceCount;
		  public final int mipCount;
		  public final MipLevel[] mipLevels;
		  
		  /**
		   * Reads with the buffer's current byte order, so swapEndianIfNeeded must run first; the
		   * buffer is left positioned after the last mip level.
		   */
		  public KtxHeader(ByteBuffer sourceBuffer) {
			  ((Buffer) sourceBuffer).position(16);
	
			  // Position 16 is just past the identifier and endianness field; the fields follow in
			  // file order, so reordering these reads would mix them up.
			  glType				= sourceBuffer.getInt();
			  glTypeSize			= sourceBuffer.getInt();
			  glFormat				= sourceBuffer.getInt();
			  glInternalFormat		= sourceBuffer.getInt();
			  glBaseInternalFormat	= sourceBuffer.getInt();
			  width					= sourceBuffer.getInt();
			  height				= sourceBuffer.getInt();
			  depth					= sourceBuffer.getInt();
			  arrayElements			= sourceBuffer.getInt(); 
			  faceCount				= sourceBuffer.getInt();
			  // A count of zero still stores the base level.
			  mipCount				= Math.max(1, sourceBuffer.getInt());
			  
			  ((Buffer) sourceBuffer).position(sourceBuffer.getInt() + sourceBuffer.position());					// Skip over the Key/Value data
			  
			  mipLevels = new MipLevel[mipCount];
			  
			  for(int i = 0; i < mipCount; ++i) {
				  int imageSize = sourceBuffer.getInt();
				  // Each offset points just past the level's 4-byte size field, where its image
				  // data starts; with no key/value data the first size sits at byte 64 and the
				  // first offset is 68.
				  mipLevels[i] = new MipLevel(i, imageSize, sourceBuffer.position());
				  ((Buffer) sourceBuffer).position(imageSize + sourceBuffer.position());
			  }			  
		  }
		  
		  @Override
		  public String toString() {
			  String mipLevelString = "";
			  for (int i = 0; i < mipCount; ++i) {
				  mipLevelString += String.format("\nmip level %d offset: %d size: %d",
						  						  mipLevels[i].level, mipLevels[i].offset, mipLevels[i].size);
			  }
			  
			  return String.format(	"glType: %x\n" +
					  				"glTypeSize: %d\n" +
					  				"glFormat: %x\n" +
					  				"glInternalFormat: %x\n" +
					  				"glBaseInternalFormat: %x\n" +
					  				"Dimensions: %dx%dx%d\n" +
					  				"Array Elements: %d\n" +
					  				"Cube Map Faces: %d\n" +
					  				"Mipmap Levels: %d%s", 
					  				glType, glTypeSize, glFormat, glInternalFormat, glBaseInternalFormat,
					  				width, height, depth, arrayElements, faceCount, mipCount, mipLevelString);
		  }
	  }
	  
	@Override
	protected ImageUtils.TextureResult decode(ByteBuffer sourceBuffer, int target, boolean loadAllMipLevels) {
		
			if (hasKtxMagic(sourceBuffer)) {
				swapEndianIfNeeded(sourceBuffer);
				KtxHeader ktxHeader = new KtxHeader(sourceBuffer);
				
				// Cube maps, texture arrays, 3D textures and 1D images (height zero) are all
				// rejected here.
				if (ktxHeader.faceCount > 1 || ktxHeader.arrayElements > 0 || ktxHeader.depth > 0 || 0 == ktxHeader.height) {
					Log2.log(" - Error: skipping non-2D texture in .ktx file:\n" + ktxHeader.toString());
					throw new RuntimeException();
				} else if (
						ktxHeader.glType != 0 || 
						ktxHeader.glTypeSize != 1 ||
						ktxHeader.glFormat != 0 || 
						ktxHeader.glInternalFormat != ETC1.ETC1_RGB8_OES) {
					// Reached unless glType and glFormat are zero and glTypeSize is one, as KTX
					// stores compressed data, and the internal format is ETC1.
					Log2.log(" - Error: skipping non-ETC1 texture in .ktx file:\n" + ktxHeader.toString());
					throw new RuntimeException();
				} else {
					// Reading the error flag here clears an earlier failure, so the check after
					// each upload reports only that upload.
					int error = Gl.instance.getError();
					if(error != GLES20.GL_NO_ERROR) {
						Log2.error(String.format(" - TextureLoader detected error before uploading mips: 0x%x", error));
					}
					
					// Without loadAllMipLevels only the base level is sent.
					int mipCount = loadAllMipLevels ? ktxHeader.mipLevels.length : Math.min(1, ktxHeader.mipLevels.length);
					
					for(int i = 0; i < mipCount; ++i) {
						final KtxHeader.MipLevel mipLevel = ktxHeader.mipLevels[i];
						((Buffer) sourceBuffer).position(mipLevel.offset);
						
						// Each level halves the base size, clamped to 1; for a 256x128 base, level
						// 3 is 32x16 and level 8 is 1x1.
						int mipWidth = Math.max(1, ktxHeader.width >> mipLevel.level);
						int mipHeight = Math.max(1, ktxHeader.height >> mipLevel.level);
						
						
						// Reads mipLevel.size bytes starting at the buffer's current position,
						// which was set to the level's offset just above.
						Gl.instance.compressedTexImage2D(target,
							  					      mipLevel.level,
							  					      ktxHeader.glInternalFormat,
							  					      mipWidth,
							  					      mipHeight,
							  					      0,
							  					      mipLevel.size,
							  					      sourceBuffer);
								
							error = Gl.instance.getError();
							if (error != GLES20.GL_NO_ERROR) {
								Log2.error(String.format(" - Error %d uploading mip level 0x%x to OpenGL!", error, mipLevel.level));
								throw new RuntimeException();
							} else {
								Gl.instance.finish();
							}
					}
					// Fewer levels than a full chain leave a mipmap min filter incomplete, so LINEAR
					// replaces it.
					if (mipCount <= EngineUtils.log2(Math.max(ktxHeader.width, ktxHeader.height))) {
						Gl.instance.texParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					}
					
					return new ImageUtils.TextureResult(0, ktxHeader.glType, ktxHeader.width, ktxHeader.height, 
										   (overrideWidth > -1 ? overrideWidth : ktxHeader.width), 
										   (overrideHeight > -1 ? overrideHeight : ktxHeader.height), false);
				}
			}
			
			// Reached only when the identifier doesn't match.
			throw new RuntimeException("Invalid .ktx format");
	}
}
