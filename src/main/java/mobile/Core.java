/*
 * Java handle for a natively created core: construction passes a Listener to a native factory and
 * registers the returned reference number with Seq, after which send and close act natively on it.
 */
package mobile;

import go.Seq;

public final class Core implements Seq.Proxy {
    static {
        Mobile.touch();
    }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public Core(Listener listener) {
        this.refnum = __NewCore(listener);
        Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Wraps an already existing reference number instead of creating a new object, and tracks it
     * with Seq the same way.
     */
    Core(int refnum) {
        this.refnum = refnum; Seq.trackGoRef(refnum, this);
    }
    
    public native void close();
    
    public native void send(String msg);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Core)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Core").append("{");
        return b.append("}").toString();
    }

    private static native int __NewCore(Listener listener);
}
