/*
 * Declares the operations on a single media item. Plain property reads throw no checked exception.
 * File, cache, streaming and attribute lookups may throw ModelException. Caption, label and
 * favorite edits may also throw ServerException.
 */
package fi.bralanor.commons.media;

import java.util.Map;

public interface MediaItem {
	public long getId();
	public short getType();
	public String getName();
	public long getFlags();
	public String getSignature();
	public long getDateTimeTaken();
	public double getLatitude();
	public double getLongitude();
	public long getDuration();
	public String getCity();
	public String getState();
	public String getCountry();
	public boolean isFavorite();

	public String getThumbnailFile() throws ModelException;
	public boolean isThumbnailCached() throws ModelException;
	public String getOriginalFile() throws ModelException;
	public boolean isOriginalCached() throws ModelException;
	public String getStreamingURL() throws ModelException;

	public String getAttribute(String key) throws ModelException;
	public Map<String, String> getAttributes();

	/**
	 * ServerException extends ModelException, so catching ModelException alone covers both; catch
	 * ServerException first to read its error code.
	 */
	public void setCaption(String caption) throws ModelException, ServerException;
	public void addLabel(String label) throws ModelException, ServerException;
	public void setFavorite(boolean favorite) throws ModelException, ServerException;
	public void remove() throws ModelException;
}
