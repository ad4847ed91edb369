/*
 * Plain mutable holder for one tracking record, with public fields, a no-argument constructor and
 * no behaviour of its own.
 */
package fi.bralanor.android.dao;

public class TrackingInfo {
  
  public long profileId;
  public String profileName;
  public String mac;
  public boolean uploaded;
  public String state;
  public long encodedFileId;
  public String city;
  public long uploadDate;
  public String feature;
  public int mediaType;

  public TrackingInfo() {
    
  }
}
