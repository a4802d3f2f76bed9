/*
 * Static checks that decide whether a change to a sealed model or to its adapters is allowed,
 * throwing CaughtByTripwireError when not. assertAllowedWhenSealed sorts a notification by event
 * type: a few resource bookkeeping features, resource-set membership, errors, warnings and
 * resolution pass, while other changes pass only while the owning resource is loading.
 * TripwireAware values set or added during loading get sealed, so loaded content is guarded in
 * turn. The adapter checks accept tripwire-aware adapters, holders of the resource's write lock
 * and a few named adapter kinds.
 */
package com.evrolia.hdt.epl.resource.tripwire;

import com.evrolia.hdt.epl.resource.concurrent.LockObjectAccess;
import com.evrolia.hdt.epl.resource.util.AbstractAdapter;

import java.util.Collection;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.nodemodel.INode;
import org.eclipse.xtext.util.OnChangeEvictingCache;

final class InternalTripwire {
	private InternalTripwire() {
		// prevent instantiation of this utility class
	}

	/**
	 * Assert that the notification is allowed, and seal its new values if
	 * necessary.
	 */
	static void assertAllowedWhenSealed(Notification notification) {
		if (!checkAllowedNotificationAndPropagateTripwire(notification)) {
			throw new CaughtByTripwireError(notification.toString());
		}
	}

	/**
	 * Throw CaughtByTripwireError with a message indicating unexpected nesting.
	 */
	static void throwUnexpectedNestingError() {
		throw new CaughtByTripwireError("Unexpected nesting of Non-TripwireAware in a TripwireAware");
	}

	/**
	 * Test if the notification is allowed
	 *
	 * @return True if the notification is allowed, false otherwise
	 */
	private static boolean checkAllowedNotificationAndPropagateTripwire(Notification notification) {
		switch (notification.getEventType()) {
		case Notification.SET: {
			final Object notifier = notification.getNotifier();

			// Modified flag, loaded flag and time stamp of a Resource may always be set, even
			// outside loading.
			if (notifier instanceof Resource) {
				switch (notification.getFeatureID(Resource.class)) {
				case Resource.RESOURCE__IS_MODIFIED:
				case Resource.RESOURCE__IS_LOADED:
				case Resource.RESOURCE__TIME_STAMP:
					return true;
				default:
				}
			}

			// An EObject in a loading resource, or a loading resource itself, may be set; the new
			// value is then sealed.
			if (isResourceLoading(notifier)) {
				sealNewValue(notification);
				return true;
			}

			return false;
		}

		case Notification.ADD:
		case Notification.ADD_MANY: {
			final Object notifier = notification.getNotifier();

			// Checked first: when the feature ID is the resource-set resources list, the answer
			// depends only on the notifier being a ResourceSet and no later rule applies.
			if (notification.getFeatureID(ResourceSet.class) == ResourceSet.RESOURCE_SET__RESOURCES) {
				// Resources may only be added to a resource set.
				return notifier instanceof ResourceSet;
			}

			switch (notification.getFeatureID(Resource.class)) {
			case Resource.RESOURCE__ERRORS:
			case Resource.RESOURCE__WARNINGS:
				// Errors and warnings of a resource may change.
				return notification.getNotifier() instanceof Resource;
			default:
			}

			if (isResourceLoading(notifier)) {
				sealNewValue(notification);
				return true;
			}

			return false;
		}

		// Removals have no loading exception: only errors and warnings of a Resource may shrink.
		case Notification.REMOVE:
		case Notification.REMOVE_MANY:
			switch (notification.getFeatureID(Resource.class)) {
			case Resource.RESOURCE__ERRORS:
			case Resource.RESOURCE__WARNINGS:
				return notification.getNotifier() instanceof Resource;
			default:
			}

			return false;

		// Proxy resolution is always accepted.
		case Notification.RESOLVE:
			return true;

		// $CASES-OMITTED$
		default:
			return false;
		}
	}

	private static void sealNewValue(Notification notification) {
		final Object newValue = notification.getNewValue();

		// Only the direct new value, or the direct elements of a collection, are sealed; other
		// elements are left as they are.
		if (newValue instanceof TripwireAware) {
			((TripwireAware) newValue).eSetSealed(true);
		} else if (newValue instanceof Collection<?>) {
			for (Object value : (Collection<?>) newValue) {
				if (value instanceof TripwireAware) {
					((TripwireAware) value).eSetSealed(true);
				}
			}
		}
	}

	/**
	 * Assert that it is allowed to add an adapter to a given {@link Notifier}.
	 */
	static void assertAddingAdapterAllowed(Notifier notifier, Adapter adapter) {
		// Tripwire-aware adapters are always allowed
		if (adapter instanceof AbstractAdapter) {
			return;
		}

		// Allow adding and removing adapters while locked for write
		if (notifier instanceof Resource && LockObjectAccess.isWriteLockedByCurrentThread((Resource) notifier)) {
			return;
		}

		// Node model and cache adapters may be attached while the resource is
		// loading.
		if (adapter instanceof INode || adapter instanceof OnChangeEvictingCache.CacheAdapter) {
			// Only for these two adapter kinds does loading matter; any other adapter goes on to
			// the name check below.
			if (isResourceLoading(notifier)) {
				return;
			}
		}

		// The Xtext UI DefaultTextEditComposer is always allowed.
		String simpleName = adapter.getClass().getName();
		// Compared as a string, so the check needs no reference to that type.
		if (simpleName.equals("org.eclipse.xtext.ui.editor.model.edit.DefaultTextEditComposer")) {
			return;
		}

		throw new CaughtByTripwireError("added adapter " + adapter + " to " + notifier);

	}

	/**
	 * Assert that it is allowed to remove an adapter from a given
	 * {@link Notifier}.
	 */
	static void assertRemovingAdapterAllowed(Notifier notifier, Adapter adapter) {
		// Tripwire-aware adapters are always allowed
		if (adapter instanceof AbstractAdapter) {
			return;
		}

		// Allow adding and removing adapters while locked for write
		if (notifier instanceof Resource && LockObjectAccess.isWriteLockedByCurrentThread((Resource) notifier)) {
			return;
		}

		// The Xtext UI DefaultTextEditComposer is always allowed.
		String simpleName = adapter.getClass().getName();
		// Exact match on the fully qualified class name; subclasses have other names and are
		// rejected. Unlike adding, removal has no loading exception for node-model or cache
		// adapters.
		if (simpleName.equals("org.eclipse.xtext.ui.editor.model.edit.DefaultTextEditComposer")) {
			return;
		}

		throw new CaughtByTripwireError("removed adapter " + adapter + " from " + notifier);

	}

	/**
	 * An EObject counts as loading when its containing resource is; an EObject without a resource,
	 * or any other notifier, gives false.
	 */
	private static boolean isResourceLoading(final Object notifier) {
		if (notifier instanceof EObject) {
			final Resource resource = ((EObject) notifier).eResource();
			return isResourceLoading(resource);
		} else if (notifier instanceof Resource.Internal) {
			return ((Resource.Internal) notifier).isLoading();
		}

		return false;
	}
}
