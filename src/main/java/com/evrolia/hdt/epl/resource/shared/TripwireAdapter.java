/*
 * Content adapter that spreads over a resource set, its resources and their contents, and throws
 * CaughtByTripwireError on any change notification that comes from a rejected thread or is not on
 * its allow list. Allowed changes are the modified, loaded and timestamp flags, the error and
 * warning lists, adding resources to a set, proxy resolution, and any change while the affected
 * resource is loading. It also listens on observable adapter lists, so adding or removing other
 * adapters trips it, unless the current thread holds the resource's linking lock or the adapter is
 * the tolerated composer. Once disabled, it lets its own removal pass and only stops listening on
 * resources as it is detached.
 */
package com.evrolia.hdt.epl.resource.shared;

import com.evrolia.hdt.epl.executors.IThreadAssertion;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.BasicNotifierImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EContentAdapter;

class TripwireAdapter extends EContentAdapter implements Tripwire, BasicNotifierImpl.EObservableAdapterList.Listener {
	/**
	 * Set by disable and never reset.
	 */
	private boolean disposed;
	private final IThreadAssertion threadAssertion;

	TripwireAdapter(IThreadAssertion threadAssertion) {
		this.threadAssertion = threadAssertion;
	}

	@Override
	public void notifyChanged(Notification notification) {
		// After disabling, removal notifications from resources pass, so detaching the adapter
		// does not throw; everything else is still checked.
		if (disposed && notification.getEventType() == Notification.REMOVING_ADAPTER
				&& notification.getNotifier() instanceof Resource) {
			/*
			 * Removing adapters by itself can be ignored when this adapter was
			 * already disposed.
			 */
			return;
		}
		// The thread is checked first, so a rejected thread trips even on a change that is
		// otherwise allowed.
		if (!threadAssertion.isAllowedThread() || !isAllowed(notification)) {
			throw new CaughtByTripwireError(notification.toString());
		}

		// Reached only for allowed changes; super keeps the adapter attached to contents that are
		// added.
		super.notifyChanged(notification);
	}

	private boolean isAllowed(Notification notification) {
		int eventType = notification.getEventType();
		switch (eventType) {
		case Notification.SET: {
			Object notifier = notification.getNotifier();
			if (notifier instanceof Resource) {
				// For example, setting isModified on a resource passes, while setting any other
				// feature passes only while the owning resource is loading.
				switch (notification.getFeatureID(Resource.class)) {
				case Resource.RESOURCE__IS_MODIFIED:
				case Resource.RESOURCE__IS_LOADED:
				case Resource.RESOURCE__TIME_STAMP:
					return true;
				default:
					break;
				}
			}
			return isResourceLoading(notifier);
		}
		case Notification.ADD:
		case Notification.ADD_MANY: {
			Object notifier = notification.getNotifier();
			// Adding to a resource set's resources list is allowed; a notifier that is not a
			// ResourceSet but reports this feature ID is rejected.
			if (notification.getFeatureID(ResourceSet.class) == ResourceSet.RESOURCE_SET__RESOURCES) {
				return notifier instanceof ResourceSet;
			}
			switch (notification.getFeatureID(Resource.class)) {
			case Resource.RESOURCE__ERRORS:
			case Resource.RESOURCE__WARNINGS:
				return notification.getNotifier() instanceof Resource;
			default:
				return isResourceLoading(notifier);
			}
		}
		case Notification.REMOVE:
		case Notification.REMOVE_MANY:
			// Removing anything except error or warning entries is rejected, even while loading.
			switch (notification.getFeatureID(Resource.class)) {
			case Resource.RESOURCE__ERRORS:
			case Resource.RESOURCE__WARNINGS:
				return notification.getNotifier() instanceof Resource;
			default:
				return false;
			}
		case Notification.RESOLVE:
			// Proxy resolution is always accepted.
			return true;
		default:
			return false;
		}
	}

