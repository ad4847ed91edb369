/*
 * Wraps a java.security.MessageDigest and caps the bytes it receives at maxLength, counting them
 * in currentFileLength. messageDigest stays null until setDigestType succeeds, and update, reset
 * and digest all dereference it. EyeFiDigestUtils.calcPartialIntegrityDigest feeds it checksum
 * bytes.
 */
package fi.bralanor.commons;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileMessageDigest {

	private MessageDigest	messageDigest;
	private final Logger	LOG	= LoggerFactory.getLogger(FileMessageDigest.class);

	private long			maxLength, currentFileLength;

	// /////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	// /////////////////////////////////////////////////////////////////////////
	public FileMessageDigest() {
		// Long.MAX_VALUE leaves the byte count effectively unbounded.
		maxLength = Long.MAX_VALUE;
		currentFileLength = 0;
	}

	public FileMessageDigest(long maxLength) {
		this.maxLength = maxLength;
		currentFileLength = 0;
	}

	// /////////////////////////////////////////////////////////////////////////
	// MESSAGE DIGEST AND FILE OPERATIONS
	// /////////////////////////////////////////////////////////////////////////

	public boolean setDigestType(String digest_type) {
		boolean retval = false;

		try {
			messageDigest = MessageDigest.getInstance(digest_type);

			messageDigest.reset();

			retval = true;
		}
		catch (NoSuchAlgorithmException e) {
			LOG.error("setDigestType NoSuchAlgorithmException", e);
			// On an unknown algorithm name, any digest set earlier is discarded and false is
			// returned.
			messageDigest = null;
		}

		return retval;
	}

	/**
	 * Clears only the digest state. currentFileLength keeps its count, so bytes fed earlier still
	 * count toward the cap.
	 */
	public void reset() {
		messageDigest.reset();
	}

	public void update(byte input) {
		// A byte past the cap is dropped without changing the count.
		if ((currentFileLength + 1) <= maxLength) {
			currentFileLength++;
			messageDigest.update(input);
		}
	}

	public void update(byte[] input) {
		update(input, 0, input.length);
	}

	public void update(byte[] input, int offset, int len) {
		// Truncates to the room that is left. With maxLength 10 and 8 bytes counted, a 5-byte
		// update digests only the first 2 bytes and the count becomes 10.
		if ((currentFileLength + len) > maxLength) {
			len = (int) (maxLength - currentFileLength);
		}

		currentFileLength += len;

		messageDigest.update(input, offset, len);
	}

	/**
	 * MessageDigest.digest() resets the digest, so call either getDigestHex or digest once per
	 * computation.
	 */
	public String getDigestHex() {
		return EyeFiDigestUtils.toHex(messageDigest.digest());
	}

	public byte[] digest() {
		return messageDigest.digest();
	}

	// /////////////////////////////////////////////////////////////////////////
	// GETTER TO SETTER OPERATIONS
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * @return the messageDigest
	 */
	public MessageDigest getDigest() {
		return messageDigest;
	}

	/**
	 * @param maxLength
	 *            the maxLength to set
	 */
	public void setMaxLength(long maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * @return the currentFileLength
	 */
	public long getCurrentFileLength() {
		return currentFileLength;
	}

	/**
	 * @param currentFileLength
	 *            the currentFileLength to set
	 */
	public void setCurrentFileLength(long currentFileLength) {
		this.currentFileLength = currentFileLength;
	}

}
