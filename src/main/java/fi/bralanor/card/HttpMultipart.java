package fi.bralanor.card;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpMultipart
{
	private static final Logger logger = LoggerFactory.getLogger(HttpMultipart.class);
	private String boundary;
	
	/**
	 * Must be called before getMultipartOffsets(byte[], int), which splits on the boundary stored
	 * here.
	 */
	public String getBoundaryString(Hashtable<String, String> contentHeader)
	{
		String contentTypeProperty = contentHeader.get("Content-Type");
		int indexOf = contentTypeProperty.indexOf("boundary=");
		// 9 is the length of "boundary=", so the boundary is everything after it to the next
		// parameter (such as "; charset=US-ASCII") or the end of the header value, without
		// surrounding quotes.
		String substring = contentTypeProperty.substring(indexOf + 9).split(";")[0];
		if (substring.length() > 1 && substring.startsWith("\"") && substring.endsWith("\""))
		{
			substring = substring.substring(1, substring.length() - 1);
		}
		byte[] bytes = substring.getBytes();
		boundary = new String(bytes);
		return boundary;
	}
	
	public int[] getMultipartOffsets(byte[] bytes, int bytesRead)
	{
		String byte2string = new String(bytes, 0, bytesRead);
		// Zero marks a free slot, so at most seven nonzero offsets are kept and further ones are
		// dropped.
		int[] offsetLocation = new int[7];
		// The boundary is quoted so String.split matches it literally.
		String[] split = byte2string.split(Pattern.quote(boundary));
		// if we only get an end boundary, then there is no tar image.
		if (split.length < 3)
		{
			offsetLocation = null;
			return offsetLocation;
		}
		for (int i = 0; i < split.length; i++)
		{
			// indexOf returns the first match, so parts with identical text get the same offset.
			int offset1 = byte2string.indexOf(split[i]);
			// an offset of 0 is not recorded
			if (offset1 == 0)
			{
				continue;
			}
			else
			{
				// store the offset in the first free slot
				for (int j = 0; j < offsetLocation.length; j++)
				{
					if (offsetLocation[j] == 0)
					{
						offsetLocation[j] = offset1;
						break;
					}
				}
			}
		}
		return offsetLocation;
	}
	
	/**
	 * Returns the index just past the last CRLF found from the third recorded offset onward, or 0
	 * when fewer offsets exist.
	 */
	public int findTarOffset(byte[] bytes, int bytesRead)
	{
		int out = 0;
		int[] multipartOffsets = getMultipartOffsets(bytes, bytesRead);
		//Even though the first offset begins after the first boundary, we have to account for the 
		//internal http headers.
		if(multipartOffsets == null || multipartOffsets[2] == 0) return 0;
		// The loop does not stop at the first match; each later CRLF overwrites out. A CRLF at
		// bytes 100 and 101 gives 102.
		for (int i = multipartOffsets[2]; i < bytesRead - 1; i++)
		{
			if (bytes[i] == 13)
			{
				if (bytes[i + 1] == 10)
				{
					out = i + 2;
				}
			}
		}
		return out;
	}
	
	/**
	 * Fills a 1024-byte buffer from offset and returns the index past its last CRLF, counted from
	 * the buffer start, not the file start. Returns 0 on an I/O error or early end of stream.
	 */
	public static int findTarOffset( FileInputStream inputStream, int offset)
	{
		int out = 0;
		FileChannel inChannel = inputStream.getChannel();
		ByteBuffer oneKBuffer = ByteBuffer.allocate(1024);
		//set the starting offset
		if(offset >= 0){
			try {
				inChannel.position(offset);
			} catch (IOException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("io exception tryting to set position in input channel", e);
				}
				return out;
			}
		}
		
		// Reads repeat until the buffer is full, and the whole array is rescanned after each read.
		while(oneKBuffer.hasRemaining())
		{

			try {
				int result = inChannel.read(oneKBuffer);
				if(result == -1){
					if (logger.isDebugEnabled()) {
						logger.debug("Done reading oneKBuffer: tarOffset=" + out);
					}
					// the buffer was not filled, so no offset is reported
					return 0;
				}
			} catch (IOException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("io exception trying to read from input channel",e);
				}
				return 0;
			}
			byte[] bytes = oneKBuffer.array();
			for (int i = 0; i < bytes.length - 1; i++)
			{
				if (bytes[i] == 13)
				{
					if (bytes[i + 1] == 10)
					{
						out = i + 2;
					}
				}
			}

		}
		if (logger.isDebugEnabled()) {
			logger.debug("Tar offset = " + out);
		}
		return out;
	}
	
	//These are the boundaries of a typical multipart/form-data submission. Note this is specific to stop boundaries.
	public int[] getMultipartOffsets(FileInputStream inputStream, int maxBoundaries, final String delimitter) throws IOException{
		int totalBytesRead = 0;
		int boundariesRead = 0;
		int previousRead = 0;
		int bytesReadNow;
		int[] offsetLocation = new int[7];
		byte[] bytes = new byte[1024*40];
		while ((bytesReadNow = inputStream.read(bytes)) != -1)
		{
			//we will need to check the total boundaries that we find on the first one, and 
			// the last several.
			
			boundariesRead++;
			String byte2string = new String(bytes, 0, bytesReadNow);
			
			if(boundariesRead > 1){
				// every read after the first is prefixed with an empty string
				String concat = "";
				// From the second read on, offsets are shifted by the bytes read before this chunk.
				totalBytesRead += previousRead;
				byte2string = concat+byte2string;
			}
			previousRead = bytesReadNow;

			String[] split = byte2string.split(delimitter);

			//skip this read if one or none boundaries are found.
			if(split.length < 2 ){				
				continue;				
			}
			// Delimiter count is pieces minus one; split drops trailing empty pieces.
			int lengthOfBoundaries = split.length - 1;

			for (int i = 0; i < split.length; i++)
			{
				int offset =  byte2string.indexOf(split[i]) + totalBytesRead;
				// an offset of 0 is not recorded
				if (offset == 0)
				{
					continue;
				}
				else
				{
					// store the offset in the first free slot
					for (int j = 0; j < offsetLocation.length; j++)
					{
						if (offsetLocation[j] == 0)
						{
							offsetLocation[j] = offset;
							break;
						}
					}
				}
			}
			if(lengthOfBoundaries >= maxBoundaries) break;
		}
		return offsetLocation;
	}
	

}
