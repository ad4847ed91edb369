package fi.bralanor.api.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Class that defines message digest, such as MD5, with maximum length that can be digested.
 * 
 * 
 */
public class FileMessageDigest
{
  /**
   * Stays null until setDigestType succeeds. Calling update, reset or digest before that throws a
   * NullPointerException.
   */
  private MessageDigest digest;
  private long          currentLength;
  private long          maxLength;

  /**
   * Constructor.
   * 
   * @param maxLength
   *           Maximum length that can be digested.
   */
  public FileMessageDigest(long maxLength)
  {
    this.maxLength = maxLength;
    this.currentLength = 0;
  }

  /**
   * Constructor.
   * 
   */
  public FileMessageDigest()
  {
    // Long.MAX_VALUE leaves the length effectively unlimited.
    this.maxLength = Long.MAX_VALUE;
    this.currentLength = 0;
  }

  public boolean setDigestType(String digestType)
  {
    try
    {
      this.digest = MessageDigest.getInstance(digestType);
      this.digest.reset();
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
      digest = null;
      return false;
    }
    return true;
  }

  public MessageDigest getDigest()
  {
    return this.digest;
  }

  public void setMaxLength(long l)
  {
    this.maxLength = l;
  }
  
  public void setCurrentLength(long l)
  {
    this.currentLength = l;
  }
  
  public long getCurrentLength()
  {
    return this.currentLength;
  }

  public void reset()
  {
    digest.reset();
  }

  public void update(byte b)
  {
    // Single-byte updates beyond maxLength are dropped silently.
    if (currentLength + 1 <= maxLength)
    {
      currentLength++;
      digest.update(b);
    }
  }

  public void update(byte[] b)
  {
    int len = b.length;

    if (currentLength + len > maxLength)
    {
      // need to cut
      len = (int) (maxLength - currentLength);
    }
    currentLength += len;
    digest.update(b, 0, len);
  }

  public void update(byte[] b, int off, int len)
  {
    // Truncates to the remaining allowance. With maxLength 1000, currentLength 900 and len 200,
    // only 100 bytes are digested and currentLength becomes 1000.
    if (currentLength + len > maxLength)
    {
      // need to cut
      len = (int) (maxLength - currentLength);
    }

    currentLength += len;

    digest.update(b, off, len);
  }

  /**
   * Returns said digest as a hex string
   * 
   * @return the digest as a hex string
   */
  public String getDigestHex()
  {
    // digest() completes and resets the underlying MessageDigest, so only the first of
    // getDigestHex or digest sees the data. currentLength is not reset.
    return EyeFiDigestUtils.toHex(this.digest.digest());
  }

  /**
   * Returns digest of message digest as byte array
   * 
   * @return the digest bytes
   */
  public byte[] digest()
  {
    return this.digest.digest();
  }
}
