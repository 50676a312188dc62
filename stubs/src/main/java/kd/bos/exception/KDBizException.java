/*
 * Stand-in for the host platform's business exception; getMessage() is the text passed in.
 */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(ErrorCode errorCode) {
        super(errorCode);
    }

    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }
}
