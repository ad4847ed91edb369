/*
 * Declares the operations on a set of media items. Getters declare no checked exception. Renaming,
 * describing, dating, protecting, publishing and removal may throw ModelException. Adding,
 * removing, reordering and listing items may also throw ModelException.
 */
package fi.bralanor.commons.media;

import java.util.List;
import java.util.Map;

public interface MediaSet {
	/**
	 * Set types are numbered 1 to 9 as long values, matching the long returned by getType.
	 */
	public long SETS_TYPE_EVENTS =(1);
	public long SETS_TYPE_ALBUMS =(2);
	public long SETS_TYPE_LABELS =(3);
	public long SETS_TYPE_CAMERAS =(4);
	public long SETS_TYPE_FAVORITES =(5);
	public long SETS_TYPE_TRASH =(6);
	public long SETS_TYPE_VIDEOS =(7);
	public long SETS_TYPE_RECENT =(8);
	public long SETS_TYPE_DATE =(9);
	
	public long getId();
	public long getType();
	public String getName();
	public long getFlags();
	public long getDate();
	public long getStartDate();
	public long getEndDate();
	public String getAttribute(String key);
	public Map<String, String> getAttributes();
    public void setName(String name) throws ModelException;
    public void setDescription(String description) throws ModelException;
    public void setPassword(String password) throws ModelException;
    public void setDate(long date) throws ModelException;
    /**
     * The CircSet implementation may return null here instead of an empty list.
     */
    public List<MediaItem> getItems() throws ModelException;
    public void addItems(List<MediaItem> items) throws ModelException;
    public void addItems(List<MediaItem> items, MediaItem afterItem) throws ModelException;
    public void removeItems(List<MediaItem> items) throws ModelException;
    public void reorderItems(List<MediaItem> newOrder) throws ModelException;
    /**
     * afterItem names the item the reordered run is placed after; CircSet sends null as id 0.
     */
    public void reorderItems(List<MediaItem> newOrder, MediaItem afterItem)  throws ModelException;
    public int getCount();
    public void remove() throws ModelException;
    public void publish() throws ModelException;
    public void unpublish() throws ModelException;
}
