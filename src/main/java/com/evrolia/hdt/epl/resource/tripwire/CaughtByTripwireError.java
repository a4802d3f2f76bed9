/*
 * Error raised when a tripwire check rejects a change; its message names the thread that made the
 * change.
 */
package com.evrolia.hdt.epl.resource.tripwire;

import org.apache.log4j.Logger;

/**
 * Error thrown by the {@link TripwireAware} mechanism to signal unexpected
 * modifications.
 */
public class CaughtByTripwireError extends Error {
	private static final Logger logger = Logger
			.getLogger(CaughtByTripwireError.class);
	private static final long serialVersionUID = 1L;


	CaughtByTripwireError(String description) {
		super("Unexpected modification from thread " + Thread.currentThread()
				.getName() + ": " + description);
		// Logged at debug level with its stack trace on creation, even if later caught.
		logger.debug(getMessage(), this);
	}

}
