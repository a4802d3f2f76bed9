/*
 * Maps enable, disable and isEnabled straight onto the delegate's seal flag, with no adapter
 * involved.
 */
package com.evrolia.hdt.epl.resource.tripwire;

class TripwireBasedOnTripwireAware implements Tripwire {

	private final TripwireAware delegate;

	TripwireBasedOnTripwireAware(TripwireAware delegate) {
		this.delegate = delegate;
	}

	@Override
	public void disable() {
		delegate.eSetSealed(false);
	}

	@Override
	public boolean isEnabled() {
		return delegate.eIsSealed();
	}

	@Override
	public void enable() {
		delegate.eSetSealed(true);
	}

	@Override
	public String toString() {
		// Calls isEnabled, so it reports the current seal state.
		return String.format("Tripwire[enabled=%s, %s]", isEnabled(), delegate);
	}
}
