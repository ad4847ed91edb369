/*
 * Wraps a native media set, identified by an int handle, so it can be used through the MediaSet
 * interface. Each method passes the handle to a matching private native method. The getters catch
 * ModelException, print it and return a fallback value. Edits and item operations let
 * ModelException reach the caller. Item lists cross into native code as comma-joined id strings,
 * and the native set is disposed on finalization only when this wrapper owns the handle.
 */
package fi.bralanor.commons.media;

import java.util.List;
import java.util.Map;

public class CircSet implements MediaSet {
    /**
     * Native set identifier passed as the first argument to every native call; finalize sets it to
     * 0 after disposal.
     */
    int handle;
    /**
     * When false, finalize leaves the native set alone; CircSetList builds its wrappers with
     * false.
     */
    boolean ownsHandle;

    public CircSet(int handle, boolean owner){
        this.handle = handle;
        this.ownsHandle = owner;
    }
    
	/**
	 * A failed native read yields -1 here, while the other numeric getters fall back to 0.
	 */
	public long getId() {
        try {
            return getIdN(handle);
        } catch (ModelException ex) {
            ex.printStackTrace();
            return -1;
        }
	}

	/**
	 * The fallback 0 lies outside the SETS_TYPE_ constants, which run from 1 to 9, so a failed
	 * read cannot be mistaken for a real type.
	 */
	public long getType() {
        try {
            return getTypeN(handle);
        } catch (ModelException ex) {
            ex.printStackTrace();
            return 0;
        }
	}

	public String getName() {
        try {
            return getNameN(handle);
        } catch (ModelException ex) {
            ex.printStackTrace();
            return null;
        }
	}

	/**
	 * A failed read returns 0, which callers cannot tell apart from an empty flag set.
	 */
	public long getFlags() {
        try {
            return getFlagsN(handle);
        } catch (ModelException ex) {
            ex.printStackTrace();
            return 0;
        }
	}

	/**
	 * As with the start and end dates below, a failed read and a stored date of 0 both come back
	 * as 0.
	 */
	public long getDate() {
        try {
            return getDateN(handle);
        } catch (ModelException ex) {
            ex.printStackTrace();
            return 0;
        }
	}

	public long getStartDate() {
        try {
            return getStartDateN(handle);
        } catch (ModelException ex) {
            ex.printStackTrace();
            return 0;
        }
	}

	public long getEndDate() {
        try {
            return getEndDateN(handle);
        } catch (ModelException ex) {
            ex.printStackTrace();
            return 0;
        }
	}

	/**
	 * The key goes to native code unchanged; failure returns null, the same value a caller may see
	 * for a missing attribute.
	 */
	public String getAttribute(String name) {
        try {
            return getAttributeN(handle, name);
        } catch (ModelException ex) {
            ex.printStackTrace();
            return null;
        }
	}

	public Map<String, String> getAttributes() {
		return null;
	}

	/**
	 * Unlike the getters, remove lets ModelException reach the caller.
	 */
	public void remove() throws ModelException {
		removeN(handle);
	}

	/**
	 * Setter failures reach the caller as the ModelException that MediaSet declares for these
	 * methods.
	 */
	public void setName(String name) throws ModelException {
		setNameN(handle, name);
	}

	public void setDescription(String description) throws ModelException {
		setDescriptionN(handle, description);
	}

	public void setDate(long date) throws ModelException {
		setDateN(handle, date);
	}

	public void setPassword(String password) throws ModelException {
		setPasswordN(handle, password);
	}

	public void publish() throws ModelException {
		publishN(handle);
	}

	public void unpublish() throws ModelException {
		unpublishN(handle);
	}

	/**
	 * Returns null when native code hands back list handle 0; a failed native read throws
	 * ModelException. Callers must check for null before iterating.
	 */
	public List<MediaItem> getItems() throws ModelException {
        // Starts as null so that a native list handle of 0 produces a null result.
        CircItemList items = null;
        try {
            int circItems = getItemsN(handle);
            // Only nonzero list handles are wrapped, so no list object exists for handle 0.
            if (circItems != 0)
                items = new CircItemList(circItems);
        } catch (ModelException ex) {
            throw ex;
        }
        return items;
	}

