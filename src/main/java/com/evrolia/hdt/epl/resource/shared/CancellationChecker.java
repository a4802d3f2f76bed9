package com.evrolia.hdt.epl.resource.shared;

/**
 * Utility to regularly perform cancellation checks while running a long
 * operation.
 */
public interface CancellationChecker {

	/**
	 * Check if the current operation is canceled and, if so, cease execution.
	 */
	void checkCancelled();
}
