package fi.bralanor.android;

import fi.bralanor.android.domain.ShareSpecificStatus;
import fi.bralanor.android.domain.SpecificStatus;

/**
 * class to contain upload/download and card connection status
 *
 */
public class TransferStatus {

	//downsync-specific status
	public SpecificStatus downsync;
	
	public ShareSpecificStatus upsync;
	
	public SpecificStatus cardTransfer;
	
	public boolean cardAvailable;
	
	/**
	 * All three statuses must be non-null. The constructor guarantees this, but callers can
	 * replace the public fields.
	 */
	public boolean anyActive() {
		return downsync.active || upsync.active || cardTransfer.active;
	}
	
	public boolean anyPending() {
		return downsync.pending || upsync.pending || cardTransfer.pending;
	}
	
	public String lastStatus() {
		// Returns "ok" only when both downsync and upsync report 0. The card transfer status is
		// not considered.
		return downsync.lastStatus == 0 && upsync.lastStatus == 0 ? "ok" : "error";
	}
	
	
	public TransferStatus() {
		downsync = new SpecificStatus();
		upsync = new ShareSpecificStatus();
		cardTransfer = new SpecificStatus();
	}
	
}
