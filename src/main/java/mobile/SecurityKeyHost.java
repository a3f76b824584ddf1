package mobile;

public interface SecurityKeyHost {
    /**
     * Returns a link to a key with the given vendor ID; may throw.
     */
    SecurityKeyLink connect(long vendorId) throws Exception;

    void cancel();
}
