package mobile;

public interface SecurityKeyHost {
    /**
     * Returns a link to a security key found within timeoutMs milliseconds; may throw.
     */
    SecurityKeyLink connect(long timeoutMs) throws Exception;

    void cancel();
}