	/**
	 * @param notifier
	 *            either the resource contents or resource itself.
	 */
	protected boolean isResourceLoading(Object notifier) {
		if (notifier instanceof EObject) {
			Resource resource = ((EObject) notifier).eResource();
			// A contained object delegates to its resource; a detached object has no resource and
			// ends up false.
			return isResourceLoading(resource);
		} else if (notifier instanceof Resource.Internal) {
			return ((Resource.Internal) notifier).isLoading();
		}
		return false;
	}

	@Override
	protected void unsetTarget(Resource target) {
		if (!disposed) {
			// After disabling, super is skipped so the contents are not walked; only the listener
			// on the resource's adapter list is dropped.
			super.unsetTarget(target);
		} else {
			EList<Adapter> eAdapters = target.eAdapters();
			if (eAdapters instanceof BasicNotifierImpl.EObservableAdapterList) {
				((BasicNotifierImpl.EObservableAdapterList) eAdapters).removeListener(this);
			}
		}
	}

	protected void addAdapter(Notifier notifier) {
		EList<Adapter> eAdapters = notifier.eAdapters();
		// The guard keeps both the adapter and the listener from being registered twice on the
		// same notifier.
		if (!eAdapters.contains(this)) {
			eAdapters.add(this);
			if (eAdapters instanceof BasicNotifierImpl.EObservableAdapterList) {
				((BasicNotifierImpl.EObservableAdapterList) eAdapters).addListener(this);
			}
		}
	}

	@Override
	protected void removeAdapter(Notifier notifier) {
		super.removeAdapter(notifier);
		EList<Adapter> eAdapters = notifier.eAdapters();
		if (eAdapters instanceof BasicNotifierImpl.EObservableAdapterList) {
			((BasicNotifierImpl.EObservableAdapterList) eAdapters).removeListener(this);
		}
	}

	@Override
	protected void setTarget(ResourceSet target) {
		super.setTarget(target);
		EList<Adapter> eAdapters = target.eAdapters();
		// Besides adapting the contents, listens for adapter changes on the set itself.
		if (eAdapters instanceof BasicNotifierImpl.EObservableAdapterList) {
			((BasicNotifierImpl.EObservableAdapterList) eAdapters).addListener(this);
		}
	}

	@Override
	protected void unsetTarget(ResourceSet target) {
		EList<Adapter> eAdapters = target.eAdapters();
		// The listener is removed before super detaches the adapter, so that detaching does not
		// reach removed.
		if (eAdapters instanceof BasicNotifierImpl.EObservableAdapterList) {
			((BasicNotifierImpl.EObservableAdapterList) eAdapters).removeListener(this);
		}
		super.unsetTarget(target);
	}

	/**
	 * Only matches the Tripwire type.
	 */
	@Override
	public boolean isAdapterForType(Object type) {
		// Lets findIn match by the Tripwire type alone.
		return Tripwire.class.equals(type);
	}

	@Override
	public void disable() {
		disposed = true;
	}

	@Override
	public void added(Notifier notifier, Adapter adapter) {
		// The current thread may add adapters to a resource while it holds that resource's linking
		// lock; note that disabling does not stop this check, unlike in removed.
		if (notifier instanceof Resource && LinkingLockAccess.isLockedByCurrentThread((Resource) notifier)) {
			return;
		}
		String adapterType = adapter.getClass().getName();
		if (adapterType.equals("org.eclipse.xtext.ui.editor.model.edit.DefaultTextEditComposer")) {
			// the DefaultTextEditComposer is tolerated
			return;
		}
		throw new CaughtByTripwireError("added adapter " + adapter + " to " + notifier);
	}

	@Override
	public void removed(Notifier notifier, Adapter adapter) {
		// Once disabled, adapter removals are always ignored.
		if (disposed) {
			return;
		}
		if (notifier instanceof Resource && LinkingLockAccess.isLockedByCurrentThread((Resource) notifier)) {
			return;
		}
		String adapterType = adapter.getClass().getName();
		if (adapterType.equals("org.eclipse.xtext.ui.editor.model.edit.DefaultTextEditComposer")) {
			// the DefaultTextEditComposer is tolerated
			return;
		}
		throw new CaughtByTripwireError("removed adapter " + adapter + " from " + notifier);
	}

}
