package fi.bralanor.card.utils;

import java.util.regex.Pattern;

/**
 * Forms of the values the card protocol carries. Callers lowercase the input first.
 */
public final class EyeFiReceiverConstants {

	/** cnonce, snonce, credential and file signature: 32 hex digits */
	public static final Pattern SIGNATURE_CNONCE_CREDENTIAL_PATTERN = Pattern.compile("^[0-9a-f]{32}$");

	/** MAC address as 12 hex digits, one group per byte */
	public static final Pattern MAC_PATTERN = Pattern
			.compile("^([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})$");

	private EyeFiReceiverConstants() {
	}
}
