/*
 * Subclasses BSCursor without adding anything, passing every constructor argument straight
 * through.
 */
package fi.bralanor.android.media;

import android.database.Cursor;

public class EyeFiViewCursor extends BSCursor {

	public EyeFiViewCursor(Cursor images, Cursor videos, String isortby, String vsortby, char iptype, char vptype) {
		super(images, videos, isortby, vsortby, iptype, vptype);
	}

}
