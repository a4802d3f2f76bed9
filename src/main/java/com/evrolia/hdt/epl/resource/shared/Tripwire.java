/*
 * Finds or attaches a TripwireAdapter on an EMF notifier and lets callers disable it.
 */
package com.evrolia.hdt.epl.resource.shared;

import com.evrolia.hdt.epl.executors.IThreadAssertion;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

public interface Tripwire {
	void disable();

	public static Tripwire findIn(Resource resource) {
		// Returns null when no adapter answers isAdapterForType for Tripwire.class.
		return (Tripwire) EcoreUtil.getAdapter(resource.eAdapters(), Tripwire.class);
	}

	public static Tripwire installOn(Notifier notifier, IThreadAssertion threadAssertion) {
		TripwireAdapter adapter = new TripwireAdapter(threadAssertion);
		notifier.eAdapters().add(adapter);
		return adapter;
	}
}
