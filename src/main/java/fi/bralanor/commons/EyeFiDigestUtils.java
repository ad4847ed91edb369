package fi.bralanor.commons;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains EyeFi specific digest functions like file integrity
 * calculations.
 */
public final class EyeFiDigestUtils {
    private static final Logger LOG = LoggerFactory
            .getLogger(EyeFiDigestUtils.class);

    /**
     * Lowercase digits indexed by nibble value 0..15, so hex output is always lowercase.
     */
    static private final char[] HEX_DIGITS = {'0', '1', '2',
        '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Make this final and private so people can't use this class for inheritance or make this class instantiable
     * per no reason.
     */
    private EyeFiDigestUtils() {
        // class cannot be instanced
    }

    /**
     * @param inputString - input string
     * @return String representation of the MD5 hash
     */
    static public String md5Hex(final String inputString) {
        // getBytes() uses the platform default charset, so the hash of non-ASCII text can differ
        // between platforms.
        return md5Hex(inputString.getBytes());
    }

    /**
     * @param bytes - byte array
     * @return Hex representation of the MD5 message digest
     */
    public static String md5Hex(final byte[] bytes) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException e) {
            LOG.error("md5Hex NoSuchAlgorithmException", e);
            // Callers get an empty string instead of an exception when MD5 is unavailable.
            return "";
        }

        digest.reset();

