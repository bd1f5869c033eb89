/*
 * Reads a block-compressed DDS texture from a stream into a byte array, along with its width,
 * height, mip count and a format code. read walks the little-endian header in file order. It takes
 * the format from the legacy fourCC or, when that names the extended header, from the extra header
 * that follows. Only three format codes are accepted, and only the top-level image data is read.
 * load wraps this and returns null on any failure.
 */
package valrarix._engine30;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DdsLoader {

    /**
     * Packs four characters with the first in the lowest byte, matching the value the header
     * yields after byte reversal.
     */
    private static int makeFourCC(char a, char b, char c, char d) {
        int v = 0;
        v |= a;
        v |= b << 8;
        v |= c << 16;
        v |= d << 24;
        return v;
    }

    private static final int fourccDxt1 = makeFourCC('D', 'X', 'T', '1');
    private static final int fourccDxt2 = makeFourCC('D', 'X', 'T', '2');
    private static final int fourccDxt3 = makeFourCC('D', 'X', 'T', '3');
    private static final int fourccDxt4 = makeFourCC('D', 'X', 'T', '4');
    private static final int fourccDxt5 = makeFourCC('D', 'X', 'T', '5');
    private static final int fourccDx10 = makeFourCC('D', 'X', '1', '0');

    public static class DdsImage {
        public byte[] data;
        public int width, height, mipLevels, format;

        private void readHeader(DataInputStream in) throws IOException {
            in.readInt(); //size
            in.readInt(); //flags
            // DataInputStream reads big-endian, so each field is byte-reversed into the file's
            // little-endian value.
            height = Integer.reverseBytes(in.readInt());
            width = Integer.reverseBytes(in.readInt());
            in.readInt(); //linear size
            in.readInt(); //depth
            mipLevels = Integer.reverseBytes(in.readInt());
            // Skips the eleven reserved words between the mip count and the pixel format.
            for (int n = 0; n < 11; ++n) in.readInt();
            readPixelFormat(in);
            in.readInt(); //caps
            in.readInt(); //caps2
            in.readInt(); //caps3
            in.readInt(); //caps4
            in.readInt(); //reserved2
        }

        private void readPixelFormat(DataInputStream in) throws IOException {
            in.readInt(); //size
            in.readInt(); //flags
            format = Integer.reverseBytes(in.readInt());
            in.readInt(); //rgbBits
            in.readInt(); //rBitMask
            in.readInt(); //gBitMask
            in.readInt(); //bBitMask
            in.readInt(); //aBitMask
        }

        private void readDx10Format(DataInputStream in) throws IOException {
            format = Integer.reverseBytes(in.readInt());
            in.readInt(); //resource dim
            in.readInt(); //misc flags
            in.readInt(); //array size
            in.readInt(); //misc flags 2
        }

        /**
         * Returns 0 for any format code other than the three accepted ones.
         */
        public int getGlFormat() {
            if (71 == format) {
                return 0x83F0;
            } else if (74 == format) {
                return 0x83F2;
            } else if (77 == format) {
                return 0x83F3;
            }
            return 0;
        }

        public void read(DataInputStream in) throws IOException {
            Integer.reverseBytes(in.readInt()); //magic
            readHeader(in);

            if (fourccDx10 == format) {
                readDx10Format(in);
            } else {
                // Legacy fourCCs are folded into the codes the extended header uses: DXT1 to 71,
                // DXT2 and DXT3 to 74, DXT4 and DXT5 to 77. Any other value passes through and is
                // rejected below.
                format = (fourccDxt1 == format) ? 71 : format;
                format = (fourccDxt2 == format) ? 74 : format;
                format = (fourccDxt3 == format) ? 74 : format;
                format = (fourccDxt4 == format) ? 77 : format;
                format = (fourccDxt5 == format) ? 77 : format;
            }
            boolean compressed = (71 == format) || (74 == format) || (77 == format);
            if (!compressed) {
                EngineUtils.log("Unsupported DDS format: " + format);
                throw new RuntimeException();
            }
            int blockSize = (71 == format) ? 8 : 16;
            // Data is stored in 4×4 blocks, rounded up, with at least one block per side; a 10×6
            // image in format 71 takes 8 × 3 × 2 = 48 bytes.
            int sizeBytes = blockSize * Math.max(1, (width + 3) / 4) * Math.max(1, (height + 3) / 4);
            data = new byte[sizeBytes];
            in.readFully(data);
        }
    }

    public static DdsImage load(InputStream input) {
        DdsImage image = new DdsImage();
        try {
            image.read(new DataInputStream(input));
        } catch (Exception e) {
            // Covers the unsupported-format exception and a stream that ends before the header or
            // data is complete.
            image = null;
        }
        return image;
    }
}
