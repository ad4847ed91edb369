package fi.bralanor.api.domain;

import fi.bralanor.api.responses.EyeFiApiResponse;

import java.util.Map;

/**
 * Carries upload metadata together with client-side transfer state: progress, errors, sync status
 * and location.
 */
public class EyeFiUpload extends EyeFiApiResponse {

	private long id;
	
	
	/**
	 * <code>url</code>
	 */
    private String url;
    /**
     * <code>thumbnails</code>
     */
    private Map<String, String> thumbnails;
    /**
     * <code>fileName</code>
     */
	private String fileName;
	/**
     * <code>fileSize</code>
     */
	private int fileSize;
	/**
     * <code>mediaType</code>
     */
	private int mediaType;
	/**
     * <code>orientation</code>
     */
	private int orientation;
	/**
     * <code>startTime</code>
     */
	private long startTime;
	/**
     * <code>takenTime</code>
     */
	private long takenTime;

	/**
	 * <code>integrityDigest</code>
	 */
	protected String integrityDigest;
	
	/**
	 * The signature, integrity digest and MAC fields are protected, so subclasses can assign them
	 * without going through the setters.
	 */
	protected String signature;
		
	/**
	 * <code>mac</code>
	 */
	protected String mac;
	
	/**
	 * These primitive fields default to 0, false or null until set; for example, errorId 0 cannot
	 * be told apart from an error id that was never assigned.
	 */
	private int percent;
	private boolean inProgress;
	private int errorId;
	private String errorMessage;
	
    private int syncStatus;
    private int queuedDestinations;
    private String serviceName;
    private String serviceUrl;
    /**
     * Coordinates are kept as strings here, unlike the Double values in ExifInfo. No parsing or
     * range checking happens in this class.
     */
    private String latitude;
    private String longitude;
    
    private String city;
    private String state;
    private String country;
    
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
    public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public void setIntegrityDigest(String integrityDigest)
	{
		this.integrityDigest = integrityDigest;
	}
	public String getIntegrityDigest()
	{
		return integrityDigest;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public Map<String, String> getThumbnails() {
		return thumbnails;
	}
	/**
	 * The map is stored and returned by reference, not copied, so later changes made by the caller
	 * show up through getThumbnails.
	 */
	public void setThumbnails(Map<String, String> thumbnails) {
		this.thumbnails = thumbnails;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public int getFileSize() {
		return fileSize;
	}
	/**
	 * fileSize is an int, so it can only hold sizes up to Integer.MAX_VALUE (2147483647 bytes).
	 * ExifInfo.size uses a Long instead.
	 */
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	public int getMediaType() {
		return mediaType;
	}
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
	public int getOrientation() {
		return orientation;
	}
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getTakenTime() {
		return takenTime;
	}
	public void setTakenTime(long takenTime) {
		this.takenTime = takenTime;
	}
	
	
	/* additional stuff */
	
	public int getPercent() {
		return percent;
	}
	public void setPercent(int percent) {
		this.percent = percent;
	}
	public boolean isInProgress() {
		return inProgress;
	}
	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}
	public int getErrorId() {
		return errorId;
	}
	public void setErrorId(int errorId) {
		this.errorId = errorId;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public int getSyncStatus() {
		return syncStatus;
	}
	public void setSyncStatus(int syncStatus) {
		this.syncStatus = syncStatus;
	}
	public int getQueuedDestinations() {
		return queuedDestinations;
	}
	public void setQueuedDestinations(int queuedDestinations) {
		this.queuedDestinations = queuedDestinations;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getServiceUrl() {
		return serviceUrl;
	}
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
         
}