        return toHex(digest.digest(bytes));
    }

    /**
     * @param data - byte array
     * @return String a representation byte array of in hexadecimal
     */
    static public String toHex(final byte[] data) {
        final int l = data.length;

        // Two characters per byte, so {0x1F, 0xA0} becomes "1fa0" and an empty array gives "".
        final char[] out = new char[l << 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // Masking before the shift matters because bytes are signed. Without it, 0xA0 would
            // sign-extend and shift to an index outside 0..15.
            out[j++] = HEX_DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = HEX_DIGITS[0x0F & data[i]];
        }

        return new String(out);
    }

    /**
     * Converts a list of Hex bytes to a byte array
     *
     * @param hex - String representation of the Hex bytes
     * @return byte array representation of the input
     */
    public static byte[] hexStringToByteArray(final String hex) {
        final int len = hex.length();
        // Expects an even number of hex digits in either case. For example, "1fA0" gives {0x1F,
        // (byte) 0xA0}.
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) +
                    Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Calc Integrity Digest
     *
     * @param in    is file input stream which needs to be checked.
     * @param startOffset position in the file where the calculation starts
     * @param length number of bytes to include in the calculation
     * @param mdInteg is message digest structure, which has digest function and
     *              max calculated length
     * @return true if the checksum has been made and stored correctly
     */
    static public boolean calcIntegrityDigest(final FileInputStream in, final long startOffset, final long length,
                                               final FileMessageDigest mdInteg) {
        boolean retval = false;
        long now = 0;
        long nowDone = 0;
        final INETChecksum cGen = new INETChecksum();

        try {
            // A FileInputStream shares its position with its channel, so the reads below start at
            // startOffset.
            in.getChannel().position(startOffset);
        } catch (final FileNotFoundException e) {
            LOG.error("calcIntegrityDigest FileNotFoundException", e);
            return retval;
        } catch (final IOException e) {
            LOG.error("calcIntegrityDigest IOException", e);
            return retval;
        }

        if (LOG.isDebugEnabled()) {
            now = System.currentTimeMillis();
            LOG.debug("EyeFiDigestUtils", "Starting checksum of " + in.hashCode());
        }

        // Read failures inside are only logged, so true is returned whenever positioning
        // succeeded.
        calcPartialIntegrityDigest(in, length, cGen, mdInteg);

        if (LOG.isDebugEnabled()) {
            nowDone = System.currentTimeMillis();
            LOG.debug("EyeFiDigestUtils", "Finished checksum of " + in.hashCode());
        }

        retval = true;

        if (LOG.isDebugEnabled()) {
            // Bytes per millisecond is roughly KB/s. For example, 1,048,576 bytes in 1024 ms
            // reports 1024. If both timestamps are equal, float division yields Infinity rather
            // than throwing.
            final float spend = (float) length / (float) (nowDone - now);
            LOG.debug("EyeFiChecksum", "Checksum computed " + length
                    + " at rate " + spend + " KB/s");
        }

        return retval;
    }

    /**
     * Feeds mdInteg two checksum bytes per 512-byte unit, reading at most 8 KiB at a time. The
     * loop ends once fewer than 512 bytes remain, so such a tail never reaches the digest.
     */
    static public void calcPartialIntegrityDigest(final InputStream in, long length,
                                                   final INETChecksum cGen,
                                                   final FileMessageDigest mdInteg) {
        long bufferLength = 8 * 1024;
        int bytesRead;
        byte[] buffer = null;

        final byte[] foo = new byte[2];

        // input for cGen, read in 512 byte intervals
        final byte[] digUnit = new byte[512];

        // Read file by chunks of buffer_length bytes
        while (length >= 512) {
            // The last chunk shrinks to the remaining length. For example, 20,000 bytes are read
            // as 8192, 8192, then 3616.
            if (bufferLength > length) {
                bufferLength = length;
            }

            if ((buffer == null) || (bufferLength != buffer.length)) {
                buffer = new byte[(int) bufferLength];
            }

            bytesRead = readBytes(in, buffer);

            length -= bytesRead;

            // End of stream and read errors come back as 0, so this break is what stops the loop
            // when length no longer decreases.
            if (bytesRead < 512) {
                // in case, read less than 512 bytes (usually only the
                // last packet)
                break;
            }

            if (!cGen.isNative()) {
                for (int i = 0; i < bytesRead; i += 512) {
                    // read 512 byte boundary for cGen, zero padding a short last unit
                    final int unit = Math.min(512, bytesRead - i);
                    System.arraycopy(buffer, i, digUnit, 0, unit);
                    Arrays.fill(digUnit, unit, 512, (byte) 0);

                    // Keeps the one's complement of the checksum as 16 bits. An 8192-byte chunk
                    // yields 16 units, which is 32 bytes for mdInteg.
                    final int crc16 = ~cGen.checksum(digUnit, 0, digUnit.length) & 0x0000FFFF;

                    // must be big endian no matter what
                    // byte 0 = MSB, byte 1 = LSB
                    foo[1] = (byte) (crc16 & 0x000000FF);
                    // Big-endian order means 0x1234 is stored as {0x12, 0x34}.
                    foo[0] = (byte) ((crc16 & 0x0000FF00) >>> 8);

                    mdInteg.update(foo);
                }
            }
            else {
                // allocate space for all of the digests.
                final byte[] digest = new byte[2 * (int) ((bytesRead
                        + (512 - 1))
                        / 512)];

                // Use the native checksum routine
                for (int i = 0; i < bytesRead; i += bufferLength) {
                    // bytesRead never exceeds bufferLength, so this loop body runs once per chunk.
                    // The digest array holds 2 bytes per 512-byte unit, rounded up, so 1000 bytes
                    // needs 4.
                    cGen.calcSum16Array(buffer, 0, bytesRead, digest);
                    mdInteg.update(digest);
                }
            }
        } // end of the while loop
    }

    /**
     * Read data from file to buffer for checksum computation
     *
     * @param in - input file
     * @param buffer - buffer to fill
     * @return number of bytes successfully read
     */
    static private int readBytes(final InputStream in, final byte[] buffer) {
        int bytesRead = 0;

        try {
            // One read may return fewer bytes than the buffer holds. Both -1 and exceptions map to
            // 0 for the caller.
            bytesRead = in.read(buffer);
            if (bytesRead == -1) {
                bytesRead = 0;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("calcIntegrityDigest Unable read additional bytes");
                }
            }
        } catch (final FileNotFoundException e) {
            bytesRead = 0;
            LOG.error("readBytes FileNotFoundException", e);
        } catch (final IOException e) {
            bytesRead = 0;
            LOG.error("readBytes IOException", e);
        }

        return bytesRead;
    }

}
