package fi.bralanor.commons;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One 512 byte tar header block in the POSIX ustar format. Numbers are zero padded, NUL
 * terminated octal text.
 */
public class EyeFiTarHeader {
	private static final Logger LOG = LoggerFactory.getLogger(EyeFiTarHeader.class);

	private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

	// field offsets and lengths of the header block
	private static final int NAME = 0, NAME_LEN = 100;
	private static final int MODE = 100, UID = 108, GID = 116, ID_LEN = 8;
	private static final int SIZE = 124, MTIME = 136, TIME_LEN = 12;
	private static final int CHKSUM = 148;
	private static final int TYPEFLAG = 156;
	private static final int MAGIC = 257;
	private static final int UNAME = 265, GNAME = 297, OWNER_LEN = 32;
	private static final int DEVMAJOR = 329, DEVMINOR = 337;

	private static final int BLOCK_SIZE = 512;

	private String name = "";
	private int mode;
	private int uid;
	private int gid;
	private long size;
	private long mtime;
	private byte typeflag;
	private String uname = "";
	private String gname = "";

	public EyeFiTarHeader() {
	}

	/**
	 * Reads a header block.
	 *
	 * @throws IllegalArgumentException if the block is not 512 bytes or its checksum is wrong
	 */
	public EyeFiTarHeader(byte[] header) {
		if (header == null || header.length != BLOCK_SIZE) {
			throw new IllegalArgumentException("A tar header is " + BLOCK_SIZE + " bytes");
		}
		if (readOctal(header, CHKSUM, ID_LEN) != checksum(header)) {
			throw new IllegalArgumentException("Tar header checksum mismatch");
		}
		name = readString(header, NAME, NAME_LEN);
		mode = (int) readOctal(header, MODE, ID_LEN);
		uid = (int) readOctal(header, UID, ID_LEN);
		gid = (int) readOctal(header, GID, ID_LEN);
		size = readOctal(header, SIZE, TIME_LEN);
		mtime = readOctal(header, MTIME, TIME_LEN);
		typeflag = header[TYPEFLAG];
		uname = readString(header, UNAME, OWNER_LEN);
		gname = readString(header, GNAME, OWNER_LEN);
	}

	/**
	 * @return the 512 byte header block with its checksum
	 */
	public byte[] getBytes() {
		byte[] header = new byte[BLOCK_SIZE];
		writeString(header, NAME, NAME_LEN, name);
		writeOctal(header, MODE, ID_LEN, mode);
		writeOctal(header, UID, ID_LEN, uid);
		writeOctal(header, GID, ID_LEN, gid);
		writeOctal(header, SIZE, TIME_LEN, size);
		writeOctal(header, MTIME, TIME_LEN, mtime);
		header[TYPEFLAG] = typeflag;
		// magic "ustar", NUL, version "00"
		writeString(header, MAGIC, ID_LEN, "ustar\0" + "00");
		writeString(header, UNAME, OWNER_LEN, uname);
		writeString(header, GNAME, OWNER_LEN, gname);
		writeOctal(header, DEVMAJOR, ID_LEN, 0);
		writeOctal(header, DEVMINOR, ID_LEN, 0);
		// six digits, NUL, space
		writeOctal(header, CHKSUM, 7, checksum(header));
		header[CHKSUM + 7] = ' ';
		return header;
	}

	/**
	 * Sum of the unsigned header bytes, counting the checksum field as spaces.
	 */
	private static long checksum(byte[] header) {
		long sum = 0;
		for (int i = 0; i < BLOCK_SIZE; i++) {
			sum += (i >= CHKSUM && i < CHKSUM + ID_LEN) ? ' ' : header[i] & 0xFF;
		}
		return sum;
	}

	private static long readOctal(byte[] header, int offset, int length) {
		long value = 0;
		for (int i = offset; i < offset + length && header[i] != 0; i++) {
			if (header[i] >= '0' && header[i] <= '7') {
				value = (value << 3) + (header[i] - '0');
			}
		}
		return value;
	}

	private static void writeOctal(byte[] header, int offset, int length, long value) {
		String octal = Long.toOctalString(value);
		// zero padded to fill the field but its closing NUL
		for (int i = octal.length(); i < length - 1; i++) {
			octal = "0" + octal;
		}
		writeString(header, offset, length, octal);
	}

	private static String readString(byte[] header, int offset, int length) {
		int end = offset;
		while (end < offset + length && header[end] != 0) {
			end++;
		}
		return new String(header, offset, end - offset, LATIN_1);
	}

	private static void writeString(byte[] header, int offset, int length, String value) {
		byte[] bytes = value.getBytes(LATIN_1);
		System.arraycopy(bytes, 0, header, offset, Math.min(bytes.length, length));
	}

	public void debugPrint() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("tar header: name=" + name + " mode=" + Integer.toOctalString(mode) + " uid=" + uid
					+ " gid=" + gid + " size=" + size + " mtime=" + mtime + " typeflag=" + (char) typeflag
					+ " uname=" + uname + " gname=" + gname);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * @return the modification time in seconds
	 */
	public long getMtime() {
		return mtime;
	}

	public void setMtime(long mtime) {
		this.mtime = mtime;
	}

	/**
	 * A ustar header has no access time, so this is not kept.
	 */
	public void setAtime(long atime) {
	}

	/**
	 * A ustar header has no change time, so this is not kept.
	 */
	public void setCtime(long ctime) {
	}

	public void setTypeflag(byte typeflag) {
		this.typeflag = typeflag;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public void setGname(String gname) {
		this.gname = gname;
	}
}
