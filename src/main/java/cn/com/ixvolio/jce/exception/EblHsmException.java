/*
 * Unchecked exception whose getMessage returns the stored message prefixed with "info ", for
 * example "info timeout".
 */
package cn.com.ixvolio.jce.exception;

public class EblHsmException extends RuntimeException {

    private final String message;

    public EblHsmException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return String.format("info %s", message);
    }

}
