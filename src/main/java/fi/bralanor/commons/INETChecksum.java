package fi.bralanor.commons;

/**
 * Internet checksum with a native implementation and a pure Java fallback.
 * 
 * 
 */
public class INETChecksum
{

  private int   sum;

  /**
   * Static, so it is shared by every instance. One native failure switches all instances to the
   * Java path for the rest of the process.
   */
  private static boolean nativeLoaded = false;

  public boolean isNative()
  {
    return nativeLoaded;
  }
  
  static
  {

    nativeLoaded = false;

    try
    {
      System.loadLibrary("cksum");
      nativeLoaded = true;
    }
    catch (UnsatisfiedLinkError e)
    {
      e.printStackTrace();
      nativeLoaded = false;
    }

  }

  public native int calcSum16ArrayN(byte[] chunk, int offset, int length, byte[] output);

  public native int calcSum16N(byte[] chunk, int offset, int length);

  /*
   * Function that access the native implementation
   */
  public final int calcSum16Array(byte[] chunk, int offset, int length, byte[] output) throws UnsatisfiedLinkError
  {
	  if (nativeLoaded) {
		  calcSum16ArrayN(chunk, offset, length, output);
	  }
	  // Always returns 0. Results go into output, which is left untouched when the native library
	  // is not loaded.
	  return 0;
  }

  /**
   * This function add the sum of the input array bytes
   * 
   * @param in
   * @param off
   * @param len
   * @return the 16 bit sum
   */
  private final int computeSum16(byte[] in, int off, int len)
  {
    int tmpsum;
    if (!nativeLoaded)
    {
      tmpsum = computeSum16Java(in, off, len);
    }
    else
    {
      try
      {
        tmpsum = calcSum16N(in, off, len);
      }
      catch (UnsatisfiedLinkError e)
      {
        e.printStackTrace();
        // Disables the native path permanently, then recomputes this call in Java.
        nativeLoaded = false;
        tmpsum = computeSum16Java(in, off, len);
      }
    }
    return tmpsum;
  }

  /* Pure java version of checksum */
  private static int computeSum16Java(byte[] in, int off, int len)
  {
    int sum = 0;
    final int n = off + len - 1;
    // Words are big-endian: bytes 0x12 0x34 add 0x1234. An odd trailing byte is padded with a zero
    // byte, so 0x12 adds 0x1200.
    for (int i = off; i < n; i += 2)
    {
      // need to switch bytes to compute checksum in network byte order
      int val = ((in[i] & 0xFF) << 8) | (in[i + 1] & 0xFF);
      sum += val & 0xFFFF;
    }
    if ((len & 0x01) > 0)
      sum += (in[n] & 0xFF) << 8;
    // fold the carries back into the lower 16 bits
    while ((sum & 0xFFFF0000) > 0)
    {
      // Folds carries back in; for example, 0x1FFFE becomes 0x0001 + 0xFFFE = 0xFFFF.
      sum = ((sum >>> 16) & 0xFFFF) + (sum & 0xFFFF);
    }

    return sum;
  }

  public int checksum(byte[] in, int off, int len)
  {
    final int result;
    // only compute if the length is even
    if ((len & 0x01) > 0)
    {
      result = -1;
    }
    else
    {
      // Overwrites sum, discarding anything accumulated through update.
      sum = computeSum16(in, off, len);
      result = sum & 0xFFFF;
    }
    return result;
  }

  public int update(byte[] in, int off, int len)
  {
    final int result;
    // only compute if the length is even
    if ((len & 0x01) > 0)
    {
      result = -1;
    }
    else
    {
      // Notice that to be able to run update multiple times
      // the sum needs to be updated
      sum += computeSum16(in, off, len);
      // fold the carries back into the lower 16 bits
      while ((sum & 0xFFFF0000) != 0)
      {
        sum = ((sum >>> 16) & 0xFFFF) + (sum & 0xFFFF);
      }
      result = sum;
    }
    return result;
  }

  public int getValue()
  {
    return sum & 0xFFFF;
  }

  public void reset()
  {
    sum = 0;
  }

  public int checksum(byte[] in)
  {
    sum = computeSum16(in, 0, in.length);
    return sum & 0xFFFF;
  }
}
