// Stand-in for gomobile's go.Seq, the bridge between Java proxies and Go objects. Only what
// mobile.Core calls: the stand-in core keeps its objects in its JNI library, so a reference needs
// no counting here.
package go;

public final class Seq {
    private Seq() {}

    /** A Java object that stands for a Go object with a reference number. */
    public interface Proxy {
        int incRefnum();
    }

    /**
     * Empty here, whereas gomobile's Seq.incGoRef raises the Go object's reference count.
     */
    public static void incGoRef(int refnum, Proxy proxy) {}

    public static void trackGoRef(int refnum, Proxy proxy) {}
}
