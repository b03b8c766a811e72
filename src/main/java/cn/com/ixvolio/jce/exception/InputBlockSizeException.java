/*
 * Unchecked exception whose message goes straight to RuntimeException.
 */
package cn.com.ixvolio.jce.exception;

public class InputBlockSizeException extends RuntimeException {

    public InputBlockSizeException(String msg) {
        super(msg);
    }

}
