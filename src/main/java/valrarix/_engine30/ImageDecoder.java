package valrarix._engine30;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Decodes uncompressed TGA images: true colour (type 2, 24 or 32 bits) and grey (type 3, 8 bits).
 * Rows come out top-down and BGR(A) pixels as RGB(A).
 */
public class ImageDecoder {

    public static class DecodedImage {
        /**
         * Bits per pixel: 8, 24 or 32.
         */
        public int format;
        public int width;
        public int height;
        public ByteBuffer pixels;
    }

    public DecodedImage decode(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        byte[] header = new byte[18];
        in.readFully(header);
        int idLength = header[0] & 0xff;
        int colorMapType = header[1] & 0xff;
        int imageType = header[2] & 0xff;
        int colorMapLength = (header[5] & 0xff) | ((header[6] & 0xff) << 8);
        int colorMapEntryBits = header[7] & 0xff;
        int width = (header[12] & 0xff) | ((header[13] & 0xff) << 8);
        int height = (header[14] & 0xff) | ((header[15] & 0xff) << 8);
        int bits = header[16] & 0xff;
        boolean topDown = (header[17] & 0x20) != 0;

        if (!(imageType == 3 && bits == 8) && !(imageType == 2 && (bits == 24 || bits == 32))) {
            throw new IOException("Unsupported TGA: type " + imageType + ", " + bits + " bits");
        }
        // The image id and any colour map come before the pixels.
        in.readFully(new byte[idLength + (colorMapType != 0 ? colorMapLength * ((colorMapEntryBits + 7) / 8) : 0)]);

        int bytesPerPixel = bits / 8;
        int rowSize = width * bytesPerPixel;
        byte[] data = new byte[rowSize * height];
        for (int row = 0; row < height; row++) {
            in.readFully(data, (topDown ? row : height - 1 - row) * rowSize, rowSize);
        }
        if (bytesPerPixel > 1) {
            for (int i = 0; i < data.length; i += bytesPerPixel) {
                byte b = data[i];
                data[i] = data[i + 2];
                data[i + 2] = b;
            }
        }

        DecodedImage image = new DecodedImage();
        image.format = bits;
        image.width = width;
        image.height = height;
        image.pixels = EngineUtils.newByteBuffer(data.length);
        image.pixels.put(data);
        image.pixels.position(0);
        return image;
    }
}
