/*
 * Declares library-wide operations: configuration and logging, a session through login or
 * createAccount and logout, item import, set lookup and creation by type, name or id, and trash
 * handling.
 */
package fi.bralanor.commons.media;

import java.util.List;

public interface MediaLibrary {
	 /**
	  * Log levels rise in severity from 0 for trace to 7 for fatal and are passed to setLogLevel.
	  */
	 int LOG_TRACE =0; /*!< Trace level */
	 int LOG_DEBUG =1; /*!< Debug level */
	 int LOG_DETAIL =2; /*!< Useful detail level */
	 int LOG_INFO =3; /*!< Normal info messages */
	 int LOG_NOTICE =4; /*!< Normal info messages */
	 int LOG_WARN =5; /*!< Warning level */
	 int LOG_ERROR =6; /*!< Error level */
	 int LOG_FATAL =7; /*!< Fatal errors level */
	
	public void initialize(String configFile);
	public boolean login(String host, String password);
	public boolean createAccount(String host, String password);
	public boolean addMediaItem(String file, String group, String folder, String[] keywords, String[] labels);
	public void emptyTrash();
	/**
	 * Takes an int type, so the long SETS_TYPE_ constants from MediaSet need a cast when passed
	 * here.
	 */
	public List<MediaSet> getMediaSets(int type);
	public MediaSet getMediaSet(String setName, int setType);
	public MediaSet createMediaSet(int type, String name);
	public MediaSet createMediaSet(int type, String name, String description);
	public MediaSet getMediaSet(long setId);
	public MediaItem getMediaItem(long itemId);
	public void setLogLevel(int level);
	public String getConfigValue(String key);
	public void restoreAll();
	public void restore(List<MediaItem> items);
	
	public void logout();
}
