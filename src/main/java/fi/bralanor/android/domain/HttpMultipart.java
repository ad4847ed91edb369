package fi.bralanor.android.domain;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Hashtable;
import java.util.regex.Pattern;

public class HttpMultipart {
	
	private String mBoundary;

	public String getBoundaryString(Hashtable<String, String> _headerProps) {
		String boundaryContext = _headerProps.get("Content-Type");
		// 9 is the length of "boundary=". For example, "multipart/form-data; boundary=abc" yields
		// "abc".
		int boundaryOffset = boundaryContext.indexOf("boundary=") + 9;
		byte[] byteBounds = boundaryContext.substring(boundaryOffset).getBytes();
		mBoundary = new String(byteBounds);
		return mBoundary;
	}
	
	// returns the offsets (up to seven) of the segments between the boundaries,
	// counted from the beginning of the buffer, or null if fewer than three
	// segments are found
	public int[] getMultipartOffsets(byte[] buff, int len) 
	{
		String entireBufferString = new String(buff, 0, len);
		int[] multipartOffsets = new int[7];
		
		String[] offsetStrings = entireBufferString.split(Pattern.quote(mBoundary));
		if (offsetStrings.length < 3) {
			return null;
		} else {
			for (int i=0; i < offsetStrings.length; i++) {
				String s = offsetStrings[i];
				int offset = entireBufferString.indexOf(s);
				if (offset != 0) {
					for (int j=0; j < multipartOffsets.length; j++) {
						if (multipartOffsets[j] == 0) {
							multipartOffsets[j] = offset;
							break;
						}
					}
				}
				
			}
		
		}
		return multipartOffsets;
	}
	
	
	/*  TarOffset for the raw bytes, byte array:
	 *  the offset just past the last CRLF after the third segment, or 0
	 */
	public int findTarOffset(byte[] buff, int len) {
		
		int tarOffset = 0;
		
		int[] offsets = getMultipartOffsets(buff, len);
		// offsets[2] is the third non-zero segment start, and the last CRLF found from there on
		// marks the start of the tar data.
		if ((offsets != null) &&  (offsets[2] != 0)) {
			for (int i = offsets[2]; i + 1 < len; i++) {
				if ((buff[i] == '\r') && (buff[i+1] == '\n')) {
					tarOffset = i + 2;
				}
			}
		}

		
		return tarOffset;
		
	}
	

	/*  TarOffset for a large file, provided as FileInputStream:
	 *  reads 1024 bytes from startOffset and returns the offset just past the
	 *  last CRLF in them, or 0 if the bytes could not be read
	 */
	public static int findTarOffset(FileInputStream eyefiServerFIS, int startOffset) {
		int tarOffset = 0;
		byte[] buff;

		FileChannel eyeFiFIC = eyefiServerFIS.getChannel();
		ByteBuffer oneKBuffer = ByteBuffer.allocate(1024);
		// A negative startOffset reads from the current position. The result is counted from where
		// reading began, not from the start of the file.
		if (startOffset >= 0) {
			try {
				eyeFiFIC.position((long) startOffset);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return tarOffset;
			}
		}

		int afterLastRowSeparator = 0;
		while (true) {
			// An offset is returned only once all 1024 bytes were read. End of file or an error
			// before that returns 0.
			if (!oneKBuffer.hasRemaining()) {
				tarOffset = afterLastRowSeparator;
				break;
			}
			try {
				if (eyeFiFIC.read(oneKBuffer) == -1) {
					break;
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				break;
			}
			buff = oneKBuffer.array();
			for (int i = 0; i + 1 < buff.length; i++) {
				if ((buff[i] == '\r') && (buff[i+1] == '\n')) {
					afterLastRowSeparator = i + 2;
				}
			}
		}
		
		return tarOffset;
	}
	
	/**
	 * @param eyefiServerFIS the stream to read from
	 * @param lastBoundaryNum reading stops once this many segments follow the first one
	 * @param key_FILENAME the pattern the read text is split by
	 * @return up to seven offsets of the segments found, counted from the beginning
	 *         of the data read
	 * @throws IOException
	 */
	public int[] getMultipartOffsets(FileInputStream eyefiServerFIS, int lastBoundaryNum, String key_FILENAME) throws IOException {
		
		int[] multipartOffsets = new int[7];
		
		byte[] buff = new byte[4096 * 10];
		int numBytesRead = 0;
		int len;
		String prev = null;
		int prevLen = 0;
		int readBeforePrev = 0;
		while ((len = eyefiServerFIS.read(buff)) != -1) {
			numBytesRead++;
			String s = new String(buff, 0, len);
			StringBuilder multipartBuff = new StringBuilder();
			int offsetAdder = 0;
			if (numBytesRead > 1) {
				// the text of the previous read is prepended
				multipartBuff.append(prev);
				if (numBytesRead > 2)  {
					// After the second read, offsets are shifted by the bytes read before the previous read.
					// The reads themselves fill up to 40960 bytes.
					offsetAdder = readBeforePrev;
				}
			}			
			multipartBuff.append(s);
			readBeforePrev += prevLen;
			prevLen = len;
			prev = s;

			String[] offsetStrings = multipartBuff.toString().split(key_FILENAME);
			// check the number of boundaries found
			if (offsetStrings.length < 2) {
				continue;
			}
			
			for (int i=0; i < offsetStrings.length; i++) {
				
				String osString = offsetStrings[i];
				int offset = multipartBuff.indexOf(osString) + offsetAdder;
				if (offset != 0) {
					for (int j=0; j < multipartOffsets.length; j++) {
						if (multipartOffsets[j] == 0) {
							multipartOffsets[j] = offset;
							break;
						}
					}
				}
				
			}
			int myLastBoundry = 	   offsetStrings.length - 1;
			// Reading stops as soon as the previous and this read together split into at least
			// lastBoundaryNum + 1 segments.
			if (myLastBoundry >= lastBoundaryNum) {
				break;
			}

		}
		return multipartOffsets;
		
	}
   

}
