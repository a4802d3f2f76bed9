/*
 * Switches a notifier's seal on or off by installing or detaching a TripwireAdapter. The presence
 * of that adapter is the enabled state.
 */
package com.evrolia.hdt.epl.resource.tripwire;

import com.evrolia.hdt.epl.resource.util.AbstractAdapter;

import org.eclipse.emf.common.notify.Notifier;

class TripwireBasedOnAdapter implements Tripwire {

	private final Notifier notifier;

	TripwireBasedOnAdapter(Notifier notifier) {
		this.notifier = notifier;
	}

	@Override
	public void disable() {
		TripwireAdapter tripwireAdapter = AbstractAdapter.findFirst(notifier, TripwireAdapter.class);
		if (tripwireAdapter != null) {
			// Goes through detachFrom rather than a plain removal, so the adapter's own removal
			// passes its checks.
			tripwireAdapter.detachFrom(notifier);
		}
	}

	@Override
	public boolean isEnabled() {
		return AbstractAdapter.findFirst(notifier, TripwireAdapter.class) != null;
	}

	@Override
	public void enable() {
		TripwireAdapter tripwireAdapter = AbstractAdapter.findFirst(notifier, TripwireAdapter.class);
		// Checking first means repeated enable calls install only one adapter.
		if (tripwireAdapter == null) {
			AbstractAdapter.install(notifier, new TripwireAdapter());
		}
	}

	@Override
	public String toString() {
		return String.format("Tripwire[enabled=%s, %s]", isEnabled(), notifier);
	}
}
