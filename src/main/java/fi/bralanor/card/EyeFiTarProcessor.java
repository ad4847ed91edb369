/*
 * Reads one 512-byte block from a file stream, optionally after seeking to an offset. It returns
 * null when seeking or reading fails or the stream is already at its end.
 */
package fi.bralanor.card;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods for parsing a tar image to build the tar header
 *
 */
public class EyeFiTarProcessor {
	private static final Logger logger = LoggerFactory.getLogger(EyeFiTarProcessor.class);

	public static byte[] getTarBytes(FileInputStream inputStream, int offset){
		byte[] tarHeaderBytes = null;
		// The channel shares its position with inputStream, so a negative offset reads from the
		// stream's current place.
		FileChannel inChannel = inputStream.getChannel();
		ByteBuffer tarHeaderBuffer = ByteBuffer.allocate(512);
		//set the starting offset
		if(offset >= 0){
			try {
				inChannel.position(offset);
			} catch (IOException e) {
				logger.error("getTarBytes IOException",e);
				return tarHeaderBytes;
			}
		}

		try {
			// One read may fill only part of the buffer; the unfilled tail stays zero and all 512
			// bytes are still returned.
			int result = inChannel.read(tarHeaderBuffer);
			if(result == -1){
				if (logger.isDebugEnabled()) {
					logger.debug("Error reading tar header");
				}
				return tarHeaderBytes;
			}
		} catch (IOException e) {
			logger.error("io exception trying to read from input channel ",e);
			return tarHeaderBytes;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Read tar header");
		}
		tarHeaderBytes = tarHeaderBuffer.array();
		return tarHeaderBytes;
	}

}
