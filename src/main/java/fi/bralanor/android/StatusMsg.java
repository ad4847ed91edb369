/*
 * Holds a mutable status message for a progress display: a headline, three status lines, a
 * progress value, a thumbnail path, the encoded file id and a thumbnail-update flag. clone makes
 * an independent copy, and the Parcelable methods write and read the eight fields in the same
 * order.
 */
package fi.bralanor.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * user feedback message with title, multiple lines and progress bar
 */
public final class StatusMsg implements Parcelable, Cloneable {

	public String headline;
	public String status1;
	public String status2;
	public String status3;
	public int progress;
	public String thumbpath;
	public long encodedFileId;
	/**
	 * A one-byte flag, parceled with writeByte and readByte; it starts at 0.
	 */
	public byte updateThumb;
		
	/**
	 * public constructor
	 */
	public StatusMsg() {
		// -1 is the starting file id when no file has been set yet.
		encodedFileId = -1;
		updateThumb = 0;
	}


	/**
	 * Text fields are copied with new String, and thumbpath shares its reference. Strings are
	 * immutable, so either way reassigning a field on one message never changes the other.
	 */
	public final StatusMsg clone() {
		StatusMsg s = new StatusMsg();
		s.headline = (headline != null) ? new String(headline) : null;
		s.status1 = (status1 != null) ? new String(status1) : null;
		s.status2 = (status2 != null) ? new String(status2) : null;
		s.status3 = (status3 != null) ? new String(status3) : null;
		s.progress = progress;
		s.thumbpath = thumbpath;
		s.encodedFileId = encodedFileId;
		s.updateThumb = updateThumb;
		return s;
	}
	
	
	
	/**
	 * parcelable methods
	 */
	public final int describeContents() {
	     return 0;
	}

	public final static Parcelable.Creator<StatusMsg> CREATOR = new Parcelable.Creator() {
		public StatusMsg createFromParcel(Parcel in) {
			return new StatusMsg(in);
		}

		public StatusMsg[] newArray(int size) {
			return new StatusMsg[size];
		}
	};

	/**
	 * read from parcel
	 */
	private StatusMsg(Parcel in) {
		readFromParcel(in);
	}

	public final void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(headline);
		dest.writeString(status1);
		dest.writeString(status2);
		dest.writeString(status3);
		dest.writeInt(progress);
		dest.writeString(thumbpath);
		dest.writeLong(encodedFileId);
		dest.writeByte(updateThumb);
	}
	
	
    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    public final void readFromParcel(Parcel source) { 
   
    	headline = source.readString();
    	status1 = source.readString();
    	status2 = source.readString();
    	status3 = source.readString();
    	progress = source.readInt();
    	thumbpath = source.readString();
    	encodedFileId = source.readLong();
    	updateThumb = source.readByte();
    }
	
}
