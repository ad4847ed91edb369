/*
 * Mutable bean of upload metadata and client transfer state, reached through plain getters and
 * setters that neither validate nor convert. The thumbnail URL getters are the only derived
 * values; they look up fixed keys in the thumbnails map. integrityDigest, signature and mac are
 * protected, so subclasses can also write them directly.
 */
package fi.bralanor.commons;

import java.util.Map;

/**
 * Carries upload metadata together with client-side transfer state: progress, status, sync status
 * and location. The base of card, server and device uploads.
 */
public class EyeFiUpload {

	/**
	 * id and fileId are separate values; neither setter checks the other, and 0 is also their
	 * unset default.
	 */
	private long id;
	private long fileId;
	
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
	 * Unlike its neighbours this field has no Javadoc, but like integrityDigest and mac it is
	 * protected and writable by subclasses.
	 */
	protected String signature;
		
	/**
	 * <code>mac</code>
	 */
	protected String mac;
	
	/**
	 * These primitive fields default to 0, false or null until set; for example, statusCode 0
	 * cannot be told apart from a status code that was never assigned.
	 */
	private int percent;
	private boolean inProgress;
	private boolean complete;
	private int flags;
	private int statusCode;
	private String statusMessage;
	private long transferStartTime;
	private long transferEndTime;
	private String eventLogPath;
	
    /**
     * syncStatus and queuedDestinations are stored as given; no range is enforced here.
     */
    private int syncStatus;
    private int queuedDestinations;
    /**
     * Coordinates are kept as text and never parsed, so any string is accepted.
     */
    private String latitude;
    private String longitude;
    
    /**
     * city, state and country are independent of latitude and longitude; setting one does not
     * update the others.
     */
    private String city;
    private String state;
    private String country;
    
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getFileId() {
		return fileId;
	}
	public void setFileId(long fileId) {
		this.fileId = fileId;
	}
    public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	/**
	 * The digest string is stored exactly as passed, with no format check.
	 */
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
	public Map<String, String> getThumbnails() {
		return thumbnails;
	}
	/**
	 * Stores the caller's map reference, so later changes to that map show through getThumbnails
	 * and the URL getters.
	 */
	public void setThumbnails(Map<String, String> thumbnails) {
		this.thumbnails = thumbnails;
	}
	/**
	 * The thumbnail URLs by their keys in the thumbnails map; null without a map.
	 */
	public String getTinyUrl() {
		// A map that lacks the key also yields null, since Map.get returns null for an absent key.
		return thumbnails == null ? null : thumbnails.get("tiny");
	}
	public String getSmallUrl() {
		return thumbnails == null ? null : thumbnails.get("small");
	}
	public String getMediumUrl() {
		return thumbnails == null ? null : thumbnails.get("medium");
	}
	public String getLargeUrl() {
		return thumbnails == null ? null : thumbnails.get("large");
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
	 * fileSize is an int, so values above Integer.MAX_VALUE cannot be held, and negative values
	 * are stored as given.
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
	/**
	 * percent is not clamped, so values outside 0 to 100 are stored unchanged.
	 */
	public void setPercent(int percent) {
		this.percent = percent;
	}
	public boolean isInProgress() {
		return inProgress;
	}
	/**
	 * inProgress and complete are separate flags; nothing here stops both from being true at once.
	 */
	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}
	public boolean isComplete() {
		return complete;
	}
	public void setComplete(boolean complete) {
		this.complete = complete;
	}
	public int getFlags() {
		return flags;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}
	public int getStatusCode() {
		return statusCode;
	}
	/**
	 * statusCode and statusMessage are set independently; setting one leaves the other as it was.
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	public long getTransferStartTime() {
		return transferStartTime;
	}
	/**
	 * No order is enforced between transferStartTime and transferEndTime, so an end before the
	 * start is accepted.
	 */
	public void setTransferStartTime(long transferStartTime) {
		this.transferStartTime = transferStartTime;
	}
	public long getTransferEndTime() {
		return transferEndTime;
	}
	public void setTransferEndTime(long transferEndTime) {
		this.transferEndTime = transferEndTime;
	}
	public String getEventLogPath() {
		return eventLogPath;
	}
	public void setEventLogPath(String eventLogPath) {
		this.eventLogPath = eventLogPath;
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
	/**
	 * This state is a location field, alongside city and country, and is unrelated to the transfer
	 * status fields.
	 */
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
