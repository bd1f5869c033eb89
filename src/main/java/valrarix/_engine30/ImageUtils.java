/*
 * Decodes images from file paths, content URIs, URLs and app resources into bitmaps that fit a
 * size limit, writes them to an app-private JPEG cache with a sidecar holding their dimensions,
 * and uploads them as GL textures kept by name. The static decode methods read the bounds first,
 * choose a sample size, then decode again, and the cache methods pass that bitmap through
 * scaleBitmap before writing it. An instance's loadTexture generates a texture id, binds it, then
 * tries one source after another until one uploads, falling back to an 8x8 placeholder. Each
 * result goes into a name-keyed map that getResult, bindTexture and unloadTexture read, and the
 * last lookup is held in lastName and lastResult.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Static members work only on bitmaps and cache files, while instance members share the texture
 * map and the lookup cache declared below.
 */
public class ImageUtils {

    /**
     * Returns the power of two, from 1 up to 2 to the maxPower, that lies closest to number; a tie
     * keeps the smaller power because the comparison is strict. With maxPower at least 10, 700
     * gives 512 (off by 188, against 324 for 1024), and 800 gives 1024 (off by 224, against 288
     * for 512).
     */
    private static int nearestPowerOfTwo(int number) {
        int result = 0;
        int powerOfTwo = 1;
        // The cap comes from Gl when Gl.isInitialized() is true and from EngineUtils.log2(1024)
        // otherwise, so the result never exceeds 2 to that power.
        int maxPower = Gl.isInitialized() ? Gl.getMaxTextureSizeLog2() : EngineUtils.log2(1024);
        for (int i = 0; i <= maxPower; i++) {
            if (Math.abs(number - powerOfTwo) < Math
                    .abs(number - result)) {
                result = powerOfTwo;
            }
            powerOfTwo = powerOfTwo * 2;
        }
        return result;
    }

    /**
     * Same as the three-argument form, with a budget of 1024 * 1024 pixels.
     */
    public static Bitmap decodeAssetUri(Context ctx, Uri uri) throws IOException {
        return decodeAssetUri(ctx, uri, 1024 * 1024);
    }

    /**
     * Decodes the image behind a content URI in two passes through a file descriptor: the first
     * reads only width and height, and the second decodes with the chosen sample size. Returns
     * null when the descriptor can't be opened or the bounds come back as zero, as happens for
     * data BitmapFactory can't read.
     */
    public static Bitmap decodeAssetUri(Context ctx, Uri uri, int maxTotalPixels) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        AssetFileDescriptor fd = ctx.getContentResolver().openAssetFileDescriptor(uri, "r");
        if (fd == null) {
            return null;
        }

