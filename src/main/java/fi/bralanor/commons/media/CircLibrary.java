/*
 * Implements MediaLibrary by forwarding to native methods from libraries loaded in the static
 * initializer. Lookups and creations return integer handles, which are wrapped in CircItem,
 * CircSet or CircSetList objects. Most methods catch ModelException, print its stack trace and
 * return null or false, so callers see failures only as empty results. initialize opens the native
 * side with a database file, and finalize tears it down once. Login errors arrive through the
 * LoginCallback held in callback, which only logs them.
 */
package fi.bralanor.commons.media;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Exists solely for purposes of native bindings to jost media model.
 */
public class CircLibrary implements MediaLibrary {
	/**
	 * Set true only when model loads successfully, so it can be true even if the first two loads
	 * failed. initialize checks it before any native call.
	 */
	static boolean libraryLoaded = false;
	static final Logger LOG = LoggerFactory.getLogger(CircLibrary.class);
	
	public static final String TAG = "CircLibrary";
	
	/**
	 * gnustl_shared and jost load first, in their own try, so an UnsatisfiedLinkError there does
	 * not stop the attempt to load model.
	 */
	static
	{
		try {
			System.loadLibrary ("gnustl_shared");
			System.loadLibrary ("jost");
			LOG.error(TAG + ": Loaded libjost");
		} catch (UnsatisfiedLinkError e) {
			LOG.error(TAG + ": Unable to load library libjost");
			libraryLoaded = false;
			e.printStackTrace ();
		}
		try {
			System.loadLibrary ("model");
			libraryLoaded = true;
			LOG.error(TAG + ": Loaded libmodel");
		} catch (UnsatisfiedLinkError e) {
			LOG.error(TAG + ": Unable to load library libmodel");
			libraryLoaded = false;
			e.printStackTrace ();
		}
	}
	
