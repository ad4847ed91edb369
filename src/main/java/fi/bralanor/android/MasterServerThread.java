package fi.bralanor.android;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import fi.bralanor.android.dao.IDeviceUploadDao;
import fi.bralanor.android.dao.sql.SqlDeviceUploadDao;
import fi.bralanor.android.utils.ComponentLock;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.LockManager;
import fi.bralanor.card.EyeFiCardUpload;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Card Receiver listens at port 59278 for connections from the Eye-Fi card.
 * Each accepted connection is handled by its own MultiServerThread.
 */

public class MasterServerThread extends Thread {

	private volatile boolean running = false;

	/**
	 * Keep track of all active threads that are receiving uploads
	 */
	private final CopyOnWriteArraySet<MultiServerThread> clientThreads = new CopyOnWriteArraySet<MultiServerThread>();

	private boolean listening = false;

	private boolean terminated = false;

	ServerSocket serverSocket = null;

	/**
	 * Runs the app's housekeeping.
	 */
	private final Runnable housekeepingTask = new Runnable() {
		@Override
		public final void run() {
			((EyeFiAndroid) EyeFiAndroid.mContext).doHousekeeping();
		}
	};

	/**
	 * A Handler which facilitates display of popups from other threads.
	 */
	private final Handler accessDeniedHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public final void handleMessage(Message msg) {
			String msgContent = (String) msg.obj;
			if (msgContent != null) {
				Toast.makeText(
						EyeFiAndroid.mContext,
						EyeFiAndroid.mContext.getString(R.string.accessDeniedInvalidKeyDetails),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Generic exception handler
	 */
	protected Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public final void uncaughtException(Thread t, Throwable e) {
			MultiServerThread th = (MultiServerThread) t;
			String  msg = 
				(e.getMessage() != null) ? ", " + e.getMessage() : "";
			Log.i("MasterServerThread", "Uncaught exception[" + th.getThreadId() + "]: " + msg);
			e.printStackTrace();
		}
	};

	/** Lock manager reference */
	private final LockManager lockManager = LockManager.getInstance();

	/** Receiver thread lock */
	private final ComponentLock threadLock = lockManager.allocateLock("MasterServerThread");

	private volatile IDeviceUploadDao uploadDao = new SqlDeviceUploadDao();

	public MasterServerThread() {
		super("MasterServerThread");
		uploadDao.initialize(EyeFiAndroid.mContext);
	}

	public final EyeFiCardUpload getUpload(String key) {
		return uploadDao.getUpload(key);
	}

	public final boolean addUpload(EyeFiCardUpload upload) {
		return uploadDao.addUpload(upload);
	}

	public final void updateUpload(EyeFiCardUpload upload) {
		uploadDao.updateUpload(upload);
	}

	/**
	 * Search for an uploading thread with the specified thread signature.
	 * 
	 * @param uploadId
	 *          exclude the upload matching this upload ID, so that uploader
	 *          doesn't detect itself as a duplicate. pass -1 to not exclude any
	 *          uploads.
	 * @param filename
	 *          signature to match
	 * @return first thread matching the signature, or <CODE>null</CODE> if none
	 *         matches
	 */
	public MultiServerThread findThread(int uploadId, String filename) {
		String threadFilename;
		int threadId;
		for (MultiServerThread t : clientThreads) {
			threadFilename = t.getThreadSignature();
			threadId = t.getThreadId();
			if (threadFilename != null && threadId != -1) {
				if (threadId != uploadId && threadFilename.equals(filename)) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Kill specified thread. The thread is allowed to gracefully exit within 1
	 * second. If it doesn't exit in that time, it's cleaned up forcefully.
	 * 
	 * @param badThread
	 *          thread to be killed
	 * @return true if thread exited gracefully, false if it had to be forcibly
	 *         closed.
	 */
	public boolean killThread(MultiServerThread badThread) {
		// Bad thread! Kill it!
		boolean exitedGracefully;

		badThread.shouldStop();
		try {
			badThread.join(1000);
		} catch (InterruptedException e2) {
		}

		exitedGracefully = true;
		if (badThread.isAlive()) {
			badThread.forceCleanup();
			exitedGracefully = false;
		}
		return exitedGracefully;
	}

	/**
	 * Search for an uploading thread with the specified thread signature. If a
	 * thread is found, kill it, since uploading the same file twice is
	 * considered a bug.
	 * 
	 * @param uploadId
	 *          exclude the upload matching this upload ID, so that uploader
	 *          doesn't detect itself as a duplicate. pass -1 to not exclude any
	 *          uploads.
	 * @param filename
	 *          signature to match
	 * @return true if thread was killed, false otherwise
	 */
	public boolean findThreadAndKill(int uploadId, String filename) {
		String threadFilename;
		int threadId;
		for (MultiServerThread t : clientThreads) {
			threadFilename = t.getThreadSignature();
			threadId = t.getThreadId();
			if (threadFilename != null && threadId != -1) {
				if (threadId != uploadId && threadFilename.equals(filename)) {
					Log.i("MasterServerThread", "Killing upload " + threadId);
					killThread(t);
					return true;
				}
			}
		}
		return false;
	}

	public void shouldStop() {
		listening = false;
		for (MultiServerThread clientThread : clientThreads) {
			if (clientThread.isAlive()) {
				clientThread.shouldStop();
			}
		}
		// Abort the accept() call
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			serverSocket = null;
		} catch (IOException e) {
		}

		// All's finished - make sure we're dead!
		serverSocket = null;

		// Give exiting threads a moment, then clean up those that are no longer
		// alive.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cleanThreads();
	}

	public void terminate() {
		terminated = true;
		shouldStop();
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Clean up inactive threads from the set.
	 */
	public synchronized void cleanThreads() {
		for (MultiServerThread thread : clientThreads) {
			// Only remove threads that have been started and are no longer alive.
			if (thread.getState() == Thread.State.TERMINATED) {
				// thread is dead
				String msg = "Cleaning thread " + thread.getThreadId();
				removeThread(thread);
			}
		}

		sendReceiverStatus(1);
	}

	/**
	 * Take care of cleaning up when a thread is ending.
	 * 
	 * @param thread
	 */
	public synchronized void removeThread(MultiServerThread thread) {
		clientThreads.remove(thread);
		String msg = "Remove thread " + thread.getThreadId();

		if (clientThreads.size() == 0) {
			lockManager.releaseLock(0, threadLock);
			lockManager.releaseLock(1, threadLock);
			if (EyeFiAndroid.useScreenLock) {
				lockManager.releaseLock(2, threadLock);
			}
			sendReceiverStatus(6);

			EyeFiAndroid.xferStatus.cardTransfer.active = false;
		}
	}

	/**
	 * Listen for and spawn threads for incoming connections.
	 * 
	 * @return false if the socket could not be opened or an I/O error occurred
	 *         while accepting, true otherwise.
	 */
	private boolean acceptConnections() {
		Socket fromCameraSocket = null;
		boolean exitedGracefully = true;

		try {
			serverSocket = new ServerSocket(59278);
		} catch (IOException e) {
			String msg = "Could not listen on port: 59278: " + e.getLocalizedMessage();
			return false;
		}

		// Timestamp of when free disk space warning was last issued
		long lowDiskWarningIssued = 0;
		while (listening) {
			int status;
			MultiServerThread newThread;

			try {

				Thread.sleep(500);

				// Create a new thread to handle the incoming socket from the camera
				Log.i("MasterServerThread", "Waiting for incoming connection...");
				// shouldStop may have closed and dropped the socket during the sleep.
				ServerSocket listener = serverSocket;
				if (listener == null)
					break;
				fromCameraSocket = listener.accept();

				status = EyeFiAndroidUtils.isStorageSpaceAvailable(10485760L);
				// Don't accept images for uploading if there's not enough free space
				if (status <= 0) {
					try {
						if (status == 0) {
							Log.i("MasterServerThread", "SD card is full");
						}
						fromCameraSocket.close();

						// Send out the low disk space broadcast only once.
						if (lowDiskWarningIssued == 0 && status == 0) {
							Intent intent = new Intent("fi.bralanor.android.LOW_DISK_SPACE");
							EyeFiAndroid.mContext.sendBroadcast(intent);
							lowDiskWarningIssued = System.currentTimeMillis();
						}
					} catch (IOException ignore) {
					}
					Thread.sleep(30000);
					continue;
				}

				newThread = new MultiServerThread(fromCameraSocket, EyeFiAndroid.mRxThreadCount++,
						MasterServerThread.this);

				// Acquire locks to ensure that radio's stay going during intensive
				// events
				lockManager.acquireLock(0, threadLock);
				lockManager.acquireLock(1, threadLock);
				if (EyeFiAndroid.useScreenLock) {
					lockManager.acquireLock(2, threadLock);
				}

				// Add thread to list of all threads
				clientThreads.add(newThread);

				newThread.setUploadId(EyeFiAndroid.cardNotifyMgr.getNextRxUploadNotifyId());
				newThread.setPriority(Thread.MIN_PRIORITY);
				newThread.setUncaughtExceptionHandler(genExceptionHandler);
				newThread.setHandler(accessDeniedHandler);
				newThread.setName("CardReceiver[" + newThread.getThreadId() + "]");

				String msg = "Start thread: id=" + newThread.getThreadId();

				newThread.start();

				EyeFiAndroid.xferStatus.cardTransfer.active = true;

			} catch (IOException e) {
				String msg = "ioexception " + e.getMessage() + " in multiserverthread";
				// Release the locks that were supposed to keep Wifi / CPU going
				lockManager.releaseLock(0, threadLock);
				lockManager.releaseLock(1, threadLock);
				if (EyeFiAndroid.useScreenLock) {
					lockManager.releaseLock(2, threadLock);
				}
				exitedGracefully = false;
			} catch (InterruptedException e) {
				exitedGracefully = true;
			}
		}

		// Stop listen/accept
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
		}

		// All's finished - make sure we're dead!
		serverSocket = null;

		return exitedGracefully;
	}

	/**
	 * Accept connections while listening, otherwise wait until notified.
	 */
	@Override
	public void run() {
		Log.i("MasterServerThread", "MasterServerThread started");
		Looper.prepare();
		while (!terminated) {
			boolean wasListening = listening;
			if (wasListening) {
				acceptConnections();
			}
			try {
				synchronized (this) {
					// A change made since the check above was notified before this wait.
					if (listening == wasListening && !terminated)
						wait();
				}
			} catch (InterruptedException e) {
			}
		}
		Log.i("MasterServerThread", "MasterServerThread terminated");
		if (uploadDao != null)
			uploadDao.close();
		uploadDao = null;
	}

	private static void sendReceiverStatus(int statusCode) {
		Intent intent = new Intent("fi.bralanor.android.RECEIVER_SERVICE_STATUS");
		intent.putExtra("fi.bralanor.android.STATUS_CODE_ID", statusCode);

		EyeFiAndroid.mContext.sendBroadcast(intent);
	}

	public boolean isListening() {
		return listening;
	}

	public void setListening(boolean listening) {
		this.listening = listening;
		synchronized (this) {
			notify();
		}
	}
}
