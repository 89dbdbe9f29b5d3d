// Replacement for an unavailable library type: unchecked signal of an interrupted thread.
package com.e1c.g5rt.exceptions.common;

/**
 * Unchecked exception thrown when a thread is interrupted.
 */
public class G5InterruptedException extends RuntimeException {

    public G5InterruptedException() {
    }

    public G5InterruptedException(Throwable cause) {
        super(cause);
    }
}
