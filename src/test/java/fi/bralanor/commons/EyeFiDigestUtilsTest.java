/*
 * Checks that the partial integrity digest takes each 512-byte block's internet checksum into an
 * MD5 digest, and that the key bytes added afterwards complete it.
 */
package fi.bralanor.commons;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class EyeFiDigestUtilsTest {

	@Test
	public void integrityDigestIsMd5OfEachBlocksInternetChecksumThenTheKey() {
		// RFC 1071's example words: their one's complement sum is ddf2, so the checksum is 220d
		byte[] block = new byte[512];
		// The rest of the 512-byte block stays zero, and zero words add nothing to a one's
		// complement sum, so the block's checksum is that of these eight bytes.
		byte[] words = { 0x00, 0x01, (byte) 0xf2, 0x03, (byte) 0xf4, (byte) 0xf5, (byte) 0xf6, (byte) 0xf7 };
		System.arraycopy(words, 0, block, 0, words.length);
		String key = "00112233445566778899aabbccddeeff";

		FileMessageDigest digest = new FileMessageDigest();
		digest.setDigestType("MD5");
		EyeFiDigestUtils.calcPartialIntegrityDigest(new ByteArrayInputStream(block), block.length,
				new INETChecksum(), digest);
		digest.update(EyeFiDigestUtils.hexStringToByteArray(key));

		// The expected digest is the MD5 of the two checksum bytes followed by the 16 key bytes,
		// computed in one step.
		assertEquals(EyeFiDigestUtils.md5Hex(EyeFiDigestUtils.hexStringToByteArray("220d" + key)),
				digest.getDigestHex());
	}
}
