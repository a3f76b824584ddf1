// Stand-in for the Go core's gomobile binding (package mobile): the functions the modules call,
// over the stand-in JNI library "gojni" (stubs/jni/core.c). The real core is the terminal engine.
package mobile;

public abstract class Mobile {
    static {
        System.loadLibrary("gojni");
    }

    private Mobile() {}

    private static volatile SecurityKeyHost securityKeyHost;

    /** Loads this class, and so the native library. */
    public static void touch() {}

    public static void setSecurityKeyHost(SecurityKeyHost host) {
        securityKeyHost = host;
    }

    /** The host the core would ask for a security key; read by the code that plays the core. */
    public static SecurityKeyHost securityKeyHost() {
        return securityKeyHost;
    }

    public static Core newCore(Listener listener) {
        return new Core(listener);
    }

    public static String version() {
        return "stand-in";
    }

    /** Whether a HID report descriptor declares the FIDO usage page 0xF1D0. */
    public static boolean isFIDOReportDescriptor(byte[] descriptor) {
        int i = 0;
        while (i < descriptor.length) {
            int prefix = descriptor[i] & 0xFF;
            if (prefix == 0xFE) { // long item: data size, tag, data
                if (i + 1 >= descriptor.length) return false;
                i += 3 + (descriptor[i + 1] & 0xFF);
                continue;
            }
            int size = prefix & 0x03;
            if (size == 3) size = 4;
            if (i + size >= descriptor.length) return false;
            // Usage Page is the global item with tag 0.
            if ((prefix & 0xFC) == 0x04) {
                int value = 0;
                for (int b = 0; b < size; b++) value |= (descriptor[i + 1 + b] & 0xFF) << (8 * b);
                if (value == 0xF1D0) return true;
            }
            i += 1 + size;
        }
        return false;
    }
}
