/*
 * Exposes one media item of the native model library through the MediaItem interface and forwards
 * every operation to a native method keyed by the integer handle. The read accessors catch
 * ModelException, print its stack trace and return a fallback: -1 from getId, null for strings,
 * zero for numbers and false for flags. A failed read therefore looks like an empty value to
 * callers. remove, setCaption, addLabel and setFavorite let ModelException propagate. The owned
 * flag decides whether finalize releases the native handle.
 */
package fi.bralanor.commons.media;

import java.util.Map;

public class CircItem implements MediaItem {

	/**
	 * owned should be true only when this object is responsible for disposing the handle.
	 * CircLibrary.getMediaItem and CircItemList.get create their items with false.
	 */
	public CircItem(int handle,
	                boolean owned) {
		this.handle = handle;
		this.owned = owned;
	}
	@Override
	public long getId() {
		// Starts at -1, so a ModelException yields -1 rather than a plausible id.
		long ret = -1;
		try {
			ret = getIdN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public String getSignature() {
		String ret = null;
		try {
			ret = getSignatureN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public String getName() {
		String ret = null;
		try {
			ret = getNameN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public short getType() {
		short ret = 0;
		try {
			ret = getTypeN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public long getFlags() {
		long ret = 0;
		try {
			ret = getFlagsN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public long getDuration() {
		long ret = 0;
		try {
			ret = getDurationN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public long getDateTimeTaken() {
		long ret = 0;
		try {
			ret = getDateTimeTakenN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public double getLatitude() {
		double ret = 0;
		try {
			ret = getLatitudeN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public double getLongitude() {
		double ret = 0;
		try {
			ret = getLongitudeN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public String getCity() {
		String ret = null;
		try {
			ret = getCityN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public String getState() {
		String ret = null;
		try {
			ret = getStateN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public String getCountry() {
		String ret = null;
		try {
			ret = getCountryN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public boolean isFavorite() {
		boolean ret = false;
		try {
			ret = isFavoriteN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public String getAttribute(String name) {
		// name goes to the native lookup as given, and a ModelException yields null.
		String ret = null;
		try {
			ret = getAttributeN (handle, name);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public Map<String, String> getAttributes() {
		// Returns null without any native call. Single values are reachable through getAttribute.
		return null;
	}

	@Override
	public void remove() throws ModelException {
		removeN (handle);
	}

	@Override
	public String getThumbnailFile() {
		String ret = null;
		try {
			ret = getThumbnailFileN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public boolean isThumbnailCached() {
		boolean ret = false;
		try {
			ret = isThumbnailCachedN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public String getOriginalFile() {
		String ret = null;
		try {
			ret = getOriginalFileN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public boolean isOriginalCached() {
		boolean ret = false;
		try {
			ret = isOriginalCachedN (handle);
		}
		catch (ModelException e) {
			e.printStackTrace ();
		}
		return ret;
	}

	@Override
	public String getStreamingURL() {
		return null;
	}

	@Override
	public void setCaption(String caption) throws ModelException, ServerException {
		setCaptionN (handle, caption);
	}

	@Override
	public void addLabel(String name) throws ModelException, ServerException {
		addLabelN (handle, name);
	}

	@Override
	public void setFavorite(boolean favorite) throws ModelException, ServerException {
		setFavoriteN (handle, favorite);
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// Disposes only owned, non-zero handles. Zeroing handle afterwards means a repeated
			// finalize cannot dispose the same native object twice. A ModelException from disposal
			// is printed, and the handle is still zeroed.
			if (handle != 0 && owned) {
				try {
					disposeN (handle);
				}
				catch (ModelException e) {
					e.printStackTrace ();
				}
				handle = 0;
			}
		}
		catch (Throwable e) {
			throw e;
		}
	}
	
	/**
	 * Package-private, so other classes in this package can read it. 0 means there is no native
	 * object, or that one was already disposed here.
	 */
	int handle;
	boolean owned;
	
	/**
	 * Every native method takes the item handle as its first argument and declares only
	 * ModelException. This includes the natives behind setCaption, addLabel and setFavorite, whose
	 * wrappers also declare ServerException.
	 */
	private native void disposeN(int handle) throws ModelException;
	private native void addLabelN(int hdl, String name) throws ModelException;
	private native void removeN(int hdl) throws ModelException;
	private native long getDateTimeTakenN(int hdl) throws ModelException;
	private native long getDurationN(int hdl) throws ModelException;
	private native double getLatitudeN(int hdl) throws ModelException;
	private native double getLongitudeN(int hdl) throws ModelException;
	private native String getStateN(int hdl) throws ModelException;
	private native String getThumbnailFileN(int hdl) throws ModelException;
	private native String getOriginalFileN(int hdl) throws ModelException;
	
	private native String getSignatureN(int hdl) throws ModelException;
	private native long getIdN( int hdl )  throws ModelException;
	private native String getNameN( int hdl )  throws ModelException;
	private native short getTypeN( int hdl )  throws ModelException; 
	private native long getFlagsN( int hdl )  throws ModelException; 
	private native String getCityN( int hdl )  throws ModelException; 
	private native String getAttributeN( int hdl, String name )  throws ModelException;
	private native String getCountryN( int hdl )  throws ModelException; 
	private native boolean isFavoriteN( int hdl )  throws ModelException;
	private native boolean isThumbnailCachedN( int hdl )  throws ModelException;
	private native boolean isOriginalCachedN( int hdl )  throws ModelException;
	private native void setCaptionN( int hdl, String name )  throws ModelException;
	private native void setFavoriteN( int hdl, boolean favorite )  throws ModelException;
}
