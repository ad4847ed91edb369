/*
 * Holds the metadata of one media file as independent properties, each read and written through a
 * getter and setter pair. No setter checks or converts its argument, and no field depends on
 * another, so each value comes back out exactly as it went in.
 */
package fi.bralanor.card;

/**
 * Plain holder for image metadata with no logic. Every field is a boxed type or a String, so null
 * means the value was never set. It is a different class from fi.bralanor.commons.utils.ExifInfo, which
 * the media recipient returns.
 */
public class ExifInfo {
	private String mediaName;
	/**
	 * Path of a thumbnail, stored as given; nothing here checks that it exists.
	 */
	private String thumbpath;
	private Long size;
	private Short orientation;
	/**
	 * Capture date kept as a Long, unlike gpsDate and gpsTime, which are Strings; this class never
	 * converts between the two forms.
	 */
	private Long date;
	private Integer imageWidth;
	private Integer imageLength;
	private String make;
	private String model;
	private Integer flash;
	private Integer whiteBalance;
	private Double focalLength;
	/**
	 * Exposure time, aperture and ISO are kept as text while focal length is a Double, so callers
	 * parse or format these three themselves.
	 */
	private String exposureTime;
	private String aperture;
	private String iso;
	/**
	 * Latitude, longitude and altitude are independent Doubles; altRef is stored apart and is
	 * never applied to alt here.
	 */
	private Double lat;
	private Double lng;
	private Double alt;
	private Integer altRef;
	/**
	 * GPS date and time are separate Strings; nothing here joins or validates them.
	 */
	private String gpsDate;
	private String gpsTime;
	private String gpsProcessingMethod;
	/**
	 * @return the mediaName
	 */
	public String getMediaName() {
		return mediaName;
	}
	/**
	 * @param mediaName the mediaName to set
	 */
	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}
	/**
	 * @return the thumbpath
	 */
	public String getThumbpath() {
		return thumbpath;
	}
	/**
	 * @param thumbpath the thumbpath to set
	 */
	public void setThumbpath(String thumbpath) {
		this.thumbpath = thumbpath;
	}
	/**
	 * Unboxing any numeric getter's result into a primitive throws NullPointerException when the
	 * value is unset, for example long s = getSize() on a fresh instance, so check for null first.
	 */
	public Long getSize() {
		return size;
	}
	public void setSize(Long size) {
		this.size = size;
	}
	public Short getOrientation() {
		return orientation;
	}
	public void setOrientation(Short orientation) {
		this.orientation = orientation;
	}
	public Long getDate() {
		return date;
	}
	public void setDate(Long date) {
		this.date = date;
	}
	public Integer getImageWidth() {
		return imageWidth;
	}
	public void setImageWidth(Integer imageWidth) {
		this.imageWidth = imageWidth;
	}
	public Integer getImageLength() {
		return imageLength;
	}
	public void setImageLength(Integer imageLength) {
		this.imageLength = imageLength;
	}
	public String getMake() {
		return make;
	}
	public void setMake(String make) {
		this.make = make;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public Integer getFlash() {
		return flash;
	}
	public void setFlash(Integer flash) {
		this.flash = flash;
	}
	public Integer getWhiteBalance() {
		return whiteBalance;
	}
	public void setWhiteBalance(Integer whiteBalance) {
		this.whiteBalance = whiteBalance;
	}
	public Double getFocalLength() {
		return focalLength;
	}
	public void setFocalLength(Double focalLength) {
		this.focalLength = focalLength;
	}
	public String getExposureTime() {
		return exposureTime;
	}
	public void setExposureTime(String exposureTime) {
		this.exposureTime = exposureTime;
	}
	public String getAperture() {
		return aperture;
	}
	public void setAperture(String aperture) {
		this.aperture = aperture;
	}
	public String getIso() {
		return iso;
	}
	public void setIso(String iso) {
		this.iso = iso;
	}
	public Double getLat() {
		return lat;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	public Double getLng() {
		return lng;
	}
	public void setLng(Double lng) {
		this.lng = lng;
	}
	public Double getAlt() {
		return alt;
	}
	public void setAlt(Double alt) {
		this.alt = alt;
	}
	public Integer getAltRef() {
		return altRef;
	}
	public void setAltRef(Integer altRef) {
		this.altRef = altRef;
	}
	public String getGpsDate() {
		return gpsDate;
	}
	public void setGpsDate(String gpsDate) {
		this.gpsDate = gpsDate;
	}
	public String getGpsTime() {
		return gpsTime;
	}
	public void setGpsTime(String gpsTime) {
		this.gpsTime = gpsTime;
	}
	public String getGpsProcessingMethod() {
		return gpsProcessingMethod;
	}
	public void setGpsProcessingMethod(String gpsProcessingMethod) {
		this.gpsProcessingMethod = gpsProcessingMethod;
	}
}
