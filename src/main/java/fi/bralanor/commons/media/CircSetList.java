/*
 * Presents a native list of sets as a read-only java.util.List. Both get and size query native
 * code on every call, so nothing is cached on the Java side. Each nonzero element handle is
 * wrapped in a CircSet that does not own it, and finalize disposes the list handle once, then
 * zeroes it.
 */
package fi.bralanor.commons.media;

import java.util.AbstractList;

public class CircSetList extends AbstractList<MediaSet> {
    int handle;
    
    public CircSetList(int handle){
        this.handle =handle;
    }

    public MediaSet get(int index) {
        int set = getN(handle, index);
        // A zero element handle maps to null; the wrapper gets owner false, so its finalize never
        // disposes a set that belongs to this list.
        return (set == 0 ? null : new CircSet(set, false));
    }

    public MediaSet set(int index, MediaSet set) {
        throw new UnsupportedOperationException();
    }

    public int size() {
        return sizeN(handle);
    }
    
    private native int getN(int list, int index);
    private native int sizeN(int list);
    private native void disposeN(int list);
    
    protected void finalize() throws Throwable {
        if (handle != 0) {
            disposeN(handle);
            handle = 0;
        }
    }
}
