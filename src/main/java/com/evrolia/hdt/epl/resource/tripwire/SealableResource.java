/*
 * Puts this lazy-linking resource and its objects under one shared SealInfo, so that once sealed,
 * its notifications and adapter changes are checked by InternalTripwire. eSetSealed creates the
 * SealInfo on first use and hands it to each root SealableEObject, which spreads it through its
 * contents. While sealed, eNotificationRequired stays true so eNotify runs its check even with no
 * adapters. Lazy resolution of cross-references from sealable proxies into this resource writes
 * the target with notification delivery switched off on the owner.
 */
package com.evrolia.hdt.epl.resource.tripwire;

import com.google.common.annotations.VisibleForTesting;
import com.evrolia.hdt.epl.Asserts;
import com.evrolia.hdt.epl.resource.util.AdapterList;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.xtext.linking.lazy.LazyLinkingResource;

/**
 * A seal prevents later changes to any reachable {@link SealableEObject}. To
 * completely seal a resource, you
 * <ul>
 * <li>Prevent any changes to itself. This class does the changing of
 * {@link #eIsSealed()}.</li>
 * <li>Prevent any changes to its reachable {@link SealableEObject}. You can
 * simply set a seal on every {@code SealableEObject}.</li>
 * </ul>
 */
public class SealableResource extends LazyLinkingResource implements TripwireAware {

	private static final Logger logger = Logger.getLogger(SealableResource.class);
	/**
	 * Null until the first eSetSealed call. It is package-visible so
	 * SealableEObject.eSetDirectResource can copy it into an object added to this resource, or
	 * compare it with the object's own.
	 */
	SealInfo sealInfo;

	/**
	 * Final, so subclasses cannot bypass the scheme check. The URI is stored before the check, so
	 * a rejected URI stays set. A null URI is not checked.
	 */
	@Override
	public final void setURI(URI uri) {
		super.setURI(uri);

		if (uri != null && uri.scheme() == null) {
			/*
			 * A URI without scheme fails right away when assertions are
			 * enabled, otherwise it is logged.
			 */
			AssertionError assertionError = new AssertionError("Cannot create a resource with a URI that doesn't have a scheme: " + uri);
			// Asserts.enabled() chooses between throwing and logging. The same AssertionError is
			// either thrown or logged as the cause, so its stack trace is kept in both cases.
			if (Asserts.enabled()) {
				throw assertionError;
			} else {
				logger.error("Cannot create a resource with a URI that doesn't have a scheme: " + uri, assertionError);
			}
		}
	}

	@Override
	public boolean eIsSealed() {
		return sealInfo != null && sealInfo.isSealed();
	}

	@VisibleForTesting
	public SealInfo eGetSealInfo() {
		return sealInfo;
	}

	/**
	 * The SealInfo is created only once. Later calls, including eSetSealed(false), only flip its
	 * flag, so the resource and its objects keep sharing one instance. Example: seal, unseal, seal
	 * reuses the same SealInfo. Roots added later pick it up through
	 * SealableEObject.eSetDirectResource.
	 */
	@Override
	public void eSetSealed(boolean seal) {
		if (sealInfo == null) {
			SealInfo sealInfo = new SealInfo();
			this.sealInfo = sealInfo;

			/*
			 * Share the new seal info with all root objects and their
			 * contents.
			 */
			for (EObject object : getContents()) {
				if (object instanceof SealableEObject) {
					SealableEObject sealableEObject = (SealableEObject) object;
					sealableEObject.eSetSealInfo(sealInfo);
				} else {
					// A root that is not a SealableEObject cannot carry the shared SealInfo, so it
					// goes to the nesting error.
					InternalTripwire.throwUnexpectedNestingError();
				}
			}

		}
		// One flag governs the resource and every object sharing this SealInfo, because each one's
		// eIsSealed reads the same instance.
		sealInfo.setSealed(seal);
	}

	@Override
	public void eNotify(Notification notification) {
		if (eIsSealed()) {
			// The check runs before super.eNotify, so adapters are notified only after it.
			InternalTripwire.assertAllowedWhenSealed(notification);
		}
		super.eNotify(notification);
	}

	@Override
	public EList<Adapter> eAdapters() {
		// Created lazily, so every adapter added to this resource goes through the seal checks in
		// SealableEAdapterList.
		if (eAdapters == null) {
			eAdapters = new SealableEAdapterList(this);
		}
		return (EList<Adapter>) eAdapters;
	}

