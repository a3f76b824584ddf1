/*
 * Connection to a security key that exchanges raw byte reports or commands; every method except
 * transport may throw.
 */
package mobile;

public interface SecurityKeyLink {
    String transport();

    void writeReport(byte[] report) throws Exception;

    byte[] readReport(long timeoutMs) throws Exception;

    byte[] transceive(byte[] command) throws Exception;

    void close() throws Exception;
}
