package fi.bralanor.android.domain;

import fi.bralanor.api.util.EyeFiBufferedInputStream;
import fi.bralanor.commons.EyeFiDigestUtils;
import fi.bralanor.commons.FileMessageDigest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.content.AbstractContentBody;

/**
 * Implementation of ContentBody that writes the hex digest of the data read
 * through an EyeFiBufferedInputStream, updated with the expected digest.
 * The charset is the platform default unless one is given.
 */
public class IntegrityDigestBody extends AbstractContentBody {

    /**
     * Its digest must already cover all of the data, so writeTo is only meaningful after the
     * stream has been read to the end.
     */
    EyeFiBufferedInputStream stream;
    
    private final Charset charset;
    private String expectedDigest;
    
    /**
     * Creates a new <code>IntegrityDigestBody</code>.
     * @param stream
     * @param charset may be <code>null</code>, in which case the default
     * charset is used
     * @param expectedDigest
     */
    public IntegrityDigestBody(final EyeFiBufferedInputStream stream, final String expectedDigest,
            final String mimeType, final Charset charset) {
        super(mimeType);
        this.stream = stream;
        this.charset = charset != null ? charset : Charset.defaultCharset();
        this.expectedDigest = expectedDigest;
    }
    
    public IntegrityDigestBody (final EyeFiBufferedInputStream stream, final String expectedDigest,  final Charset charset) {
        this (stream, expectedDigest, "text/xml", charset);
    }
    
    public IntegrityDigestBody(final EyeFiBufferedInputStream stream, final String expectedDigest) {
        this (stream, expectedDigest, "text/xml", null);
    }

    /**
     * The mode argument is ignored.
     */
    @Deprecated
    public void writeTo(final OutputStream out, int mode) throws IOException
    {
    	writeTo(out);
    }

    /**
     * Writes bytes from digest of the input string stream to the output stream.
     * @see org.apache.http.entity.mime.content.ContentBody#writeTo(java.io.OutputStream)
     */
    @Override
    public void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("OutputStream is null");
        }
        
        FileMessageDigest dg = stream.getDigest();
        // expectedDigest must be a hex string. It is folded into the stream's digest before the
        // final value is taken.
        dg.update( EyeFiDigestUtils.hexStringToByteArray(expectedDigest) );
        String finalDigest = dg.getDigestHex();
        String msg = "Write digest(" + finalDigest.length() + "): " + finalDigest;
        // Uses the platform default charset, not this.charset. Hex digits are plain ASCII either
        // way.
        out.write(finalDigest.getBytes());
        out.flush();
    }

    /**
     * {@inheritDoc}.
     *
     * @return 8bit.
     */
    @Override
    public String getTransferEncoding() {
        return "8bit";
    }

    /**
     * Returns the character set name.
     *
     * @return {@link java.nio.charset.Charset Charset} name. This method never
     *         returns <code>null</code>.
     */
    @Override
    public String getCharset() {
        return this.charset.name();
    }

    /**
     * {@inheritDoc}.
     *
     * @return 32.
     */
    @Override
    public long getContentLength() {
        // The declared length is fixed, so the hex digest written must be exactly 32 characters.
        return 32;
    }
    
    
    /**
     * Returns a filename associated with this body.
     */
    @Override
    public String getFilename() {
        return null;
    }
    
}
