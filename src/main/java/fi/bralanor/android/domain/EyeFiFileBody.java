/*
 * Streams an upload file from an EyeFiBufferedInputStream into a multipart request as a binary
 * part, reporting the stream offset to an UploadStatusCallback when each report interval has
 * passed. writeTo either hands buffered data straight to the output with writeAvailable or copies
 * 4 KB chunks with read until end of stream. When writeTo ends, normally or by exception, it
 * reports once more if the interval has passed.
 */
package fi.bralanor.android.domain;

import android.os.SystemClock;
import android.util.Log;

import fi.bralanor.api.domain.UploadStatusCallback;
import fi.bralanor.api.util.EyeFiBufferedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ClosedChannelException;

import org.apache.http.entity.mime.content.AbstractContentBody;

public class EyeFiFileBody extends AbstractContentBody {
    EyeFiBufferedInputStream inputStream;
    String filename;
    /**
     * Counts only bytes copied through the chunk loop, not those sent by writeAvailable.
     */
    long bytesWritten;
    final static private String TAG = "EyeFiFileBody";
	UploadStatusCallback statusCallback;
	/**
	 * Milliseconds between progress reports, read from the callback; stays 0 when no callback is
	 * set.
	 */
	int reportInterval;

    public EyeFiFileBody(EyeFiBufferedInputStream inputStream, String mimeType, String filename) {
        super(mimeType);
        this.inputStream = inputStream;
        this.filename = filename;
        this.bytesWritten = 0;
    }
    
    public EyeFiFileBody(EyeFiBufferedInputStream inputStream, String filename) {
        this(inputStream, "application/octet-stream", filename);
    }
    
    public void setStatusReportCallback( UploadStatusCallback statusCallback ) {
    	this.statusCallback = statusCallback; 
    	// statusCallback must be non-null, since its interval is read at once.
    	reportInterval = statusCallback.getReportInterval();
    }
    
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(inputStream.getFile());
    }

	@Deprecated
    public void writeTo(OutputStream out, int mode) throws IOException {
        writeTo(out);
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
		final int MAX_CHUNK_SIZE = 4 * 1024;

        byte[] tmp = new byte[MAX_CHUNK_SIZE];
        if (out == null) {
            throw new IllegalArgumentException("OutputStream is null");
        }
        
        long nextReportAt = SystemClock.elapsedRealtime() + reportInterval;
        try {
            while (true) {
                try {
                	// The fast path is tried only when more than 4 KB is available. writable
                	// exceeds 4096 only when load() returns more than that, because the other
                	// branch yields exactly 4096; otherwise control falls through to the chunked
                	// read.
                	if ( inputStream.maxAvailable() > MAX_CHUNK_SIZE ) {
                    	// Go straight to the file channel - we have enough buffered data
                    	
                    	int writable = inputStream.available() >= MAX_CHUNK_SIZE ? MAX_CHUNK_SIZE : (int)inputStream.load();
                    	if ( writable > MAX_CHUNK_SIZE ) {
    	                	try {
    	            			inputStream.writeAvailable( out );
    	                	} catch ( IOException ioex ) {
    	                		// An IOException here is passed on to the handler below, which
    	                		// flushes and rethrows it.
    	                		throw ioex;
    	                	}
    	                	// The next deadline is measured from now, so reports are spaced at
    	                	// least reportInterval apart.
    	                	if ( null != statusCallback && nextReportAt < SystemClock.elapsedRealtime() ) {
    	                		nextReportAt = SystemClock.elapsedRealtime() + reportInterval;
    	                		statusCallback.statusReport(inputStream.getOffset());
    	                	}
    	                	continue;
                    	}
                	}
                	
                	// read returns -1 at the end of the stream, which ends the loop.
                	int readChars = inputStream.read(tmp);
                    
                    // End of file reached
                    if ( -1 == readChars ) {
                    	break;
                    }
                    
                    out.write(tmp, 0, readChars );
                    bytesWritten += readChars;
                } catch ( ClosedChannelException cce ) {
                	Log.e(TAG, "Channel closed");
                	throw cce;
                } catch ( IOException ioex ) {
                	Log.e(TAG, "Exception reading file");
	                // Flushes what was already written before rethrowing, so the partial part
	                // reaches the output stream.
	                out.flush();
	        		throw ioex;                	
                }
        		if ( null != statusCallback && nextReportAt < SystemClock.elapsedRealtime() ) {
        			nextReportAt = SystemClock.elapsedRealtime() + reportInterval;
        			statusCallback.statusReport( inputStream.getOffset());
                }
            }
        } finally {
    		// Final report after end of stream or an exception, sent only if the current interval
    		// has elapsed.
    		if ( null != statusCallback && nextReportAt < SystemClock.elapsedRealtime() ) {
    			statusCallback.statusReport(inputStream.getOffset());
            }
        }
        
        try {
        	out.flush();
        } catch ( ClosedChannelException cce ) {
        	Log.e(TAG, "Channel closed");
        	throw cce;
        }
    }

    @Override
    public String getTransferEncoding() {
        return "binary";
    }

    @Override
    public String getCharset() {
        return null;
    }
    
    @Override
    public String getFilename() {
        return filename;
    }

    public File getFile() {
        return inputStream.getFile();
    }

    @Override
    public long getContentLength() {
        // The declared length is the stream's read limit, which the multipart entity adds into its
        // total size.
        return inputStream.getMaxReadLength();
    }
    
}
