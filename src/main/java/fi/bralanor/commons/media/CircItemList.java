/*
 * Presents a native item list as a raw java.util.List whose set throws
 * UnsupportedOperationException. size and get query the native list by handle. get wraps each
 * non-zero item handle in a CircItem that does not own it, and returns null for zero.
 */
package fi.bralanor.commons.media;

import java.util.AbstractList;

class CircItemList extends AbstractList {
	
	CircItemList(int handle) {
		this.handle = handle;
	}

	@Override
	public Object get(int index) {
		Object ret = null;
		
		int handle_ = getN (handle, index);
		
		if (handle_!=0) {
			ret = new CircItem (handle_, false);
		}
		
		return ret;
	}

	@Override
	public Object set(int location, Object object) {
		throw new UnsupportedOperationException ();
	}
	
	@Override
	public int size() {
		return sizeN (handle);
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// Disposes the list handle at most once, then always calls super.finalize.
			if (handle!=0) {
				disposeN (handle);
				handle = 0;
			}
		}
		finally {
			super.finalize ();
		}
	}
	
	int handle;
	private native void disposeN(int handle);
	private native int getN(int handle,int index);
	private native int sizeN(int handle);
	
}
