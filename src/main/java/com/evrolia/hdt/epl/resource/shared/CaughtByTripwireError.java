/*
 * Unchecked error whose message names the current thread and a caller-supplied description; only
 * code in this package can construct it.
 */
package com.evrolia.hdt.epl.resource.shared;

/**
 * Error to be thrown if the tripwire detects a modification from a "bad"
 * thread.
 */
public class CaughtByTripwireError extends Error {

	private static final long serialVersionUID = 1L;

	CaughtByTripwireError(String description) {
		super("Unexpected modification from thread "
				+ Thread.currentThread().getName() + ": " + description);
	}

}
