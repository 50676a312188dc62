/*
 * Stand-in for the host platform's exception for a failed TCC try phase; unchecked.
 */
package kd.bos.kdtx.common.exception;

public class TCCTryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TCCTryException(String message) {
        super(message);
    }
}
