package fi.bralanor.api.domain;

import fi.bralanor.api.responses.EyeFiApiResponse;

import java.util.Map;

/**
 * Summary of user account usage
 */
public class EyeFiSummary extends EyeFiApiResponse {

	/** Maximum time */
	private int maxTime;

	/** Minimum time */
	private int minTime;

	/** Total photo count */
	private int photos;

	/** Total video count */
	private int videos;

	/** Media count with geolocation data  */
	private int geo;

	/** Total error count  */
	private int errors;

	/** Map of thumbnails */
	private Map<String,String> thumbnails;

	/**
	 * The time bounds are plain ints with no unit or range check applied here.
	 */
	public int getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(int maxTime) {
		this.maxTime = maxTime;
	}

	public int getMinTime() {
		return minTime;
	}

	public void setMinTime(int minTime) {
		this.minTime = minTime;
	}

	public int getGeo() {
		return geo;
	}

	public void setGeo(int geo) {
		this.geo = geo;
	}

	/**
	 * Returns the stored map itself, which is null until setThumbnails is called.
	 */
	public Map<String, String> getThumbnails() {
		return thumbnails;
	}

	public void setThumbnails(Map<String, String> thumbnails) {
		this.thumbnails = thumbnails;
	}

	public int getErrors() {
		return errors;
	}

	public void setErrors(int errors) {
		this.errors = errors;
	}

	public int getPhotos() {
		return photos;
	}

	public void setPhotos(int photos) {
		this.photos = photos;
	}

	public int getVideos() {
		return videos;
	}

	public void setVideos(int videos) {
		this.videos = videos;
	}
}
