/*
 * Packs a type char into the bits of a long file id from bit 62 upward, and splits them apart
 * again. For example, type 1 and id 5 encode to (1 << 62) | 5.
 */
package fi.bralanor.android.utils;

public class MimeType {
	public char type;

	
	public static final long encodeFileId(long fileId, char type) {
		return  ((long)type << 62 ) | fileId;
	}
	
	public static final long encodeFileId(long fileId, MimeType type) {
		return  ((long)type.type << 62 ) | fileId;
	}
	
	/**
	 * Writes the type into the given holder and returns the masked id.
	 */
	public static final long decodeFileId(long fullFileId, MimeType type) {
		type.type = (char)(fullFileId >>> 62);
		return 0x1fffffffffffffffL & fullFileId;
	}
	
	public static final long decodeFileId(long fullFileId) {
		return 0x1fffffffffffffffL & fullFileId;
	}
	
	public static final char decodeMimeType(long fullFileId) {		
		return (char)(fullFileId >>> 62);
	}

}