	/**
	 * Adapter list which checks adding, removing and replacing adapters
	 * against the seal.
	 */
	private class SealableEAdapterList extends EAdapterList<Adapter> implements AdapterList {

		private static final long serialVersionUID = 1L;

		SealableEAdapterList(Notifier notifier) {
			super(notifier);
		}

		@Override
		public boolean hasListener() {
			// Reports whether the listeners array inherited from the observable adapter list has
			// been set.
			return this.listeners != null;
		}

		@Override
		protected void didAdd(int index, Adapter newAdapter) {
			if (eIsSealed()) {
				InternalTripwire.assertAddingAdapterAllowed(SealableResource.this, newAdapter);
			}
			super.didAdd(index, newAdapter);
		}

		@Override
		protected void didRemove(int index, Adapter oldAdapter) {
			if (eIsSealed()) {
				InternalTripwire.assertRemovingAdapterAllowed(SealableResource.this, oldAdapter);
			}
			super.didRemove(index, oldAdapter);
		}

		/**
		 * A replacement counts as a removal followed by an addition, so both seal checks run,
		 * removal first.
		 */
		@Override
		protected void didSet(int index, Adapter newObject, Adapter oldObject) {
			didRemove(index, oldObject);
			didAdd(index, newObject);
		}
	}

	@Override
	public boolean eNotificationRequired() {
		// While sealed this returns true even with no adapters, so setters that notify only when
		// it is true still reach eNotify and its check.
		return super.eNotificationRequired() || eIsSealed();
	}

	@Override
	protected void doResolveLazyCrossReference(InternalEObject proxy, EStructuralFeature eFeature) {
		// Proxies that are not SealableEObjects, and non-reference features, keep the default
		// resolution.
		if (!(proxy instanceof SealableEObject) || !(eFeature instanceof EReference)) {
			super.doResolveLazyCrossReference(proxy, eFeature);
			return;
		}

		if (eFeature.isMany()) {
			@SuppressWarnings("unchecked")
			InternalEList<EObject> list = (InternalEList<EObject>) proxy.eGet(eFeature);
			// basicGet reads the raw element without resolving it. Each matching proxy is replaced
			// in place with setUnique, which skips the uniqueness check.
			for (int i = 0; i < list.size(); ++i) {
				EObject proxyObject = list.basicGet(i);
				if (proxyObject.eIsProxy()) {
					URI proxyURI = ((InternalEObject) proxyObject).eProxyURI();
					// Only proxies whose URI without fragment equals this resource's URI, and
					// whose fragment the encoder accepts as a cross-link, are resolved here. A
					// null from getEObject leaves the proxy in place.
					if (getURI().equals(proxyURI.trimFragment())) {
						String internalURIFragment = proxyURI.fragment();
						if (getEncoder().isCrossLinkFragment(this, internalURIFragment)) {
							EObject targetEObject = getEObject(internalURIFragment);
							if (targetEObject != null) {
								try {
									// Delivery is switched off for the write and switched back on
									// in the finally block, even if the set throws.
									proxy.eSetDeliver(false);
									list.setUnique(i, targetEObject);
								} finally {
									proxy.eSetDeliver(true);
								}
							}
						}
					}
				}
			}
		} else {
			// Passing false to eGet returns the stored proxy instead of starting another
			// resolution.
			EObject proxyObject = (EObject) proxy.eGet(eFeature, false);
			if (proxyObject != null && proxyObject.eIsProxy()) {
				URI proxyURI = ((InternalEObject) proxyObject).eProxyURI();
				if (getURI().equals(proxyURI.trimFragment())) {
					String internalURIFragment = proxyURI.fragment();
					if (getEncoder().isCrossLinkFragment(this, internalURIFragment)) {
						EObject targetEObject = getEObject(internalURIFragment);
						if (targetEObject != null) {
							try {
								proxy.eSetDeliver(false);

								/*
								 * The resolved target is stored through
								 * SealableEObject.eResolve(...), which
								 * subclasses implement per feature.
								 */
								((SealableEObject) proxy).eResolve((EReference) eFeature, targetEObject);
							} finally {
								proxy.eSetDeliver(true);
							}
						}
					}
				}
			}
		}
	}
}
