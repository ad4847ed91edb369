/*
 * Mutable holder for one image's name, thumbnail path and EXIF-style metadata, filled field by
 * field through setters and read back unchanged through getters. Numeric fields use boxed types,
 * so null can mark a value that was never set, distinct from zero.
 */
package fi.bralanor.commons.utils;

public class ExifInfo {
	private String mediaName;
	private String thumbpath; 
	/**
	 * Boxed, so an unset size is null rather than 0.
	 */
	private Long size;
	private Short orientation;
	/**
	 * Stored as a Long, unlike gpsDate and gpsTime, which stay text.
	 */
	private Long date;
	private Integer imageWidth;
	private Integer imageLength;
	private String make;
	private String model;
	/**
	 * Flash and white balance are kept as raw integer codes with no interpretation here.
	 */
	private Integer flash;
	private Integer whiteBalance;
	private Double focalLength;
	/**
	 * Exposure time, aperture and ISO are kept as strings, so they keep whatever text form the
	 * setter received, unlike focal length, which is a Double.
	 */
	private String exposureTime;
	private String aperture;
	private String iso;
	/**
	 * Position fields are boxed, so a missing coordinate is null and stays distinct from a real
	 * 0.0 latitude or longitude.
	 */
	private Double lat;
	private Double lng;
	private Double alt;
	/**
	 * Altitude reference is stored apart from alt, which holds only the numeric value.
	 */
	private Integer altRef;
	private String gpsDate;
	private String gpsTime;
	private String gpsProcessingMethod;
	
	/**
	 * Getters hand back the stored reference with no conversion; unboxing a null numeric result
	 * into a primitive throws NullPointerException.
	 */
	public String getMediaName() {
		return mediaName;
	}
	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}
	public String getThumbpath() {
		return thumbpath;
	}
	public void setThumbpath(String thumbpath) {
		this.thumbpath = thumbpath;
	}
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
