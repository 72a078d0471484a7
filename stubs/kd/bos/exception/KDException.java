// Stand-in for the host platform's exception (kd.bos).
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause) {
        super(cause);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
