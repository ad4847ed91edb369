/*
 * Serves a file as a stream in chunks capped by a quota, keeping a running digest of every byte
 * that enters its own buffer. Data comes from readChunkBytes, which positions the file channel and
 * fills buffer. It is held between bufferPosition and bufferLimit and leaves through either read
 * method or the load and writeAvailable pair. offset tracks the next logical byte to fetch, while
 * totalRead counts bytes handed out against maxReadLength until resetReadLength clears it. In
 * upsync mode the logical stream is a tar entry: a generated header, the file bytes, then zero
 * padding. setPosition rebuilds the digest for a resume by rereading everything before the new
 * offset.
 */
package fi.bralanor.api.util;

import fi.bralanor.api.IUploadContinueCallback;
import fi.bralanor.api.domain.UploadStatusCallback;
import fi.bralanor.commons.EyeFiDigestUtils;
import fi.bralanor.commons.EyeFiTarHeader;
import fi.bralanor.commons.FileMessageDigest;
import fi.bralanor.commons.INETChecksum;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The overridden read paths use buffer and the fields below, not the superclass buffer.
 */
public final class EyeFiBufferedInputStream extends BufferedInputStream {

    /**
     * When true, updateDigest also routes bytes through checksum; set it through setAgentMode so
     * that checksum exists before the first read.
     */
    boolean agentMode;

    /**
     * This switches readChunkBytes to the tar layout, where logical offsets below 512 are header
     * space and file byte 0 sits at logical offset 512.
     */
    boolean upsync;

    private final Logger logger = LoggerFactory.getLogger(EyeFiBufferedInputStream.class);

    /**
     * Sized once from chunkSize, so no refill reads more than its length.
     */
    byte[] buffer;

    FileMessageDigest digest;

    File file;

    FileInputStream fileInputStream;

    /**
     * It comes from fileInputStream, so positioning it moves where fileInputStream.read starts;
     * readChunkBytes relies on this to read at any offset.
     */
    FileChannel fileChannel;

    INETChecksum checksum;

    private String fileName;

    /**
     * This is the logical position just past the last byte loaded into buffer, not past the last
     * byte handed out, and getOffset reports it.
     */
    long offset;

    /**
     * The quota of bytes handed out between calls to resetReadLength starts at chunkSize.
     */
    int maxReadLength;

    /**
     * Counts bytes handed out since the last resetReadLength; the read methods stop returning data
     * once it reaches maxReadLength.
     */
    int totalRead;

    /**
     * Unread bytes run from buffer[bufferPosition] up to bufferLimit; a bufferLimit of -1 marks a
     * failed or finished refill and makes both read methods return -1 afterwards.
     */
    int bufferPosition;

    int bufferLimit;

    /**
     * Remembers the last stream given to writeAvailable, so that closeOutput can close it.
     */
    private OutputStream outputStream = null;

    IUploadContinueCallback continueCheckCallback;

    UploadStatusCallback statusCallback;

    /**
     * inputStream is cast to FileInputStream and its channel is used for every read, so any other
     * type throws ClassCastException; it is expected to read f, because f.length() bounds every
     * read. Nothing is read until setPosition, read or load is called.
     */
    public EyeFiBufferedInputStream(File f, InputStream inputStream, int chunkSize) throws NoSuchAlgorithmException {
        super(inputStream, chunkSize);
        file = f;
        fileInputStream = (FileInputStream) inputStream;
        fileChannel = fileInputStream.getChannel();
        digest = new FileMessageDigest();
        digest.setDigestType("MD5");
        buffer = new byte[chunkSize];
        bufferPosition = 0;
        offset = 0;
        this.maxReadLength = chunkSize;
        totalRead = 0;
    }
    
    public void setContinueCheckCallback(IUploadContinueCallback callback) { 
        this.continueCheckCallback = callback;
    }

    public void setStatusCallback(UploadStatusCallback callback) { 
        this.statusCallback = callback;
    }

