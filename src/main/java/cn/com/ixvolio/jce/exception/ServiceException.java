package cn.com.ixvolio.jce.exception;

/**
 * Unchecked, because SdfApi throws it from a static initialiser. Keeps the device return code.
 */
public class ServiceException extends RuntimeException {

    private final int code;

    public ServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
