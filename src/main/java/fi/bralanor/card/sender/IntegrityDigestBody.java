/*
 * Supplies a multipart body part whose content is a hex digest: it adds the bytes decoded from a
 * given hex string to the digest held by an EyeFiBufferedInputStream and writes the resulting hex.
 * The shorter constructors default the MIME type to text/xml, and a null charset falls back to the
 * platform default.
 */
package fi.bralanor.card.sender;

import fi.bralanor.api.util.EyeFiBufferedInputStream;
import fi.bralanor.commons.EyeFiDigestUtils;
import fi.bralanor.commons.FileMessageDigest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.content.AbstractContentBody;

public class IntegrityDigestBody extends AbstractContentBody {

	EyeFiBufferedInputStream stream;
	private final Charset charset;
	private final String hexDigest;

	public IntegrityDigestBody(final EyeFiBufferedInputStream stream,
							   final String hexDigest,
							   final String mimeType,
							   final Charset charset) {
		super(mimeType);

		this.stream = stream;
		this.charset = charset != null ? charset : Charset.defaultCharset();
		this.hexDigest = hexDigest;

	}

	public IntegrityDigestBody(final EyeFiBufferedInputStream stream, final String hexDigest, final Charset charset) {
		this(stream, hexDigest, "text/xml", charset);
	}

	public IntegrityDigestBody(final EyeFiBufferedInputStream stream, final String hexDigest) {
		this(stream, hexDigest, "text/xml", null);
	}

	@Deprecated
	public void writeTo(final OutputStream out, final int mode) throws IOException {
		writeTo(out);
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("OutputStream is null");
		}

		// The stream's digest is used in whatever state it holds at this moment, with the decoded
		// hex bytes added after that state.
		FileMessageDigest digest = stream.getDigest();
		digest.update(EyeFiDigestUtils.hexStringToByteArray(hexDigest));
		// getBytes uses the platform charset rather than the stored one, but hex digits are ASCII,
		// so any ASCII-compatible charset gives the same bytes.
		out.write(digest.getDigestHex().getBytes());
		out.flush();
	}

	@Override
	public String getTransferEncoding() {
		return "8bit";
	}

	@Override
	public String getCharset() {
		return this.charset.name();
	}

	@Override
	public long getContentLength() {
		// Fixed at 32, the hex length of a 16-byte digest, so the declared size matches only when
		// the digest is that long.
		return 32;
	}

	@Override
	public String getFilename() {
		return null;
	}

}