    /**
     * Only fileInputStream is closed, and an IOException is logged rather than thrown, so callers
     * cannot tell a failed close from a good one.
     */
    public void close() {
        try {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        } catch (IOException ex) {
            logger.error("close IOException", ex);
        }
    }

    public void closeOutput() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException ex) {
            logger.error("closeOutput IOException", ex);
        }
    }

    public void setDigestCalc(boolean v) {
    }

    /**
     * Returns the remaining quota; for example, maxReadLength 4096 after 1000 bytes handed out
     * gives 3096.
     */
    public int maxAvailable() {
        return maxReadLength - totalRead;
    }

    /**
     * Sends every unread buffered byte to os in one write and counts it as handed out, so it pairs
     * with load, which fills the buffer that this drains. With bufferPosition 40 and bufferLimit
     * 100 it writes 60 bytes and leaves the buffer empty; calling it again before another load
     * throws.
     */
    public int writeAvailable(OutputStream os) throws IOException {
        if (bufferLimit - bufferPosition <= 0) {
            throw new IOException("Invalid number of bytes to write");
        }
        if (continueCheckCallback != null) {
            // A false answer from the callback aborts before any byte is written.
            if (!continueCheckCallback.continueOrThrow()) { 
                throw new IOException("Request to terminate");
            }
        }
        outputStream = os;
        int numBytesToWrite = (bufferLimit - bufferPosition);
        outputStream.write(buffer, bufferPosition, numBytesToWrite);
        totalRead += numBytesToWrite;
        bufferPosition += numBytesToWrite;
        if (statusCallback != null) {
            statusCallback.statusReport(offset - bufferLimit);
        }
        return numBytesToWrite;
    }
    
    public void setUpsync(boolean doUpsync) {
        upsync = doUpsync;
    }

    /**
     * Starts a fresh quota window from the current offset, keeping the buffered bytes and the
     * digest.
     */
    public void resetReadLength() {
        totalRead = 0;
    }

    public long getMaxReadLength() {
        return maxReadLength;
    }

    public File getFile() {
        return file;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Enabling creates a fresh INETChecksum, replacing any earlier one; disabling leaves the old
     * checksum in place but unused.
     */
    public void setAgentMode(boolean agentMode) {
        this.agentMode = agentMode;
        if (this.agentMode) {
            checksum = new INETChecksum();
        }
    }

    /**
     * Counts only the bytes already in buffer, not what remains in the file, so 0 does not mean
     * end of stream.
     */
    public int available() {
        return bufferLimit - bufferPosition;
    }

    /**
     * Moves only within buffer and never reads the file, so a skip past bufferLimit throws instead
     * of fetching more; skipped bytes are not added to totalRead.
     */
    public long skip(long n) throws IOException {
        if (bufferPosition + n > bufferLimit) {
            throw new IOException("Not enough bytes to skip");
        }
        bufferPosition += n;
        return bufferPosition;
    }

    public String md5Hex() {
        return digest.getDigestHex();
    }

    public FileMessageDigest getDigest() {
        return digest;
    }

    /**
     * Returns false when the prefix reread or the first chunk read fails; a reread failure stays
     * reported even if the chunk then loads.
     */
    public boolean setPosition(long newOffset) {
        boolean success = true;
        // The digest is reset first so that it ends up covering bytes 0 to newOffset-1 followed by
        // the chunk loaded below.
        digest.reset();
        if (newOffset > 0) {
            int readLength = maxReadLength;
            // The bytes before newOffset are read whole, whatever is left to hand out after them.
            maxReadLength = Integer.MAX_VALUE;
            success = recalculateFile(newOffset);
            maxReadLength = readLength;
            if (!success) {
                logger.error("Unable to recalc digest");
            }
            // A mismatch is only logged, and offset is overwritten with newOffset in either case.
            if (offset != newOffset) {
                logger.error("new offset " + offset + " != expected " + newOffset);
            }
        }
        offset = newOffset;
        // Loads up to a full buffer at newOffset into index 0, then advances offset past it; with
        // newOffset 8192 and all 4096 bytes returned, offset becomes 12288.
        bufferLimit = readChunkBytes(offset, buffer.length, 0);
        if (bufferLimit != -1) {
            offset += bufferLimit;
        } else {
            success = false;
        }
        return success;
    }

    public void setMaxReadLength(int v) {
        maxReadLength = v;
    }

    /**
     * Returns one byte as 0 to 255, or -1 once the quota is used, the buffer is marked -1, or a
     * refill returns -1 or 0; the continue callback is asked on every byte.
     */
    @Override
    public synchronized int read() throws IOException {
        int rc = -1;
        if (continueCheckCallback != null) {
            if (!continueCheckCallback.continueOrThrow()) { 
                throw new IOException("Request to terminate");
            }
        }
        if ((bufferLimit >= 0) && totalRead < maxReadLength) {
            if (bufferPosition < bufferLimit) {
                rc = buffer[bufferPosition] & 0xFF;
                bufferPosition++;
            } else {
                //going to need more data
                if ((maxReadLength - totalRead) < buffer.length) {
                    bufferLimit = maxReadLength - totalRead;
                } else {
                    bufferLimit = buffer.length;
                }
                bufferLimit = readChunkBytes(offset, bufferLimit, 0);
                // After a refill that returns 0, the next call tries again; after -1, every later
                // call returns -1.
                if (bufferLimit == -1 || bufferLimit == 0) {
                    return rc;
                }
                offset += bufferLimit;
                // Byte 0 is returned now, so the next call resumes at index 1.
                bufferPosition = 1;
                rc = buffer[0] & 0xFF;
            }
            totalRead += 1;
        }
        return rc;
    }

    /**
     * Tops up buffer toward min(quota left, buffer length) without handing anything out, returning
     * bufferLimit, or -1 when the quota is used up or the read fails. With a 4096 buffer and 96
     * unread bytes at index 4000, those bytes move to 0..95 and up to 4000 more are read after
     * them, also capped by the quota left minus 96.
     */
    public synchronized long load() throws IOException {
        long rc = -1;
        long targetLen = Math.min(maxReadLength - totalRead, buffer.length);
        if (targetLen > 0) {
            // An emptied buffer restarts at index 0 so the whole array is free.
            if (bufferPosition >= bufferLimit) {
                bufferPosition = 0;
                bufferLimit = 0;
            }
            // When enough unread bytes are already buffered, nothing is read and the current
            // bufferLimit is returned.
            if ((bufferLimit - bufferPosition) < targetLen) {
                int skipLen = (bufferLimit - bufferPosition);
                System.arraycopy(buffer, bufferPosition, buffer, 0, skipLen);
                bufferPosition = 0;
                bufferLimit = skipLen;
                if (logger.isDebugEnabled()) {
                    logger.debug("load() skip;" + skipLen + " buflen: " + buffer.length + " totalRead: " + totalRead);
                }
                // Reading starts at skipLen so the kept bytes stay ahead of the new ones in file
                // order.
                int inputLen = readChunkBytes(offset, Math.min(buffer.length - skipLen, (maxReadLength - totalRead) - skipLen), 
                        skipLen);
                if (inputLen == -1) {
                    return rc;
                }
                offset += inputLen;
                bufferLimit += inputLen;
            }
            rc = bufferLimit;
        }
        return rc;
    }
    
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int rc = -1;
        int skipLen = 0;
        if (continueCheckCallback != null) {
            if (!continueCheckCallback.continueOrThrow()) { 
                throw new IOException("Request to terminate");
            }
        }
        if (len > maxReadLength - totalRead) {
            len = maxReadLength - totalRead;
        }
        if (len == 0 || (bufferLimit < 0)) {
            return rc;
        }
        // Buffered bytes fall short, so the leftover is copied, the buffer is refilled from index
        // 0, and the rest is copied. With bufferPosition 4000, bufferLimit 4096 and len 200, 96
        // bytes come from the old chunk and 104 from the new one, leaving bufferPosition at 104.
        if ((bufferLimit - bufferPosition) < len) {
            skipLen = bufferLimit - bufferPosition;
            if (skipLen > 0) {
                System.arraycopy(buffer, bufferPosition, b, off, skipLen);
                // advance off
                off += skipLen;
                len -= skipLen;
                bufferPosition += skipLen;
            } else {
                skipLen = 0;
            }
            if (len > buffer.length) {
                throw new IOException();
            }
            // The refill asks only for the quota left after the bytes just copied, so a chunk
            // never runs past maxReadLength.
            bufferLimit = readChunkBytes(offset, Math.min(buffer.length, (maxReadLength - totalRead) - skipLen), 0);
            // Setting -1 makes every later call return -1; with no leftover bytes, this call
            // itself returns 0, not -1.
            if (bufferLimit <= 0) {
                bufferLimit = -1;
                // only the bytes already copied from the buffer are returned
                rc = skipLen;
            } else {
                rc = 0;
                // A short refill limits the copy, so the caller gets fewer than the len bytes it
                // asked for.
                if (bufferLimit < len) {
                    len = bufferLimit;
                }
                offset += bufferLimit;
                // copy the data
                System.arraycopy(buffer, 0, b, off, len);
                bufferPosition = len;
                // update pieces of reads
                rc += skipLen;
                rc += len;
            }
        } else {
            // copy the data
            System.arraycopy(buffer, bufferPosition, b, off, len);
            bufferPosition += len;
            rc = len;
        }
        // totalRead is charged for exactly the bytes returned.
        totalRead += rc;
        return rc;
    }

    @SuppressWarnings("sync-override")
    @Override
    public synchronized void reset() throws IOException {
        super.reset();
    }

    /**
     * Rereads the logical stream from 0 up to maxBytes in buffer-sized steps only to feed the
     * digest, then sets offset to the bytes consumed. With a 4096 buffer and maxBytes 10000 it
     * reads 4096, 4096 and 1808, leaving offset at 10000. It overwrites buffer, and a negative
     * read stops it with false, leaving offset unchanged.
     */
    public boolean recalculateFile(long maxBytes) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("recalc file to %d", maxBytes));
        }
        boolean success = true;
        long recalcOffset = 0;
        int inputLen = 0;
        while (maxBytes > 0) {
            int targetLen = ((buffer.length  > maxBytes) ? (int)maxBytes : buffer.length);
            inputLen = readChunkBytes(recalcOffset, targetLen, 0);
            if (inputLen < 0) {
                success = false;
                logger.error("Recalc failed: rc = " + inputLen);
                return success;
            }
            maxBytes -= inputLen;
            recalcOffset += inputLen;
        }
        offset = recalcOffset;
        if (logger.isDebugEnabled()) {
            logger.debug("curOffet now at " + offset);
        }
        return success;
    }

    /**
     * Given offset, determines how much data is required and return that data
     *
     * @param offset      position to read from; in upsync mode this includes the 512 byte tar header
     * @param length      this is the amount of data requested, not the available
     *                    data. getChunkBytes can still return less than the requested
     *                    length
     * @param bufferStart if the buffer is not full, read more data
     * @return number of bytes placed in the buffer, or -1 on failure
     */
    private int readChunkBytes(long offset, int length, int bufferStart) throws IllegalStateException {
        // reslt carries back the byte count, or -1 on any failure; a length of zero or less
        // returns -1 without reading.
        long reslt = -1;

        if (length > 0) {
            try {
                if (upsync) {
                    // The header is rebuilt on every call and copied from offset to its end, so a
                    // resume inside the header gets only its remaining bytes; 0644 is a Java octal
                    // literal.
                    if (offset < 512) {
                        EyeFiTarHeader eth = new EyeFiTarHeader();
                        eth.setName(getFileName());
                        eth.setMode(0644);
                        eth.setUid(99);
                        eth.setGid(99);
                        eth.setSize(file.length());
                        // lastModified is shifted by the local zone offset at the current moment,
                        // then converted from milliseconds to seconds.
                        eth.setMtime((file.lastModified() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000);
                        eth.setCtime(eth.getMtime());
                        eth.setAtime(eth.getMtime());
                        eth.setUname("nobody");
                        eth.setGname("nobody");
                        eth.setTypeflag((byte) 48);
                        byte[] out = eth.getBytes();
                        reslt = out.length - offset;
                        System.arraycopy(out, (int) offset, buffer, bufferStart, (int) reslt);
                        updateDigest(buffer, bufferStart, (int) reslt);
                        return (int) reslt;
                    } else if (offset - 512 >= file.length()) {
                        //entire payload has been read, return zero padding for the tar stream
                        int mlen = (maxReadLength - totalRead);
                        // Padding is capped at the length asked for, so only what is handed out
                        // is digested.
                        if (mlen > length) {
                            mlen = length;
                        }
                        for (int k = bufferStart + mlen - 1; k >= bufferStart; k--) {
                            buffer[k] = 0;
                        }
                        try {
                            updateDigest(buffer, bufferStart, mlen);
                            return mlen;
                        } catch (IllegalArgumentException rre) {
                            rre.printStackTrace();
                            return -1;
                        }
                    } else {
                        // Past the header, the logical offset minus 512 gives the file position.
                        offset -= 512;
                    }
                }
                fileChannel.position(offset);
                //how much to read can be split into two pieces, the actual requested, and then the padding
                int extraLen = 0;
                if (length < file.length() - offset) {
                    //length required < bytes remaining, dont need to split
                    reslt = length;
                } else {
                    //length requested is greater so read to end of file and then split
                    reslt = file.length() - offset;
                    //we still need to worry about extra
                    extraLen = (int) (maxReadLength - totalRead - reslt);
                    int gotLen = (int) (length - reslt);
                    if (gotLen <= extraLen) {
                        extraLen = gotLen;
                    }
                    if (extraLen < 0) extraLen = 0;
                }
                // A short read, or no file bytes left to read, yields -1, so outside upsync
                // reaching the end of the file reads as a failure, not as 0.
                if (reslt > 0 && fileInputStream.read(buffer, bufferStart, (int) reslt) == reslt) {
                    if (upsync) {
                        int i = (int) extraLen + (int) reslt;
                        for (int j = (int) bufferStart + (int) reslt; (j < bufferStart + i); j++) {
                            buffer[j] = 0x00;
                        }
                        reslt = i;
                    }
                    // The digest sees exactly the bytes returned, padding included, in the order
                    // they are placed.
                    updateDigest(buffer, bufferStart, (int) reslt);
                } else {
                    reslt = -1;
                }
            } catch (IndexOutOfBoundsException iob) {
                if (logger.isDebugEnabled()) {
                    logger.debug("inputfile len=" + file.length() + " chunk len=" + buffer.length + " length = " + reslt);
                }
                logger.error("getChunkBytes IndexOutOfBoundsException", iob);
                reslt = -1;
            } catch (FileNotFoundException fex) {
                logger.error("getChunkBytes FileNotFoundException", fex);
                reslt = -1;
            } catch (IOException ioe) {
                logger.error("getChunkBytes IOException", ioe);
                reslt = -1;
            }
        }
        return (int) reslt;
    }

    /**
     * In agent mode the bytes pass through EyeFiDigestUtils along with checksum and digest, so
     * checksum must exist, which setAgentMode(true) ensures; otherwise they feed digest directly.
     */
    private void updateDigest(byte[] buffer, int offset, int len) {
        if (agentMode) {
            EyeFiDigestUtils.calcPartialIntegrityDigest(new ByteArrayInputStream(buffer, offset, len), len, checksum, digest);
        } else {
            logger.debug("digestUpdate inputlen: " + len + " offset: " + offset);
            digest.update(buffer, offset, len);
        }
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Set this before the first upsync read below offset 512, since the tar header takes its name
     * from it.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
