/*
 * Builds a 512-byte ustar header from field offsets and text values, and checks that
 * EyeFiTarHeader reads its size and modification time from it, writes the same bytes back, and
 * refuses a header whose size field was changed.
 */
package fi.bralanor.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EyeFiTarHeaderTest {

	/** The header GNU tar wrote (--format=ustar) for a 70000 byte photo.jpg, field by field. */
	private static byte[] gnuTarHeader() {
		// The fields alternate a byte offset and the text stored there, and bytes not named stay
		// zero; the size at 124 is octal 210560, which is 70000, and the checksum text sits at
		// 148.
		Object[] fields = { 0, "photo.jpg", 100, "0000644", 108, "0000143", 116, "0000143", 124, "00000210560",
				136, "14524770400", 148, "013554\0 ", 156, "0", 257, "ustar\0" + "00", 265, "nobody", 297, "nobody",
				329, "0000000", 337, "0000000" };
		byte[] header = new byte[512];
		for (int i = 0; i < fields.length; i += 2) {
			byte[] value = ((String) fields[i + 1]).getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(value, 0, header, (Integer) fields[i], value.length);
		}
		return header;
	}

	@Test
	public void tarHeaderSurvivesBytesToHeaderToBytes() {
		byte[] bytes = gnuTarHeader();
		EyeFiTarHeader header = new EyeFiTarHeader(bytes);
		assertEquals(70000, header.getSize());
		assertEquals(1700000000L, header.getMtime());
		// Writing back the parsed header must give all 512 bytes unchanged, including the checksum
		// and the zero padding.
		assertArrayEquals(bytes, header.getBytes());
	}

	@Test(expected = IllegalArgumentException.class)
	public void corruptTarHeaderIsRefused() {
		byte[] bytes = gnuTarHeader();
		// Bumping one octal digit of the size field without touching the checksum at 148 must make
		// the constructor throw IllegalArgumentException.
		bytes[130]++; // a digit of the size
		new EyeFiTarHeader(bytes);
	}
}
