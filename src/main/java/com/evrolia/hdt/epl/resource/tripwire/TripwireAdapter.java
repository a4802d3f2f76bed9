/*
 * Seals a ResourceSet and its contents as an EContentAdapter. addAdapter seals TripwireAware
 * notifiers through their flag. On other notifiers it attaches itself both as an adapter and as an
 * adapter-list listener. Each notification it receives passes
 * InternalTripwire.assertAllowedWhenSealed, except adapter removal during detachFrom. As a
 * Listener, it also checks adapters added to or removed from watched notifiers. The disposing flag
 * is true only inside detachFrom, and lets the adapter take itself off without tripping its own
 * checks.
 */
package com.evrolia.hdt.epl.resource.tripwire;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.BasicNotifierImpl.EObservableAdapterList;
import org.eclipse.emf.common.notify.impl.BasicNotifierImpl.EObservableAdapterList.Listener;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EContentAdapter;

class TripwireAdapter extends EContentAdapter implements Listener {

	private boolean disposing;

	boolean isDisposing() {
		return disposing;
	}

	/**
	 * Removes this adapter from {@code notifier}, allowing the removal
	 * notifications while doing so.
	 */
	public void detachFrom(Notifier notifier) {
		// The flag is cleared in the finally block, so a failed removal does not leave the checks
		// switched off.
		disposing = true;
		try {
			removeAdapter(notifier);
		} finally {
			disposing = false;
		}
	}

	@Override
	public void notifyChanged(Notification notification) {
		int eventType = notification.getEventType();
		if (disposing && eventType == Notification.REMOVING_ADAPTER) {
			/* Always allow removing of the adapter while disposing. */
			super.notifyChanged(notification);
			return;
		}

		/*
		 * Any other events are explicitly checked to be allowed while sealed.
		 */
		InternalTripwire.assertAllowedWhenSealed(notification);
		super.notifyChanged(notification);
	}

	@Override
	protected void basicUnsetTarget(Notifier target) {
		// Outside detachFrom the target is kept. Only during disposal is the listener dropped and
		// the target cleared.
		if (isDisposing()) {
			EList<Adapter> eAdapters = target.eAdapters();
			if (eAdapters instanceof EObservableAdapterList) {
				((EObservableAdapterList) eAdapters).removeListener(this);
			}
			super.basicUnsetTarget(target);
		}
	}

	@Override
	protected void addAdapter(Notifier notifier) {
		// TripwireAware notifiers get only their seal flag set. This adapter is not added to them,
		// so EContentAdapter does not descend into them from here.
		if (notifier instanceof TripwireAware) {
			((TripwireAware) notifier).eSetSealed(true);
		} else {
			EList<Adapter> eAdapters = notifier.eAdapters();
			// The contains guard keeps the adapter from being added twice when a notifier is
			// reached again.
			if (!eAdapters.contains(this)) {
				eAdapters.add(this);
				if (eAdapters instanceof EObservableAdapterList) {
					((EObservableAdapterList) eAdapters).addListener(this);
				}
			}
		}
	}

	@Override
	protected void removeAdapter(Notifier notifier) {
		if (notifier instanceof TripwireAware) {
			((TripwireAware) notifier).eSetSealed(false);
		} else {
			super.removeAdapter(notifier);
		}

		// The listener is removed for both kinds of notifier.
		EList<Adapter> eAdapters = notifier.eAdapters();
		if (eAdapters instanceof EObservableAdapterList) {
			((EObservableAdapterList) eAdapters).removeListener(this);
		}
	}

	/**
	 * @see #addAdapter(Notifier)
	 */
	@Override
	protected void setTarget(ResourceSet target) {
		// The ResourceSet is attached through setTarget, not addAdapter, so its listener is
		// registered here.
		super.setTarget(target);
		EList<Adapter> eAdapters = target.eAdapters();
		if (eAdapters instanceof EObservableAdapterList) {
			((EObservableAdapterList) eAdapters).addListener(this);
		}
	}

	@Override
	protected void unsetTarget(ResourceSet target) {
		EList<Adapter> eAdapters = target.eAdapters();
		if (eAdapters instanceof EObservableAdapterList) {
			((EObservableAdapterList) eAdapters).removeListener(this);
		}
		super.unsetTarget(target);
	}

	@Override
	public boolean isAdapterForType(Object type) {
		// Only the TripwireAdapter class object itself matches.
		return TripwireAdapter.class.equals(type);
	}

	@Override
	public void added(Notifier notifier, Adapter adapter) {
		InternalTripwire.assertAddingAdapterAllowed(notifier, adapter);
	}

	@Override
	public void removed(Notifier notifier, Adapter adapter) {
		// While disposing, removals are expected and are not checked.
		if (isDisposing()) {
			return;
		}
		InternalTripwire.assertRemovingAdapterAllowed(notifier, adapter);
	}
}
