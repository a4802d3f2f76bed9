/*
 * A cancellation check that does nothing, so work using it always runs to completion.
 */
package com.evrolia.hdt.epl.resource.shared;

/**
 * {@link CancellationChecker} implementation that ignores all calls.
 * <p>
 * <strong>WARNING:</strong> this instance is not cancelable. Use only in
 * trivial cases, for unit tests, or if a wrapping
 * {@link CancellationChecker} is expected to regularly intervene.
 */
public class NeverCanceledCancellationChecker implements CancellationChecker {

	/**
	 * Never throws and keeps no state.
	 */
	@Override
	public void checkCancelled() {
		// Do nothing
	}
}
