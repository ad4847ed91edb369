/*
 * Plain holder of photo EXIF metadata, kept as public fields with no methods, so callers read and
 * write the fields directly and each field stays null until something assigns it.
 */
package fi.bralanor.android.utils;

/**
 * Java EXIF data datatype
 *
 */
public class ExifInfo
{
  /**
   * Boxed types let null mean "not set", which stays distinct from a real zero or false reading.
   */
  public Long    date                  = null;
  public String  make                  = null;
  public String  model                 = null;
  public String  exposureTime          = null;
  public String  aperture              = null;
  public String  thumbpath             = null;
  public String  gpsProcessingMethod   = null;
  public Double  lat                   = null;    // latitude
  public Double  lng                   = null;    // longitude
  public Double  alt                   = null;
  public Integer altRef                = null;
  public String  gpsTime               = null;
  public String  gpsDate               = null;
  public String  iso                   = null;
  public Integer flash                 = null;
  public Double  focalLength           = null;
  public Integer imageWidth            = null;
  public Integer imageLength           = null;
  public Integer whiteBalance          = null;
  public Short   orientation           = null;
  public Long    size                  = null;
}
