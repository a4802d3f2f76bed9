package com.evrolia.hdt.epl.executors;

/**
 * An error that tells you that a thread assertion was violated.
 */
public class ThreadAssertionViolationError extends Error {

    private static final long serialVersionUID = 1L;

    public ThreadAssertionViolationError(String message) {
        super(message);
    }
}