        // Because inJustDecodeBounds is set, this call fills outWidth and outHeight without
        // allocating pixels.
        BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);

        if (options.outWidth == 0 || options.outHeight == 0) {
            fd.close();
            return null;
        }

        int maxSize;
        if (Gl.isInitialized()) {
            maxSize = Gl.getMaxTextureSize();
        } else {
            maxSize = 1024;
        }
        // sampleSize doubles until the longer side divided by it fits maxSize. For a 4000x3000
        // image with maxSize 2048, one doubling to 2 is enough, since 4000 / 2 = 2000.
        int sampleSize = 1;

        if (options.outWidth > options.outHeight) {
            while (options.outWidth / sampleSize > maxSize) {
                sampleSize *= 2;
            }
        } else {
            while (options.outHeight / sampleSize > maxSize) {
                sampleSize *= 2;
            }
        }

        String log = "  - ";
        if (sampleSize > 1) {
            log += "Reduced for glMaxTextureSize: " + sampleSize + " - ";
        }

        // After that, sampleSize grows by one until the sampled pixel count fits maxTotalPixels.
        // Continuing the 4000x3000 case with 1048576 pixels: 2 gives 2000*1500, 3 gives 1333*1000,
        // and 4 gives 1000*750 = 750000, which fits, so 4 is used.
        int maxSizeSampleSize = sampleSize;
        while ((options.outHeight / sampleSize) * (options.outWidth / sampleSize) > maxTotalPixels) {
            sampleSize++;
        }
        if (sampleSize != maxSizeSampleSize) {
            log += "Reduced for overall size: " + sampleSize + " - ";
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        // The bounds pass has consumed the descriptor's data, so it is closed and the URI is
        // reopened for the real decode.
        fd.close();

        fd = ctx.getContentResolver().openAssetFileDescriptor(uri, "r");
        if (fd == null) {
            return null;
        }

        Bitmap sourceBitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);

        Matrix matrix = new Matrix();
        fd.close();

        Log2.debug(log);
        // The matrix stays identity here, so no rotation or flip is applied; decodeFile makes the
        // same call with a matrix built from the EXIF data.
        return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix,
                true);
    }

    /**
     * Reads a bitmap written by copyBitmapToCache from app-private storage and scales it through
     * scaleBitmap. sourceSize comes from the first two ints of the fileName + "_size" sidecar, and
     * if that file can't be read it falls back to the cached bitmap's own size. An exception while
     * opening or decoding the cache file returns null and leaves textureSize untouched.
     */
    public static Bitmap loadCachedBitmap(Context ctx, String fileName, int[] textureSize, int[] sourceSize,
            boolean limitToSquarePOT) {
        Bitmap bitmap = null;
        Bitmap sourceBitmap = null;
        try {
            FileInputStream cache = ctx.openFileInput(fileName);
            sourceBitmap = BitmapFactory.decodeStream(cache, null, null);
            cache.close();
            try {
                FileInputStream fis = ctx.openFileInput(fileName + "_size");
                DataInputStream dis = new DataInputStream(fis);
                // Only the two ints are read; the float ratio that copyBitmapToCache writes after
                // them is ignored.
                sourceSize[0] = dis.readInt();
                sourceSize[1] = dis.readInt();
                dis.close();
            } catch (Exception e) {
                sourceSize[0] = sourceBitmap.getWidth();
                sourceSize[1] = sourceBitmap.getHeight();
            }
        } catch (Exception e) {
            return bitmap;
        }
        // textureSize is filled after scaling, so it can differ from sourceSize when the cached
        // image is resized here.
        bitmap = scaleBitmap(sourceBitmap, limitToSquarePOT);
        textureSize[0] = bitmap.getWidth();
        textureSize[1] = bitmap.getHeight();
        return bitmap;
    }

    /**
     * Returns sourceBitmap unchanged when the target size equals its size. Otherwise it returns a
     * scaled bitmap and recycles sourceBitmap, so callers must use only the returned bitmap
     * afterwards.
     */
    private static Bitmap scaleBitmap(Bitmap sourceBitmap, boolean limitToSquarePOT) {
        int bitmapWidth = sourceBitmap.getWidth();
        int bitmapHeight = sourceBitmap.getHeight();
        int desiredWidth;
        int desiredHeight;
        if (limitToSquarePOT) {
            // Power-of-two dimensions, keeping roughly the aspect ratio.
            if (bitmapWidth > bitmapHeight) {
                // With maxPower at least 10, a 1000x600 image gives desiredWidth 1024; the height
                // becomes 600 * 1.024 = 614, whose nearest power of two is 512, so the result is
                // 1024x512.
                desiredWidth = nearestPowerOfTwo(bitmapWidth);
                desiredHeight = nearestPowerOfTwo((int) (bitmapHeight * ((float) desiredWidth / (float) bitmapWidth)));
            } else {
                desiredHeight = nearestPowerOfTwo(bitmapHeight);
                desiredWidth = nearestPowerOfTwo((int) (bitmapWidth * ((float) desiredHeight / (float) bitmapHeight)));
            }
        } else {
            int maxSize;
            if (Gl.isInitialized()) {
                maxSize = Gl.getMaxTextureSize();
            } else {
                maxSize = 1024;
            }

            // In this branch the larger side is clamped to maxSize and the other side is scaled by
            // the same ratio, while images already within maxSize keep their size. For 3000x2000
            // with maxSize 2048, the height becomes (int)(2000 * 0.6827) = 1365.
            if (bitmapWidth >= bitmapHeight && bitmapWidth > maxSize) {
                desiredWidth = maxSize;
                desiredHeight = (int) (bitmapHeight * ((float) maxSize / (float) bitmapWidth));
            } else if (bitmapHeight > bitmapWidth && bitmapHeight > maxSize) {
                desiredWidth = (int) (bitmapWidth * ((float) maxSize / (float) bitmapHeight));
                desiredHeight = maxSize;
            } else {
                desiredWidth = bitmapWidth;
                desiredHeight = bitmapHeight;
            }

            // Each odd side then loses one pixel to become even, so the 1365 above becomes 1364,
            // and a 1365x1001 image that already fits becomes 1364x1000 and goes through the
            // scaling below.
            if (desiredWidth % 2 != 0)
                desiredWidth--;
            if (desiredHeight % 2 != 0)
                desiredHeight--;
        }
        if (desiredWidth == bitmapWidth && desiredHeight == bitmapHeight) {
            Log2.debug("  - loading image at " + desiredWidth + " x " + desiredHeight);
        } else {
            Log2.debug("  - scaling image to " + desiredWidth + " x " + desiredHeight + " (original " + bitmapWidth + " x " + bitmapHeight + ")");
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, desiredWidth, desiredHeight, true);
            // From here on the caller's bitmap is recycled and can't be used.
            sourceBitmap.recycle();
            sourceBitmap = scaledBitmap;
        }

        return sourceBitmap;
    }

    /**
     * Same as the two-argument form, with a budget of 1024 * 1024 pixels.
     */
    public static Bitmap decodeUrl(Uri uri) throws IOException {
        return decodeUrl(uri, 1024 * 1024);
    }

    /**
     * Opens the URI through java.net.URL twice, because the bounds-only pass consumes the stream,
     * so the resource is read two times. Sampling follows the same two steps as decodeAssetUri.
     * Returns null when the bounds come back as zero.
     */
    public static Bitmap decodeUrl(Uri uri, int maxTotalPixels) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        URL url = new URL(uri.toString());
        InputStream ins = url.openStream();
        BitmapFactory.decodeStream(ins, null, options);

        if (options.outWidth == 0 || options.outHeight == 0) {
            ins.close();
            return null;
        }

        int maxSize;
        if (Gl.isInitialized()) {
            maxSize = Gl.getMaxTextureSize();
        } else {
            maxSize = 1024;
        }
        int sampleSize = 1;

        if (options.outWidth > options.outHeight) {
            while (options.outWidth / sampleSize > maxSize) {
                sampleSize *= 2;
            }
        } else {
            while (options.outHeight / sampleSize > maxSize) {
                sampleSize *= 2;
            }
        }

        String log = "  - ";
        if (sampleSize > 1) {
            log += "Reduced for glMaxTextureSize: " + sampleSize + " - ";
        }

        int maxSizeSampleSize = sampleSize;
        while ((options.outHeight / sampleSize) * (options.outWidth / sampleSize) > maxTotalPixels) {
            sampleSize++;
        }
        if (sampleSize != maxSizeSampleSize) {
            log += "Reduced for overall size: " + sampleSize + " - ";
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        ins.close();

        url = new URL(uri.toString());
        ins = url.openStream();
        Bitmap sourceBitmap = BitmapFactory.decodeStream(ins, null, options);

        Matrix matrix = new Matrix();
        ins.close();

        Log2.debug(log);
        return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix,
                true);
    }

    /**
     * Decodes a file path with the same sampling as decodeAssetUri, then applies the file's EXIF
     * orientation through the matrix passed to createBitmap. Returns null when the bounds are
     * zero, as they are for a missing or unreadable file.
     */
    public static Bitmap decodeFile(String filepath, int maxTotalPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filepath, options);

        if (options.outWidth == 0 || options.outHeight == 0) {
            return null;
        }

        int maxSize;
        if (Gl.isInitialized()) {
            maxSize = Gl.getMaxTextureSize();
        } else {
            maxSize = 1024;
        }
        int sampleSize = 1;

        if (options.outWidth > options.outHeight) {
            while (options.outWidth / sampleSize > maxSize) {
                sampleSize *= 2;
            }
        } else {
            while (options.outHeight / sampleSize > maxSize) {
                sampleSize *= 2;
            }
        }

        String log = "  - ";
        if (sampleSize > 1) {
            log += "Reduced for glMaxTextureSize: " + sampleSize + " - ";
        }

        int maxSizeSampleSize = sampleSize;
        while ((options.outHeight / sampleSize) * (options.outWidth / sampleSize) > maxTotalPixels) {
            sampleSize++;
        }
        if (sampleSize != maxSizeSampleSize) {
            log += "Reduced for overall size: " + sampleSize + " - ";
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        Bitmap sourceBitmap = BitmapFactory.decodeFile(filepath, options);

        // Use the EXIF data for the orientation of the photo
        Matrix matrix = new Matrix();
        int currentOrientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface ei;
            // If this fails, currentOrientation stays ORIENTATION_NORMAL and the log only notes
            // that there was no EXIF data.
            ei = new ExifInterface(filepath);
            currentOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            // not important, we don't have EXIF data
            log += "No EXIF data";
        }

        // Only the five listed orientations change the matrix; any other value, NORMAL included,
        // leaves it identity and only logs the number. A ROTATE_90 or ROTATE_270 image comes back
        // with its sides swapped: a 4000x3000 file sampled to 1000x750 returns 750x1000.
        switch (currentOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                log += "EXIF orientation: FLIP_HORIZONTAL";
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                log += "EXIF orientation: FLIP_VERTICAL";
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180f);
                log += "EXIF orientation: ROTATE_180";
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90f);
                log += "EXIF orientation: ROTATE_90";
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270f);
                log += "EXIF orientation: ROTATE_270";
                break;
            default:
                log += "EXIF orientation: " + currentOrientation;
        }
        
        Log2.debug(log);
        return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix,
                true);

    }

    /**
     * Uses AppResources.getContext() as the context; sourceTextureSize is filled the same way
     * sourceSize is in the overload above.
     */
    public static Bitmap loadCachedBitmap(String fileName, int[] textureSize, int[] sourceTextureSize,
            boolean limitToSquarePOT) {
        return loadCachedBitmap(AppResources.getContext(), fileName, textureSize, sourceTextureSize, limitToSquarePOT);
    }

    /**
     * Cube map face targets, paired by index with CUBE_FACE_SUFFIXES.
     */
    private static final int[] CUBE_MAP_TARGETS = { GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_POSITIVE_Z,
            GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_NEGATIVE_X,
            GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_POSITIVE_X, GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_POSITIVE_Y,
            GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y };

    /**
     * Suffix i goes with CUBE_MAP_TARGETS[i].
     */
    private static final String[] CUBE_FACE_SUFFIXES = { "_f", "_b", "_l", "_r", "_u", "_d" };
    
    /**
     * Immutable record of one loaded texture: the GL name and target it is bound with, the size
     * that was uploaded, the size of the image before scaling, and whether the placeholder was
     * used instead.
     */
    public static final class TextureResult {
        public final int id;
        public final int target;

        /**
         * Size after any scaling, as uploaded.
         */
        public final int width;
        public final int height;

        /**
         * Size before scaling; for cached images it comes from the sidecar written when the image
         * was cached.
         */
        public final int sourceWidth;
        public final int sourceHeight;
        /**
         * True when the 8x8 placeholder was uploaded because no source loaded. Such entries still
         * count as loaded, so the name is not retried until it is unloaded.
         */
        public final boolean fallback;

        public TextureResult(int id, int target, int width, int height, int sourceWidth, int sourceHeight,
                boolean fallback) {
            this.id = id;
            this.target = target;
            this.width = width;
            this.height = height;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.fallback = fallback;
        }
    }
    /**
     * Textures by name. Every name passed to loadTexture since its last unload has an entry,
     * including names that failed to load.
     */
    private HashMap<String, TextureResult> textures;

    /**
     * Name and result of the last getResult lookup, reused on the next call for the same name;
     * unloadTexture clears them when it removes that name.
     */
    private String lastName;
    private TextureResult lastResult;
    
    /**
     * loadTexture tries this loader through loadInfo before any resource or file lookup.
     */
    private final KtxTextureLoader loader;
    private Etc1TextureLoader etc1Loader;
    
    @SuppressLint("UseSparseArrays")
    public ImageUtils() {
        textures = new HashMap<String, TextureResult>();

        lastName = null;
        lastResult = null;
        loader = new KtxTextureLoader();
        etc1Loader = null;
    }

    // 8x8 RGB placeholder image used when a texture can't be read
    private void createDefaultTexture(int handle, int target, int[] textureSize) {
        byte[] pixels = 
            new byte[] {
                127, 0, 0, 0, 127, 0, 0, 0, 127, 127, 127, 0, 127, 0, 0, 0, 127, 0, 0, 0, 127, 127, 127,
                0, 0, 127, 0, 0, 0, 127, 127, 127, 0, 127, 0, 0, 0, 127, 0, 0, 0, 127, 127, 127, 0, 127, 0, 0, 0, 0,
                127, 127, 127, 0, 127, 0, 0, 0, 127, 0, 0, 0, 127, 127, 127, 0, 127, 0, 0, 0, 127, 0, 127, 127, 0, 127,
                0, 0, 0, 127, 0, 0, 0, 127, 127, 127, 0, 127, 0, 0, 0, 127, 0, 0, 0, 127, 127, 0, 0, 0, 127, 0, 0, 0,
                127, 127, 127, 0, 127, 0, 0, 0, 127, 0, 0, 0, 127, 127, 127, 0, 0, 127, 0, 0, 0, 127, 127, 127, 0, 127,
                0, 0, 0, 127, 0, 0, 0, 127, 127, 127, 0, 127, 0, 0, 0, 0, 127, 127, 127, 0, 127, 0, 0, 0, 127, 0, 0, 0,
                127, 127, 127, 0, 127, 0, 0, 0, 127, 0, 127, 127, 0, 127, 0, 0, 0, 127, 0, 0, 0, 127, 127, 127, 0, 127,
                0, 0, 0, 127, 0, 0, 0, 127 };
        // 192 is 8 * 8 pixels times 3 bytes of RGB, the amount texImage2D reads for this call.
        ByteBuffer bb = ByteBuffer.allocateDirect(192);
        bb.order(ByteOrder.nativeOrder());
        bb.put(pixels);
        // Rewinding to 0 after the put makes the upload read from the first byte.
        bb.position(0);
        // Only level 0 is uploaded, so plain LINEAR replaces any mipmap min filter that
        // loadTexture set earlier.
        Gl.instance.texParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        Gl.instance.texImage2D(target, 0, GL10.GL_RGB, 8, 8, 0,
                GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, bb);
        textureSize[0] = 8;
        textureSize[1] = 8;
    }

    /**
     * True only when both sides are among the 12 powers from 2 through 4096, so 512x256 passes,
     * while 512x300 fails, as does any side of 1 or 8192.
     */
    private static boolean isPowerOfTwoSize(Bitmap sourceBitmap) {
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        int accum = 2;
        boolean validWidth = false;
        boolean validHeight = false;
        for (int i = 0; i < 12; i++) {
            if (width == accum)
                validWidth = true;
            if (height == accum)
                validHeight = true;
            accum = accum * 2;
        }
        // Equivalent to validWidth && validHeight.
        return !(!validWidth || !validHeight);
    }

    /**
     * Removes the cached image and its "_size" sidecar. Each deletion has its own try, so a
     * failure on the first doesn't stop the second.
     */
    public static void deleteCache(Context ctx, String fileName) {
        try {
            ctx.deleteFile(fileName);
        } catch (Exception e) {
        }

        try {
            ctx.deleteFile(fileName + "_size");
        } catch (Exception e) {
        }
    }

    /**
     * Reads a raw resource through decodeStreamToTexture into target. Any exception prints its
     * stack trace and reports false, so loadTexture uses the placeholder.
     */
    private boolean loadRawTextureById(int rawId, int target, int[] textureSize, int[] sourceSize) {
        boolean result = false;

        try {
            InputStream is = AppResources.openRawById(rawId);
            result = decodeStreamToTexture(is, target, textureSize, sourceSize);

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Uploads a raw resource as a compressed texture at level 0, after copying img.data into a
     * buffer rewound to position 0. Texture size and source size are both the image size, since
     * nothing is scaled. Returns false when DdsLoader.load yields null.
     */
    private boolean loadDdsById(int rawId, int[] textureSize, int[] sourceSize) {
        boolean result = false;

        DdsLoader.DdsImage img = DdsLoader.load(AppResources.openRawById(rawId));
        if (img != null) {
            ByteBuffer buf = EngineUtils.newByteBuffer(img.data.length);
            buf.put(img.data);
            buf.position(0);
            int format = img.getGlFormat();
            // Only level 0 is uploaded, so LINEAR replaces any mipmap min filter.
            Gl.instance.texParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            Gl.instance.compressedTexImage2D(GL10.GL_TEXTURE_2D, 0, format, img.width,
                    img.height, 0, img.data.length, buf);
            Gl.instance.checkError();
            result = true;
            textureSize[0] = img.width;
            textureSize[1] = img.height;
            sourceSize[0] = img.width;
            sourceSize[1] = img.height;
        }

        return result;
    }

    /**
     * Decodes a resource with dithering off and hands it to uploadBitmap, which scales it and can
     * add mip levels. The stream is closed in the finally block whether or not decoding throws,
     * and a null bitmap makes uploadBitmap return false.
     */
    private boolean loadDrawableById(int drawableId, int[] textureSize, int[] sourceSize, boolean useMipmaps,
            boolean limitToSquarePOT) {

        InputStream is = AppResources.openRawById(drawableId);
        Bitmap source = null;

        try {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false;

            source = BitmapFactory.decodeStream(is, null, opts);
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                Log2.info(" - ERROR: failed at BitmapFactory.decodeStream!");
            }
        }

        boolean result = uploadBitmap(source, textureSize, sourceSize, useMipmaps, limitToSquarePOT);
        if (source != null) {
            // The decoded bitmap is released once it has been uploaded.
            source.recycle();
        }

        return result;
    }

    /**
     * Caches the bitmap at its own size with power-of-two sizing; returns false for a null bitmap.
     */
    public static boolean copyBitmapToCache(Context ctx, Bitmap source, String fileName) {
        if (source == null)
            return false;
        else
            return copyBitmapToCache(ctx, source, fileName, source.getWidth(), source.getHeight(), true);
    }

    /**
     * Writes source as a JPEG at quality 95 under fileName, and writes originalWidth,
     * originalHeight and their float ratio to fileName + "_size", the layout that loadCachedBitmap
     * reads. A bitmap whose sides are not both powers of two is first passed through scaleBitmap.
     * source is recycled on every non-null path, so callers must not use it afterwards. Returns
     * false if any write throws.
     */
    public static boolean copyBitmapToCache(Context ctx, Bitmap source, String fileName, int originalWidth,
            int originalHeight, boolean limitToSquarePOT) {
        Log2.info("copyBitmapToCache: bitmap --> " + fileName);
        if (source == null) {
            Log2.info("  - bitmap was null!");
            return false;
        }
        boolean result = true;
        // For 1000 and 600 this gives a ratio of 1.6667.
        float originalRatio = (float) originalWidth / (float) originalHeight;
        Bitmap sourceBitmap = source;
        if (!isPowerOfTwoSize(sourceBitmap)) {
            sourceBitmap = scaleBitmap(sourceBitmap, limitToSquarePOT);
        }
        boolean error = false;
        try {
            FileOutputStream fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            // JPEG keeps no alpha channel, so transparency is lost in the cached image.
            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.close();
            Log2.info("  - bitmap copied");
            FileOutputStream fosi = ctx.openFileOutput(fileName + "_size", Context.MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream(fosi);
            dos.writeInt(originalWidth);
            dos.writeInt(originalHeight);
            dos.writeFloat(originalRatio);
            dos.close();
            Log2.info("  - bitmap size cached");
            Log2.info("  - success!");
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
            Log2.info("  - ERROR: Failed to copy image!");
        }
        if (error) {
            result = false;
        }

        // Recycles the scaled bitmap, or source itself when no scaling was done; when scaling did
        // happen, scaleBitmap has already recycled source.
        sourceBitmap.recycle();
        return result;
    }

    /**
     * Passes the bitmap's own size as the original size.
     */
    public static boolean copyBitmapToCache(Context ctx, Bitmap source, String fileName, boolean limitToSquarePOT) {
        if (source == null) {
            return false;
        }
        return copyBitmapToCache(ctx, source, fileName, source.getWidth(), source.getHeight(), limitToSquarePOT);
    }

    /**
     * Defaults are 1024 * 1024 pixels and power-of-two sizing.
     */
    public static boolean copyImageUriToCache(Context ctx, Uri uri, String fileName) {
        return copyImageUriToCache(ctx, uri, fileName, 1024 * 1024, true);
    }

    /**
     * Decodes through decodeUrl, so the URI must be one java.net.URL can open. A decode exception
     * returns false, and a null decode makes copyBitmapToCache return false.
     */
    public static boolean copyImageUriToCache(Context ctx, Uri uri, String fileName, int maxTotalPixels,
            boolean limitToSquarePOT) {
        if (uri != null) {
            Log2.info("copyImageUriToCache: " + uri.toString() + " --> " + fileName);
            Bitmap source = null;
            try {
                source = decodeUrl(uri, maxTotalPixels);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return copyBitmapToCache(ctx, source, fileName, limitToSquarePOT);
        }
        return false;
    }

    /**
     * Same defaults as copyImageUriToCache.
     */
    public static boolean copyImageToCache(Context ctx, String filepath, String fileName) {
        return copyImageToCache(ctx, filepath, fileName, 1024 * 1024, true);
    }

    /**
     * decodeFile returns null for an unreadable path, and copyBitmapToCache turns that null into
     * false.
     */
    public static boolean copyImageToCache(Context ctx, String filepath, String fileName, int maxTotalPixels,
            boolean limitToSquarePOT) {
        Log2.info("copyImageToCache: " + filepath + " --> " + fileName);
        return copyBitmapToCache(ctx, decodeFile(filepath, maxTotalPixels), fileName, limitToSquarePOT);
    }

    public static boolean copyImageFromContentResolverToCache(Context ctx, Uri uri, String fileName) {
        return copyImageFromContentResolverToCache(ctx, uri, fileName, 1024 * 1024, true);
    }

    /**
     * Same flow as copyImageUriToCache, but it opens the URI through the ContentResolver via
     * decodeStreamUri.
     */
    public static boolean copyImageFromContentResolverToCache(Context ctx, Uri uri, String fileName,
            int maxTotalPixels, boolean limitToSquarePOT) {
        if (uri != null) {
            Log2.info("copyImageFromContentResolverToCache: " + uri.toString() + " --> " + fileName);
            Bitmap source = null;
            try {
                source = decodeStreamUri(ctx, uri, maxTotalPixels);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return copyBitmapToCache(ctx, source, fileName, limitToSquarePOT);
        }
        return false;
    }

    /**
     * Uploads a cached bitmap to level 0 of the bound texture with plain LINEAR min filtering, and
     * loadCachedBitmap fills textureSize and sourceSize. Returns false when the cache file can't
     * be opened.
     */
    private boolean loadCachedTexture(String cacheFileName, int[] textureSize, int[] sourceSize, boolean useMipmaps,
            boolean limitToSquarePOT) {
        boolean result = false;
        Bitmap source = loadCachedBitmap(cacheFileName, textureSize, sourceSize, limitToSquarePOT);
        if (source != null) {
            Gl.instance.texParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, source, 0);
            Gl.instance.checkError();

            result = true;
        }
        return result;
    }

    /**
     * Same as the two-argument form, with a budget of 1024 * 1024 pixels.
     */
    public static Bitmap decodeFile(String filepath) {
        return decodeFile(filepath, 1024 * 1024);
    }

    /**
     * Decodes a path with its EXIF orientation applied, scales it and uploads level 0. sourceSize
     * records the decoded size after sampling and rotation, not the size stored in the file.
     */
    private boolean loadFromFile(String filepath, int[] textureSize, int[] sourceSize, boolean useMipmaps,
            boolean limitToSquarePOT) {
        boolean result = true;
        Bitmap source = decodeFile(filepath);
        if (source != null) {
            sourceSize[0] = source.getWidth();
            sourceSize[1] = source.getHeight();
        } else {
            result = false;
            return result;
        }
        source = scaleBitmap(source, limitToSquarePOT);
        textureSize[0] = source.getWidth();
        textureSize[1] = source.getHeight();

        Gl.instance.texParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, source, 0);
        Gl.instance.checkError();
        source.recycle();

        return result;
    }

    /**
     * Records the incoming size as sourceSize, scales the bitmap through scaleBitmap and uploads
     * level 0 into the bound GL_TEXTURE_2D; with useMipmaps it also builds and uploads every
     * smaller level. Returns false only for a null bitmap.
     */
    private boolean uploadBitmap(Bitmap source, int[] textureSize, int[] sourceSize, boolean useMipmaps,
            boolean limitToSquarePOT) {
        if (source != null) {
            sourceSize[0] = source.getWidth();
            sourceSize[1] = source.getHeight();
        } else {
            Log2.debug(" - bitmap was null!");
            return false;
        }
        // scaleBitmap may recycle the caller's bitmap, so from here only the returned one is
        // valid.
        source = scaleBitmap(source, limitToSquarePOT);

        // When Gl.isValidTextureFormat rejects the format, the bitmap is copied as ARGB_8888.
        // format keeps the value read before the copy, which the mip loop below compares against.
        int format = GLUtils.getInternalFormat(source);
        if (!Gl.isValidTextureFormat(format)) {
            source = source.copy(Bitmap.Config.ARGB_8888, false);
            Log2.debug(String.format(" - unsupported format (0x%x) converted to RGBA.", format));
        }
        textureSize[0] = source.getWidth();
        textureSize[1] = source.getHeight();

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, source, 0);
        Gl.instance.checkError();
        if (useMipmaps) {
            Log2.debug("  - Using mipmaps");
            int width = source.getWidth();
            int height = source.getHeight();
            // A 256x64 bitmap gets levels 1 to 8 at 128x32, 64x16, 32x8, 16x4, 8x2, 4x1, 2x1 and
            // 1x1, each scaled from the level before it rather than from level 0.
            int level = 0;
            // Each mip level is the previous one halved, down to 1x1
            while (width > 1 || height > 1) {
                width = Math.max(1, width / 2);
                height = Math.max(1, height / 2);
                level++;
                Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true);
                // When format is GL_RGBA, a level that came out in a different internal format is
                // converted to ARGB_8888 so that it matches level 0.
                if (format != GLUtils.getInternalFormat(bitmap) && format == GL10.GL_RGBA) {
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                }
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);
                Gl.instance.checkError();
                source = bitmap;
            }
        }
        return true;
    }

    /**
     * Decodes with ImageDecoder and uploads level 0 into target, choosing the GL format from
     * decodedImage.format: 8 as luminance, 24 as RGB and any other value as RGBA. The sizes are
     * written only on success, and any exception is swallowed and returns false.
     */
    private boolean decodeStreamToTexture(InputStream inputStream, int target, int[] textureSize, int[] sourceSize) {
        Gl.instance.texParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        boolean result = false;
        try {
            ImageDecoder.DecodedImage decodedImage = new ImageDecoder().decode(inputStream);
            if (decodedImage.format == 8) {
                Gl.instance.texImage2D(target, 0, GL10.GL_LUMINANCE, decodedImage.width, decodedImage.height, 0,
                        GL10.GL_LUMINANCE, GL10.GL_UNSIGNED_BYTE, decodedImage.pixels);
            } else if (decodedImage.format == 24) {
                Gl.instance.texImage2D(target, 0, GL10.GL_RGB, decodedImage.width, decodedImage.height, 0,
                        GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, decodedImage.pixels);
            } else {
                Gl.instance.texImage2D(target, 0, GL10.GL_RGBA, decodedImage.width, decodedImage.height, 0,
                        GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, decodedImage.pixels);
            }
            Gl.instance.checkError();
            result = true;
            textureSize[0] = decodedImage.width;
            textureSize[1] = decodedImage.height;
            sourceSize[0] = decodedImage.width;
            sourceSize[1] = decodedImage.height;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same as the three-argument form, with a budget of 1024 * 1024 pixels.
     */
    public static Bitmap decodeStreamUri(Context ctx, Uri uri) throws IOException {
        return decodeStreamUri(ctx, uri, 1024 * 1024);
    }

    /**
     * Same two-pass sampling as decodeAssetUri, but it reads through
     * ContentResolver.openInputStream; the stream is reopened because the bounds pass consumes it.
     * Returns null when the bounds are zero.
     */
    public static Bitmap decodeStreamUri(Context ctx, Uri uri, int maxTotalPixels) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream ins = ctx.getContentResolver().openInputStream(uri);

        BitmapFactory.decodeStream(ins, null, options);

        if (options.outWidth == 0 || options.outHeight == 0) {
            ins.close();
            return null;
        }

        int maxSize;
        if (Gl.isInitialized()) {
            maxSize = Gl.getMaxTextureSize();
        } else {
            maxSize = 1024;
        }
        int sampleSize = 1;

        if (options.outWidth > options.outHeight) {
            while (options.outWidth / sampleSize > maxSize) {
                sampleSize *= 2;
            }
        } else {
            while (options.outHeight / sampleSize > maxSize) {
                sampleSize *= 2;
            }
        }

        String log = "  - ";
        if (sampleSize > 1) {
            log += "Reduced for glMaxTextureSize: " + sampleSize + " - ";
        }

        int maxSizeSampleSize = sampleSize;
        while ((options.outHeight / sampleSize) * (options.outWidth / sampleSize) > maxTotalPixels) {
            sampleSize++;
        }
        if (sampleSize != maxSizeSampleSize) {
            log += "Reduced for overall size: " + sampleSize + " - ";
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        ins.close();

        ins = ctx.getContentResolver().openInputStream(uri);
        Bitmap sourceBitmap = BitmapFactory.decodeStream(ins, null, options);

        Matrix matrix = new Matrix();
        ins.close();

        Log2.debug(log);
        return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix,
                true);
    }

    /**
     * Defaults are 1024 * 1024 pixels and power-of-two sizing.
     */
    public static boolean copyImageContentToCache(Context ctx, Uri uri, String fileName) {
        return copyImageContentToCache(ctx, uri, fileName, 1024 * 1024, true);
    }

    /**
     * Same flow as copyImageUriToCache, decoding through decodeAssetUri's file descriptor.
     */
    public static boolean copyImageContentToCache(Context ctx, Uri uri, String fileName, int maxTotalPixels,
            boolean limitToSquarePOT) {
        if (uri != null) {
            Log2.info("copyImageContentToCache: " + uri.toString() + " --> " + fileName);
            Bitmap source = null;
            try {
                source = decodeAssetUri(ctx, uri, maxTotalPixels);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return copyBitmapToCache(ctx, source, fileName, limitToSquarePOT);
        }
        return false;
    }

    /**
     * Loads with repeat wrapping rather than clamping.
     */
    public synchronized int loadTexture(String name, boolean useMipmaps)
    {
    	return loadTexture(name, useMipmaps, false);
    }

    /**
     * Returns the existing id when name is already in textures. Otherwise it creates a texture,
     * binds it to GL_TEXTURE_2D and sets filters and wrapping before any data goes in, because the
     * loaders below upload into whatever texture is bound. A failed load still returns the new id,
     * which then holds the placeholder. Synchronized on this instance, as are unloadTexture and
     * unloadAll, so loads and unloads don't interleave.
     */
    public synchronized int loadTexture(String name, boolean useMipmaps, boolean clamp) {
        int result = 0;

        if (isLoaded(name)) {
            Log2.debug("TextureManager already loaded " + name);
            result = getTextureId(name);
        } else {
            Log2.debug("TextureManager reading " + name);

            // genTextures writes the new name into this single int, held in a direct native-order
            // buffer.
            ByteBuffer temp = ByteBuffer.allocateDirect(1 * 4);
            temp.order(ByteOrder.nativeOrder());
            IntBuffer buf = temp.asIntBuffer();

            Gl.instance.genTextures(1, buf);
            result = buf.get(0);

            Gl.instance.bindTexture(GL10.GL_TEXTURE_2D, result);

            // The mipmap filter suits only textures whose smaller levels get uploaded; the DDS,
            // raw, cache and file paths reset the min filter to LINEAR and upload level 0 alone.
            if (useMipmaps) {
                Gl.instance.texParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
            } else {
                Gl.instance.texParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            }

            Gl.instance.texParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            // clamp also decides sizing: the loaders below get !clamp as limitToSquarePOT, so
            // repeating textures are resized to power-of-two sides, which OpenGL ES 2.0 requires
            // for REPEAT wrapping, while clamped ones keep their aspect ratio.
            if (clamp) {
                Gl.instance.texParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                Gl.instance.texParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            } else {
                Gl.instance.texParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
                Gl.instance.texParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
            }
            int[] textureSize = new int[2];
            int[] sourceSize = new int[2];
            boolean success = false;

            // loader.loadInfo gets the first try, and the fallbacks below run only when it reports
            // false.
            success = loader.loadInfo(name, GLES20.GL_TEXTURE_2D, textureSize, sourceSize, useMipmaps);

            if (!success) {
                // look for a drawable, a raw resource or a raw DDS file
                try {
                    int id = AppResources.getResourceId(name, "drawable");
                    int rawId = AppResources.getResourceId(name, "raw");
                    int ddsId = AppResources.getResourceId(name + "_dds", "raw");

                    // The order is a raw resource named name + "_dds", then a drawable, then a raw
                    // resource, then the cache file called name, then name as a file path. The
                    // first resource id found decides, so a failed drawable does not fall through
                    // to the cache or the file.
                    if (ddsId != 0) {
                        success = loadDdsById(ddsId, textureSize, sourceSize);
                    } else if (id != 0) {
                        success = loadDrawableById(id, textureSize, sourceSize, useMipmaps, !clamp);
                    } else if (rawId != 0) {
                        success = loadRawTextureById(rawId, GL10.GL_TEXTURE_2D, textureSize, sourceSize);
                    } else if (!success) {
                        success = loadCachedTexture(name, textureSize, sourceSize, useMipmaps, !clamp);
                        if (!success) {
                            // otherwise, load from file
                            success = loadFromFile(name, textureSize, sourceSize, useMipmaps, !clamp);
                        }
                    }
                } catch (Exception e) {
                    // Any exception here, such as one from a resource lookup, sends the load to
                    // the placeholder.
                    success = false;
                }
            }
            // Success stores the real sizes; failure stores the placeholder's 8x8 as both sizes,
            // with fallback set to true.
            if (success) {
                textures.put(name, new TextureResult(result, GLES20.GL_TEXTURE_2D, textureSize[0], textureSize[1],
                        sourceSize[0], sourceSize[1], false));
            } else {
                Log2.info(" - ERROR: failed to read " + name + ", using default image");
                // couldn't load
                createDefaultTexture(result, GLES20.GL_TEXTURE_2D, textureSize);
                textures.put(name, new TextureResult(result, GLES20.GL_TEXTURE_2D, textureSize[0], textureSize[1],
                        textureSize[0], textureSize[1], true));
            }
        }
        return result;
    }

    /**
     * The keys are copied to an array first because unloadTexture removes entries, and removing
     * from a HashMap while iterating its key set throws ConcurrentModificationException.
     */
    public synchronized void unloadAll() {

        Object[] keys = textures.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            unloadTexture((String) keys[i]);
        }

    }

    public boolean isLoaded(String name) {
        return textures.containsKey(name);
    }

    /**
     * Goes through getResult, so an unknown name is loaded on demand.
     */
    public int getTextureId(String name) {
        return getResult(name).id;
    }

    /**
     * Returns lastResult when name is the same reference as lastName; otherwise it reads the map
     * and remembers the hit. An unknown name is loaded with loadTexture(name), which uses mipmaps
     * and repeat wrapping, and then read back; failed loads store a placeholder, so that read
     * finds an entry.
     */
    public TextureResult getResult(String name) {
        TextureResult result = null;

        if (lastName == name) {
            result = lastResult;
        } else {
            result = textures.get(name);
            if (result != null) {
                lastResult = result;
                lastName = name;
            } else {
                Log2.debug("TextureManager couldn't find texture: " + name + ", attempting load...");
                loadTexture(name);
                result = textures.get(name);

            }
        }

        return result;
    }

    /**
     * Binds with the target stored at load time, loading the name first if needed.
     */
    public void bindTexture(String name) {
        TextureResult result = getResult(name);
        Gl.instance.bindTexture(result.target, result.id);
    }

    /**
     * Deletes the GL texture and removes its entry; returns false when name wasn't loaded.
     */
    public synchronized boolean unloadTexture(String name) {
        boolean result = false;

        if (!isLoaded(name)) {
            Log2.debug("TextureManager doesn't need to unload " + name);
        } else {
            Log2.debug("TextureManager unloading " + name);
            TextureResult tex = textures.get(name);

            ByteBuffer temp = ByteBuffer.allocateDirect(1 * 4);
            temp.order(ByteOrder.nativeOrder());
            IntBuffer buf = temp.asIntBuffer();

            buf.put(tex.id);
            buf.position(0);

            Gl.instance.deleteTextures(1, buf);

            textures.remove(name);

            // Clearing the lookup cache stops getResult from returning the deleted id for this
            // name.
            if (name.equals(lastName)) {
                lastName = null;
                lastResult = null;
            }

            result = true;
        }

        return result;
    }

    /**
     * Loads with mipmaps and repeat wrapping.
     */
    public synchronized int loadTexture(String name) {
        return loadTexture(name, true);
    }

}
