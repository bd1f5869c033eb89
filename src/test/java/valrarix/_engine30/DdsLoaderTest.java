package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DdsLoaderTest {
	/** A DDS file: magic, 124-byte header with the FourCC at byte 84, then dataBytes of blocks. */
	static byte[] dds(String fourCC, int width, int height, int dataBytes) {
		ByteBuffer b = ByteBuffer.allocate(128 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
		b.put("DDS ".getBytes()).putInt(124).putInt(0).putInt(height).putInt(width);
		b.position(84);
		b.put(fourCC.getBytes());
		return b.array();
	}

	@Test
	public void readsDxt1AndDxt5TopLevelAndRejectsOtherFormats() {
		// 10x6 rounds up to 3x2 blocks: 8 bytes each for DXT1, 16 for DXT5
		DdsLoader.DdsImage dxt1 = DdsLoader.load(new ByteArrayInputStream(dds("DXT1", 10, 6, 48)));
		assertEquals(10, dxt1.width);
		assertEquals(6, dxt1.height);
		assertEquals(48, dxt1.data.length);
		assertEquals(0x83F0, dxt1.getGlFormat());

		DdsLoader.DdsImage dxt5 = DdsLoader.load(new ByteArrayInputStream(dds("DXT5", 8, 8, 64)));
		assertEquals(8, dxt5.width);
		assertEquals(8, dxt5.height);
		assertEquals(64, dxt5.data.length);
		assertEquals(0x83F3, dxt5.getGlFormat());

		assertNull(DdsLoader.load(new ByteArrayInputStream(dds("ATI2", 8, 8, 64))));
		// a stream shorter than its blocks
		assertNull(DdsLoader.load(new ByteArrayInputStream(dds("DXT5", 8, 8, 32))));
	}
}
