/*
 * Throttles cancellation checks by counting calls and forwarding only one in every threshold plus
 * two to the wrapped checker.
 */
package com.evrolia.hdt.epl.resource.shared;

import com.google.common.base.Preconditions;

/**
 * {@link CancellationChecker} implementation that ignores most calls and forwards only a limited amount (the
 * {@code threshold}) of calls to a {@code delegate}.
 */
public class SampledCancellationChecker implements CancellationChecker {

	private final CancellationChecker delegate;

	private final int invocationCountThreshold;

	/**
	 * Calls ignored since the last forward; it never exceeds threshold plus one, so it cannot
	 * overflow.
	 */
	private int invocationCount;

	/**
	 * Create a {@link CancellationChecker} that ignores most calls to
	 * {@link #checkCancelled()} and that will forward a predetermined amount of calls to
	 * the {@code delegate}.
	 *
	 * @param delegate
	 *            {@link CancellationChecker} to forward calls to.
	 * @param invocationCountThreshold
	 *            Must be positive. A value of {@code n} will cause {@code n+1} calls to
	 *            {@link #checkCancelled()} to be ignored before one is forwarded to the {@code delegate}.
	 */
	public SampledCancellationChecker(final CancellationChecker delegate, final int invocationCountThreshold) {
		this.delegate = Preconditions.checkNotNull(delegate);
		// Zero or negative thresholds are rejected with IllegalArgumentException.
		Preconditions.checkArgument(invocationCountThreshold > 0);
		this.invocationCountThreshold = invocationCountThreshold;
		invocationCount = 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkCancelled() {
		// With threshold 2: calls one to three raise the count from 0 to 3, the fourth sees 3 > 2,
		// resets to 0 and forwards, and the cycle repeats.
		if (invocationCount > invocationCountThreshold) {
			invocationCount = 0;
			delegate.checkCancelled();
		} else {
			invocationCount++;
		}
	}
}
