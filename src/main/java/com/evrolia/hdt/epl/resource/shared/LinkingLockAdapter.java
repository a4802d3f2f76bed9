/*
 * Carries one lock object on a ResourceSet so that every resource in that set can synchronize on
 * the same monitor. findLockObject returns that lock, or null when the notifier has no such
 * adapter.
 */
package com.evrolia.hdt.epl.resource.shared;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Adapter used by LinkingLockAwareResource to share a single lock between the
 * resources of the ResourceSet it is attached to.
 */
public class LinkingLockAdapter extends AdapterImpl {
	/**
	 * Default lock, used by all resources in the ResourceSets to which this
	 * adapter is attached.
	 */
	private final Object lock = new Object();

	@Override
	public boolean isAdapterForType(Object type) {
		// Exact class match, which EcoreUtil.getAdapter relies on to find this adapter in the
		// notifier's adapter list.
		return LinkingLockAdapter.class.equals(type);
	}

	final Object getLock() {
		return lock;
	}

	static Object findLockObject(Notifier notifier) {
		LinkingLockAdapter adapter = (LinkingLockAdapter) EcoreUtil
				.getAdapter(notifier.eAdapters(), LinkingLockAdapter.class);
		if (adapter == null) {
			return null;
		}
		return adapter.getLock();
	}
}
