/*
 * Holds one process-wide record of the file currently arriving from a card: a preview bitmap, its
 * filename, a status text, a progress value and a running count of files. Every field is static,
 * so the instance from getInstance and any other instance all read and write the same values. Only
 * the three file counter methods are synchronized. resetToIdle clears the per-file values but
 * keeps the counter, and recycleImage frees the bitmap's memory before dropping it.
 */
package fi.bralanor.android;

import android.graphics.Bitmap;

/**
 * Tracks information on files that are being received via one or more active
 * threads from the cards.
 */
public class CardReceiveInfo {

	private final String tag = "CardReceiveInfo";

	/**
	 * Created on the first getInstance call.
	 */
	private static CardReceiveInfo instance = null;
	private static Bitmap image = null;
	private static String filename = null;
	private static String statusMsg = null;
	private static int progress = 0;
	/**
	 * Survives resetToIdle; only resetFileCounter sets it back to zero.
	 */
	private static int fileCounter = 0;

	private CardReceiveInfo() {
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("rbImage:" + ((image == null) ? "None" : "Yes"));
		sb.append("  " + filename);
		sb.append(" progress:" + progress);
		sb.append(" counter:" + fileCounter);
		sb.append("  status:[" + statusMsg + "]");
		return sb.toString();
	}

	public static CardReceiveInfo getInstance() {
		if (instance == null) {
			instance = new CardReceiveInfo();
		}
		return instance;
	}

	public synchronized void incFileCounter() {
		fileCounter++;
	}

	public synchronized void resetFileCounter() {
		fileCounter = 0;
	}

	public synchronized int getFileCounter() {
		return fileCounter;
	}

	/**
	 * Drops the bitmap reference without recycling it; recycleImage is the method that frees the
	 * pixels.
	 */
	public void resetToIdle() {
		setImage(null);
		setFilename(null);
		setStatusMsg(null);
		setProgress(0);
	}

	public void setImage(Bitmap img) {
		image = img;
	}

	public void setFilename(String filename) {
		CardReceiveInfo.filename = filename;
	}

	public void setStatusMsg(String statusMsg) {
		CardReceiveInfo.statusMsg = statusMsg;
	}

	public void setProgress(int progress) {
		CardReceiveInfo.progress = progress;
	}

	public void recycleImage() {
		if (image != null) {
			// After recycle the bitmap can no longer be drawn, so the reference is cleared right
			// after.
			image.recycle();
		}
		image = null;
	}

	public Bitmap getImage() {
		return image;
	}

	public String getFilename() {
		return filename;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * A null on either side counts as a match: stored "a.jpg" with argument null gives true,
	 * stored "a.jpg" with "a.jpg" gives true, and only "a.jpg" against "b.jpg" gives false.
	 */
	public boolean checkIfSameFileName(String filename) {
		if (CardReceiveInfo.filename == null || filename == null
				|| CardReceiveInfo.filename.equals(filename)) {
			return true;
		}
		return false;
	}
}