	public CircLibrary() {
		
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#initialize(java.lang.String)
	 */
	@Override
	public void initialize(String dbFile) {
		// Native calls run only when model loaded. Any Exception from initializeN, including
		// ModelException, is reported with the same not-installed message, and setLogLevelN(4)
		// then does not run.
		try {
		if (libraryLoaded) {
		initializeN(dbFile);
		setLogLevelN(4);
		} else {
			LOG.error(TAG + ": Library not installed");
		}
		}
		catch (Exception e0) {
			LOG.error(TAG + ": Library not installed");
		}
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#finalize()
	 */
	private boolean finalized = false;

	@Override
	public synchronized void finalize() {
		// finalized makes finalizeN run at most once, whether finalize is called explicitly or by
		// the garbage collector. synchronized keeps two concurrent callers from both passing the
		// check.
		if (!finalized) {
			finalized = true;
			finalizeN();
		}
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#getMediaSets(int)
	 */
	@Override
	public List<MediaSet> getMediaSets(int index) {
		CircSetList ret = null;
		try {
			// The handle is wrapped without a zero check, so null comes back only when
			// getMediaSetsN throws.
			int handle = getMediaSetsN(index);
			ret = new CircSetList(handle);
		}
		catch (ModelException me) {
			me.printStackTrace ();
		}
		return ret;			
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#getMediaSet(long)
	 */
	@Override
	public MediaSet getMediaSet(long id) {
		CircSet ret = null;
		try {
			int handle = getMediaSetN(id);
			ret = new CircSet (handle,false);
		}
		catch (ModelException me) {
			me.printStackTrace ();
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#getMediaSet(java.lang.String, int)
	 */
	@Override
	public MediaSet getMediaSet(String name, int type) {
		CircSet ret = null;
		try {
			int handle = getMediaSetByTypeN(name, type);
			ret = new CircSet (handle, false);
		}
		catch (ModelException me) {
			me.printStackTrace ();
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#createMediaSet(int, java.lang.String, java.lang.String)
	 */
	@Override
	public MediaSet createMediaSet(int type, String name, String desc) {
		CircSet ret = null;
		try {
			int handle = createMediaSetN(type, name, desc);
			LOG.info(TAG + ": Create media set ptr: " + Integer.toHexString (handle) + " name: " + name + " desc: " + desc);
			ret = new CircSet (handle, false);
		}
		catch (ModelException me) {
			me.printStackTrace ();
		}
		return ret;
	}

	@Override
	public MediaSet createMediaSet(int type, String name) {
		// Delegates with a null description, which reaches createMediaSetN as given.
		return createMediaSet(type, name, null);
	}

	
	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#getMediaItem(long)
	 */
	@Override
	public MediaItem getMediaItem(long id) {
		CircItem ret = null;
		
		try {
			int handle = getMediaItemN(id);
			// A zero handle means no item, and null is returned, as it is on ModelException. The
			// CircItem is created with owned false, so its finalize will not dispose the handle.
			if (handle!=0) {
				ret = new CircItem (handle, false);
			}
		}
		catch (ModelException me) {
			me.printStackTrace ();
		}
		return ret;		
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#addMediaItem(java.lang.String, java.lang.String, java.lang.String, java.lang.String[], java.lang.String[])
	 */
	@Override
	public boolean addMediaItem(String mfile, String caption, String desc,
			String[] keys, String[] values) {
		boolean ret = false;
		try {
			// Keys and values go to the native side unchanged as Object arrays. true means only
			// that the call returned without ModelException.
			addMediaItemWithMetaN(mfile, keys, values, caption, desc);
			ret = true;
		}
		catch (ModelException me) {
			me.printStackTrace ();
		}
		return ret;
	}
	
	public boolean updateMediaItem(String mfile, String caption, String desc,
			String[] keys, String[] values) {
		boolean ret = false;
		try {
			// Same contract as addMediaItem, but through updateMediaItemWithMetaN.
			updateMediaItemWithMetaN(mfile, keys, values, caption, desc);
			ret = true;
		}
		catch (ModelException me) {
			me.printStackTrace ();
		}
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#emptyTrash()
	 */
	@Override
	public void emptyTrash() {
		try {
			emptyTrashN();
		}
		catch (ModelException me) {
			me.printStackTrace ();
		}
		
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#restoreAll()
	 */
	@Override
	public void restoreAll() {
		try {
			restoreAllN();
		}
		catch (ModelException me) {
			me.printStackTrace ();
		}
	}

	@Override
	public void restore(List<MediaItem> items) {
		
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#getConfigValue(java.lang.String)
	 */
	@Override
	public String getConfigValue(String section) {
		return null;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#createAccount(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean createAccount(String user, String passwd) {
		// Always throws, so callers get IllegalStateException rather than a false result.
		throw new IllegalStateException ("Create account isn't used");
	}
	
	/**
	 * Non-static inner class, so each instance holds a reference to its enclosing CircLibrary.
	 */
	public abstract class LoginCallback {
		public abstract void loginCallback(ServerException e);
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#login(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean login(String user, String passwd) {
		boolean ret = false;
		try {
			// The callback field is handed to loginN. true reports only that loginN returned
			// without ModelException, while ServerException details reach loginCallback and are
			// only logged.
			loginN(user, passwd, callback);
			ret = true;
		}
		catch (ModelException me) {
			me.printStackTrace ();
		}		
		return ret;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#logout()
	 */
	@Override
	public void logout() {
		try {
			logoutN();
		}
		catch (ModelException me) {
			me.printStackTrace ();
		}
		
	}

	public void switchState(int newState) {
		// newState is passed as given. A ModelException is printed and not rethrown.
		try {
			switchStateN(newState);
		}
		catch (ModelException me) {
			me.printStackTrace ();
		}
	}
	/* (non-Javadoc)
	 * @see fi.bralanor.commons.media.MediaLibrary#setLogLevel(int)
	 */
	@Override
	public void setLogLevel(int level) {
		// Unlike initialize, this does not check libraryLoaded before calling native code.
		setLogLevelN(level);
	}

	/////////////////////////////
	// JNI Native method declarations
	
	LoginCallback callback = new LoginCallback() {
		@Override
		public final void loginCallback(ServerException e) {
			// Reads the error code and message from the ServerException the native side passes in,
			// so e must be non-null here.
			LOG.error(TAG + ": Login("+e.getErrorCode()+"): " + e.getErrorMessage ());
		}
	};
	
	// Initialize library
	private native void initializeN(String dbFile)  throws ModelException;
	
	// Finalize
	private native void finalizeN(); 
	
	// Get media sets specified by type mask
	private native int getMediaSetsN(int mask)  throws ModelException;
	
	// Get media set by id
	private native int getMediaSetN(long id)  throws ModelException;
	
	// Get media set by name
	private native int getMediaSetByTypeN(String name, int type)  throws ModelException;
	
	// Create a media set
	private native int createMediaSetN(int type, String name, String description)  throws ModelException;
	
	// Get media item
	private native int getMediaItemN(long id) throws ModelException;
	
	// Add media item with metadata
	private native void addMediaItemWithMetaN(String filename, Object[]keys, Object[]values, 
			String caption, String description) throws ModelException;

	// Update media item with metadata
	private native void updateMediaItemWithMetaN(String filename, Object[] keys, Object[] values, 
			String caption, String description) throws ModelException;
	
	// Empty trash
	private native void emptyTrashN()  throws ModelException;
	
	// Restore all from trash
	private native void restoreAllN()  throws ModelException;
	
	// Log in 
	private native void loginN(String user, String passwd, LoginCallback cb)  throws ModelException;
	
	// Log out
	private native void logoutN()  throws ModelException;
	
	// Initiate online/offline state transitioning
	private native void switchStateN(int newState)  throws ModelException;
	
	// Set log level
	private native void setLogLevelN(int level);
}
