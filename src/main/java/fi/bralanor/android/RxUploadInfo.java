/*
 * Builds an upload record that can be passed between Android components as a Parcelable. One
 * constructor fills it from a domain Upload and takes only the file id, media type and path.
 * Another fills it from a card upload, copying that upload's fields plus the tiny thumbnail path
 * and a notification id. writeToParcel and readFromParcel handle the same seventeen values in one
 * fixed order, so a value added to one must be added at the same position in the other. Fields
 * outside that list, such as location, city or the transfer times, are lost when the object goes
 * through a parcel.
 */
package fi.bralanor.android;

import android.os.Parcel;
import android.os.Parcelable;

import fi.bralanor.android.domain.Upload;
import fi.bralanor.card.EyeFiCardUpload;

import java.util.Map;

public class RxUploadInfo extends EyeFiCardUpload implements Parcelable {
	
	
	/**
	 * Kept apart from the inherited media type; neither constructor sets it, so it is only filled
	 * by setMimeType or by reading a parcel.
	 */
	public String mimeType;
	/**
	 * Filled by the card-upload constructor from the upload id, and carried through parcels.
	 */
	public int notifyId;
	/**
	 * Holds the "tiny" thumbnail path, or null when the card upload supplied none.
	 */
	public String thumbpath;
	
	private long profileId;
	private int priority;
	
	public int getUploadType() {
		return uploadType;
	}
	public void setUploadType(int uploadType) {
		this.uploadType = uploadType;
	}

	/**
	 * Written last to the parcel and read back last.
	 */
	private int uploadType;
	
	
	/**
	 * populate from an Upload
	 */
	public RxUploadInfo(Upload usync) {

			// Only these three values are taken from the Upload; every other field keeps its Java
			// default, so notifyId is 0 and thumbpath is null.
			setFileId(usync.getEncodedFileId());
			setMediaType(usync.getMimeType());			
			setPath(usync.getPath());
		}
	

	/**
	 * populate from a card upload
	 */
	public RxUploadInfo(EyeFiCardUpload pi) {

		setCity(pi.getCity());
		setComplete(pi.isComplete());
		setCountry(pi.getCountry());
		
		setEventLogPath(pi.getEventLogPath());
		setFileId(pi.getFileId());
		setFileName(pi.getFileName());
		setFileSize(pi.getFileSize());
		setFlags(pi.getFlags());
		setId(pi.getId());
		
		setInProgress(pi.isInProgress());
		setIntegrityDigest(pi.getIntegrityDigest());
		setLatitude(pi.getLatitude());
		setLongitude(pi.getLongitude());
		setMac(pi.getMac());
		setMediaType(pi.getMediaType());
		setOrientation(pi.getOrientation());
		
		setPath(pi.getPath());
		setPercent(pi.getPercent());
		setQueuedDestinations(pi.getQueuedDestinations());
		setSignature(pi.getSignature());
		setStartTime(pi.getStartTime());
		
		setSyncStatus(pi.getSyncStatus());
		setTakenTime(pi.getTakenTime());
		setTransferStartTime(pi.getTransferStartTime());
		setTransferEndTime(pi.getTransferEndTime());
		setStatusCode(pi.getStatusCode());
		setStatusMessage(pi.getStatusMessage());
		
		// Only the "tiny" entry is used; a null map or a missing key leaves thumbpath null.
		Map<String,String> thumbHash = pi.getThumbnails();
		if (thumbHash != null) {
			String path = thumbHash.get("tiny");
			if (path != null) 		
				thumbpath = path;
		}
		
		// The cast keeps the low 32 bits of the long id. For example, id 5 gives 5, while an id of
		// 2^32 + 5 also gives 5.
		notifyId = (int)pi.getId();
	}
	
	
	public RxUploadInfo() {
		// The file id starts at -1 instead of the default 0; all other fields keep their defaults
		// until they are set or read from a parcel.
		this.setFileId(-1);
	}
	
	
	@Override
	public String toString()
	{
	   StringBuffer sb = new StringBuffer("RxInfo: ");
	   sb.append("filename:").append(getFileName()).append("  ");
	   sb.append("thumbpath:").append(thumbpath).append("  ");
	   sb.append("filepath:").append(getPath());
	   
	   return sb.toString();
	}
	

	public final String getMimeType() {
		return mimeType;
	}

	public final int getNotifyId() {
		return notifyId;
	}

	public final void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public final void setNotifyId(int notifyId) {
		this.notifyId = notifyId;
	}
	
	
	/**
	 * Zero tells Android the parcel carries no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Android finds this field by name to rebuild instances; createFromParcel goes through the
	 * private constructor, which calls readFromParcel.
	 */
	public static final Parcelable.Creator<RxUploadInfo> CREATOR = new Parcelable.Creator() {
		public RxUploadInfo createFromParcel(Parcel in) {
            return new RxUploadInfo(in);
        }

        public RxUploadInfo[] newArray(int size) {
            return new RxUploadInfo[size];
        }		
	};

	/**
	 * read from parcel
	 */
	private RxUploadInfo(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * The flags argument is ignored. The boolean complete is written as an int, 1 for true and 0
	 * for false, because the write methods used here have no boolean form.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getFileId());
		dest.writeString(getFileName());
		dest.writeString(getPath());
		dest.writeString(mimeType);
		dest.writeInt(getMediaType());
		dest.writeInt(getFileSize());
		dest.writeInt(getPercent());
		dest.writeInt(notifyId);
		dest.writeString(getStatusMessage());
		dest.writeInt((isComplete()) ? 1 : 0);
		dest.writeInt(getStatusCode());
		
		dest.writeString(thumbpath);
		dest.writeInt(getFlags());
		dest.writeLong(profileId);
		dest.writeInt(priority);
		dest.writeInt(getOrientation());
		dest.writeInt(uploadType);
		
		
	}
	
    /**
     * This must read in exactly the order writeToParcel writes, or every later value lands in the
     * wrong field. complete becomes true only when the stored int is exactly 1.
     */
    public void readFromParcel(Parcel source) {  
    	setFileId(source.readLong()); 
    	setFileName(source.readString());
    	setPath(source.readString());
    	mimeType = source.readString();
    	setMediaType(source.readInt());
    	setFileSize(source.readInt());
    	setPercent(source.readInt()); 
    	notifyId = source.readInt();
    	setStatusMessage(source.readString());
		setComplete(((source.readInt() == 1) ? true : false));
		setStatusCode(source.readInt());

		thumbpath = source.readString();
		setFlags(source.readInt());
		profileId = source.readLong();
		priority = source.readInt();
		setOrientation(source.readInt());
		uploadType = source.readInt();

    	
    }  
	
	public final String getThumbpath() {
		return thumbpath;
	}
	public final void setThumbpath(String thumbpath) {
		this.thumbpath = thumbpath;
	}
	public final long getProfileId() {
		return profileId;
	}
	public final void setProfileId(long profileId) {
		this.profileId = profileId;
	}
	public final int getPriority() {
		return priority;
	}
	public final void setPriority(int priority) {
		this.priority = priority;
	}
	
	
	
}