	/**
	 * Passes a null anchor, which the two-argument overload turns into 0 for the native call.
	 */
	public void addItems(List<MediaItem> items) throws ModelException {
		addItems(items, null);
	}

	public void addItems(List<MediaItem> items, MediaItem afterItem) throws ModelException {
        // Joins the item ids with commas; a separator follows only when i < size - 1, so ids 5, 7,
        // 9 give "5,7,9" with no trailing comma. An empty list gives "", and a null list throws
        // NullPointerException at size().
        StringBuffer itemIds = new StringBuffer(200);
        int size = items.size();
        for (int i = 0; i < size; i++) {
            itemIds.append(String.valueOf(items.get(i).getId()));
            if (i < size - 1) itemIds.append(",");
        }
        // A null afterItem is sent as id 0.
        addItemsN(handle, itemIds.toString(), (afterItem != null ? afterItem.getId() : 0));
    }

	/**
	 * Uses the same comma-joined id encoding as addItems, with no anchor argument.
	 */
	public void removeItems(List<MediaItem> items) throws ModelException {
        StringBuffer itemIds = new StringBuffer(200);
        int size = items.size();
        for (int i = 0; i < size; i++) {
            itemIds.append(String.valueOf(items.get(i).getId()));
            if (i < size - 1) itemIds.append(",");
        }
        removeItemsN(handle, itemIds.toString());
    }

	public void reorderItems(List<MediaItem> items) throws ModelException {
		reorderItems(items, null);
	}

	/**
	 * Sends ids in list order, so the native side receives the new order as the sequence in the
	 * string.
	 */
	public void reorderItems(List<MediaItem> items, MediaItem afterItem) throws ModelException {
        StringBuffer itemIds = new StringBuffer(200);
        int size = items.size();
        for (int i = 0; i < size; i++) {
            itemIds.append(String.valueOf(items.get(i).getId()));
            if (i < size - 1) itemIds.append(",");
        }
        reorderItemsN(handle, itemIds.toString(), (afterItem != null ? afterItem.getId() : 0));
	}

	/**
	 * A failed count reads as 0, the same as an empty set.
	 */
	public int getCount() {
        try {
            return getCountN(handle);
        } catch (ModelException ex) {
            ex.printStackTrace();
            return 0;
        }
	}
    
    /**
     * Each native method takes the set handle first and declares ModelException.
     */
    private native long getIdN(int set) throws ModelException;
    private native long getTypeN(int set) throws ModelException;
    private native String getNameN(int set) throws ModelException;
    private native long getFlagsN(int set) throws ModelException;
    private native long getDateN(int set) throws ModelException;
    private native long getStartDateN(int set) throws ModelException;
    private native long getEndDateN(int set) throws ModelException;
    private native String getAttributeN(int set, String attrName) throws ModelException;
    private native void removeN(int set) throws ModelException;
    private native void setNameN(int set, String name) throws ModelException;
    private native void setDescriptionN(int set, String description) throws ModelException;
    private native void setDateN(int set, long date) throws ModelException;
    private native void setPasswordN(int set, String password) throws ModelException;
    private native void publishN(int set) throws ModelException;
    private native void unpublishN(int set) throws ModelException;
    private native int getItemsN(int set) throws ModelException;
    private native void addItemsN(int set, String itemIds, long afterItem) throws ModelException;
    private native void removeItemsN(int set, String itemIds) throws ModelException;
    private native void reorderItemsN(int set, String itemIds, long afterItem) throws ModelException;
    private native int getCountN(int set) throws ModelException;
    /**
     * Called only from finalize, and only for an owned, nonzero handle.
     */
    private native void disposeN(int set) throws ModelException;

    /**
     * Disposes the native set only when this object owns the handle, and at most once, because the handle is zeroed afterwards and a second
     * call finds 0. A disposal error is printed, not rethrown.
     */
    protected void finalize() throws Throwable {
        if (ownsHandle && handle != 0) {
            try {
                disposeN(handle);
            } catch (ModelException ex) {
                ex.printStackTrace();
            }
            handle = 0;
        }
    }
}
