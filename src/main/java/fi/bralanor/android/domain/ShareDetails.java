/*
 * Makes a ServerUpload Parcelable by carrying only its file id, path, file name, MIME type and
 * alternate path. writeToParcel and the Parcel constructor must read and write these values in the
 * same order and with the same types. Every other field takes the ServerUpload constructor's
 * defaults after unparceling. isShareable accepts photos and videos.
 */
package fi.bralanor.android.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareDetails extends ServerUpload implements Parcelable {
    // Recreates share details from a Parcel
    public static final Parcelable.Creator<ShareDetails> CREATOR = new Parcelable.Creator() {
        public final ShareDetails createFromParcel(Parcel in) {
            return new ShareDetails(in);
        }

        public final ShareDetails[] newArray(int size) {
            return new ShareDetails[size];
        }
    };

    public ShareDetails() {
        super();
    }

    /**
     * The implicit super() first sets the defaults, and then these reads overwrite five fields.
     * The order must match writeToParcel exactly, or values will land in the wrong setters.
     */
    public ShareDetails(Parcel in) {
        setFileId(in.readLong());
        setPath(in.readString());
        setFileName(in.readString());
        setMimeType(in.readInt());
        setAltFilePath(in.readString());
    }

    /**
     * Delegates to Upload's isPhoto and isVideo checks.
     */
    public boolean isShareable() {
        return isPhoto() || isVideo();
    }


    @Override
    public int describeContents() {
        // 0, because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getFileId());
        dest.writeString(getPath());
        dest.writeString(getFileName());
        dest.writeInt(getMimeType());
        dest.writeString(getAltFilePath());
    }
};
