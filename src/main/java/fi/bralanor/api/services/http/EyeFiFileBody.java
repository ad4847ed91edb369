/*
 * Supplies one multipart part whose bytes come from an EyeFiBufferedInputStream. writeTo copies
 * that stream to the output until read returns -1 and then flushes. It copies through a 4096-byte
 * buffer, or lets the stream write a larger loaded block itself. The reported length and file both
 * come from the same stream.
 */
package fi.bralanor.api.services.http;

import fi.bralanor.api.util.EyeFiBufferedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ClosedChannelException;

import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A body part that is enclosed into a multipart entity. The part consists of
 * Open InputStream that is used for transport.
 */
public class EyeFiFileBody extends AbstractContentBody {
    private final Logger logger =  LoggerFactory.getLogger(EyeFiFileBody.class);
    EyeFiBufferedInputStream stream;
    String fileName;

    /**
     * Creates a new EyefiFIleBody.
     *
     */
    public EyeFiFileBody(EyeFiBufferedInputStream stream, final String mimeType, String fileName) {
        super(mimeType);
        this.stream = stream;
        this.fileName = fileName;
    }
    public EyeFiFileBody(EyeFiBufferedInputStream stream, final String fileName) {
        this(stream, "application/octet-stream", fileName);
    }

    /**
     * Opens a new FileInputStream on the backing file on every call, so its position does not
     * depend on the stream writeTo reads; the caller closes it.
     */
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(stream.getFile());
    }

    /**
     * The mode argument is ignored.
     */
    @Deprecated
    public void writeTo(final OutputStream out, int mode) throws IOException {
        writeTo(out);
    }

    public void writeTo(final OutputStream out) throws IOException {
        byte [] tmp = new byte[4096];
        int l;


        if (out == null) {
            throw new IllegalArgumentException("OutputStream is null");
        }
        while (true) {
            try {
                // The direct path runs only when the stream could hold more than 4096 bytes,
                // available() is below 4096, and load() then reports more than 4096. With
                // available() at 4096 or above, the ternary yields 4096, which fails the test, so
                // the bytes go through read(tmp).
                if ( (stream.maxAvailable() > tmp.length) &&
                     (stream.available() < tmp.length ?
                     (int) stream.load() : tmp.length) > tmp.length) {
                    // more than one buffer is ready, let the stream write it directly
                    try {
                        stream.writeAvailable(out);
                    } catch (IOException ioex) {
                        // A failure in the direct write is passed on to the caller.
                        throw ioex;
                    }
                    continue;
                }
                l = stream.read(tmp);
            } catch (ClosedChannelException c) {
                logger.error("EyeFiFileBody: Channel closed " + c);
                // ClosedChannelException is caught before the general IOException, so a closed
                // channel is rethrown without flushing out.
                throw c;
            } catch (IOException ex) {
                logger.error("EyeFiFileBody: Exception reading file" + ex);
                out.flush();
                throw ex;
            }
            // End of stream flushes out and returns; nothing here closes out or the stream.
            if (l == -1) {
                try {
                    out.flush();
                } catch (ClosedChannelException c) {
                    logger.error("EyeFiFileBody: Channel closed " + c);
                    throw c;
                }
                return;
            }
            try {
                out.write(tmp, 0, l);
            } catch (ClosedChannelException c) {
                logger.error("EyeFiFileBody: Channel closed " + c);
                throw c;
            }
        }
    }

    public String getTransferEncoding() {
        return MIME.ENC_BINARY;
    }
    public String getCharset() {
        return null;
    }
    public String getFilename() {
        // The name gets a leading "@", so "photo.jpg" is reported as "@photo.jpg".
        return "@" + fileName;
    }
    public File getFile() {
        return stream.getFile();
    }
    /**
     * The stream's maximum read length is reported, not the file's size.
     */
    public long getContentLength() {
        return stream.getMaxReadLength();
    }



}
