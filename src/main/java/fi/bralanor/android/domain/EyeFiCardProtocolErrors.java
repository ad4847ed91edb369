/*
 * Holds byte status codes for tar processing: zero means success, and each failure has a distinct
 * negative value from -1 to -11. Implementers such as EyeFiTarProcessor use the names unqualified.
 */
package fi.bralanor.android.domain;

public interface EyeFiCardProtocolErrors {
	//Status values of the tar file processing
	public static final byte EYEFI_CARD_SUCCESS = 0x0;
	public static final byte EYEFI_CARD_ERROR_IOEXCEPTION = -0x1;
	public static final byte EYEFI_CARD_ERROR_NO_OUTFILE = -0x2;
	public static final byte EYEFI_CARD_ERROR_NO_OUTSTREAM = -0x3;
	public static final byte EYEFI_CARD_ERROR_SEEK_OUT = -0x4;
	public static final byte EYEFI_CARD_ERROR_SEEK_IN = -0x5;
	public static final byte EYEFI_CARD_ERROR_TAR_HEADER = -0x6;
	public static final byte EYEFI_CARD_ERROR_IMAGE_COPY = -0x7;
	public static final byte EYEFI_CARD_ERROR_FILE_TOO_SHORT = -0x8;
	public static final byte EYEFI_CARD_ERROR_FILE_IO = -0x9;
	public static final byte EYEFI_CARD_ERROR_INTEGRITY_CHECK = -0xA;
	public static final byte EYEFI_CARD_ERROR_NO_DESTINATION = -0xB;

}
