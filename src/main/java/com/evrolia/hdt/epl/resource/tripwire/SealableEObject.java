package com.evrolia.hdt.epl.resource.tripwire;

import com.google.common.annotations.VisibleForTesting;
import com.evrolia.hdt.epl.resource.util.AdapterList;

import java.util.Arrays;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.BasicNotifierImpl.EObservableAdapterList.Listener;
import org.eclipse.emf.common.notify.impl.NotificationImpl;
import org.eclipse.emf.common.util.ArrayDelegatingEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * An {@code EObject} which can be sealed after its creation. In this way no
 * model changes can be made anymore.
 * 
 * Devs need to call {@link #eSneakySet(EStructuralFeature, Object)} and
 * {@link #eResolve(EReference, Object)} when deriving from this class instead
 * of {@link #eSet(EStructuralFeature, Object)} or
 * {@link #eSetResolvedProxy(EReference, EObject)}.
 * 
 * @see InternalEObject#eSet(EStructuralFeature, Object)
 */
public abstract class SealableEObject extends MinimalEObjectImpl.Container implements TripwireAware {
	SealInfo sealInfo;

	@Override
	public boolean eIsSealed() {
		return sealInfo != null && sealInfo.isSealed();
	}

	@VisibleForTesting
	public SealInfo eGetSealInfo() {
		return sealInfo;
	}

	void eSetSealInfo(SealInfo sealInfo) {
		if (this.sealInfo != sealInfo) {
			this.sealInfo = sealInfo;

			/*
			 * Propagate the seal info to all contents; subtrees which already
			 * share it are skipped.
			 */
			TreeIterator<EObject> contents = this.eAllContents();
			while (contents.hasNext()) {
				EObject content = contents.next();
				if (content instanceof SealableEObject) {
					SealableEObject casted = (SealableEObject) content;
					if (casted.sealInfo == sealInfo) {
						contents.prune();
					} else {
						casted.sealInfo = sealInfo;
					}
				} else {
					InternalTripwire.throwUnexpectedNestingError();
				}
			}
		}
	}

	@Override
	public void eSetSealed(boolean seal) {
		if (sealInfo == null) {
			eSetSealInfo(new SealInfo());
		}
		sealInfo.setSealed(seal);
	}

	@Override
	protected void eBasicSetContainer(InternalEObject newContainer) {
		super.eBasicSetContainer(newContainer);
		if (sealInfo != null) {
			if (newContainer instanceof SealableEObject) {
				if (((SealableEObject) newContainer).sealInfo != sealInfo) {
					throw new IllegalArgumentException("Unexpected sealing info");
				}
			}
		} else {
			if (newContainer instanceof SealableEObject) {
				eSetSealInfo(((SealableEObject) newContainer).sealInfo);
			}
		}
	}

	@Override
	protected void eSetDirectResource(Resource.Internal resource) {
		super.eSetDirectResource(resource);
		if (sealInfo != null) {
			if (resource instanceof SealableResource) {
				if (((SealableResource) resource).sealInfo != sealInfo) {
					throw new IllegalArgumentException("Unexpected sealing info");
				}
			}
		} else {
			if (resource instanceof SealableResource) {
				eSetSealInfo(((SealableResource) resource).sealInfo);
			}
		}
	}

	/**
	 * Sneakily change the {@code eObject}'s {@code eStructuralFeature} to
	 * {@code value}.
	 * 
	 * @param eStructuralFeature
	 *            An {@code EStructuralFeature}.
	 * 
	 * @param newValue
	 *            The value to set into the {@code eStructuralFeature}.
	 */
	public void eSneakySet(EStructuralFeature eStructuralFeature, Object newValue) {
		int featureID = eDerivedStructuralFeatureID(eStructuralFeature);
		if (featureID >= 0) {
			eSneakySet(featureID, newValue);
		} else {
			throw new IllegalArgumentException("Unexpected feature: " + eStructuralFeature);
		}
	}

	public void eSneakySet(int featureID, Object newValue) {
		throw new IllegalArgumentException("featureID: " + featureID);
	}

	/**
	 * Sneakily change the {@code eReference} to {@code newValue}.
	 * 
	 * @param eReference
	 *            An {@code EReference}.
	 * 
	 * @param newValue
	 *            The value to set into the {@code eReference}.
	 */
	public void eResolve(EReference eReference, Object newValue) {
		int featureID = eDerivedStructuralFeatureID(eReference);
		if (featureID >= 0) {
			eResolve(featureID, newValue);
		} else {
			throw new IllegalArgumentException("Unexpected reference: " + eReference);
		}
	}

	public void eResolve(int featureID, Object newValue) {
		throw new IllegalArgumentException("featureID: " + featureID);
	}

	@Override
	public void eNotify(Notification notification) {
		if (eIsSealed()) {
			InternalTripwire.assertAllowedWhenSealed(notification);
		}
		super.eNotify(notification);
	}

	@Override
	public boolean eNotificationRequired() {
		return super.eNotificationRequired() || eIsSealed();
	}

	/**
	 * @see #sneakyAdapters()
	 */
	public void sneakyAddAdapter(Adapter adapter) {
		internalAdapters().sneakyAdd(adapter);
	}

	/**
	 * Get the list of adapters like {@link #eAdapters()}, but every list
	 * mutation is always allowed, even when this {@code Notifier} is sealed.
	 * 
	 * @return the list of {@code adapters}.
	 * @see #sneakyAddAdapter(Adapter)
	 */
	public AdapterList sneakyAdapters() {
		return internalAdapters();
	}

	/**
	 * Adapter list backed by this object's adapter array. Adding or removing
	 * adapters is checked against the seal, except through
	 * {@link #sneakyAdd(Adapter)}.
	 */
	private class ArrayDelegatingAdapterList extends ArrayDelegatingEList<Adapter>
			implements SneakyAdapterList {
		private static final long serialVersionUID = 1L;

		@Override
		protected Object[] newData(int capacity) {
			return new Adapter[capacity];
		}

		@Override
		public Object[] data() {
			return eBasicAdapterArray();
		}

		/**
		 * Insertion of arrays operations must be followed by
		 * {@link SealableEObject#eBasicSetAdapterArray(Adapter[])}.
		 */
		@Override
		public void setData(Object[] objectData) {
			modCount++;
			if (objectData != null) {
				Adapter[] eContainerAdapterArray = SealableEObject.this.eContainerAdapterArray();
				if (Arrays.equals(objectData, eContainerAdapterArray)) {
					eBasicSetAdapterArray(eContainerAdapterArray);
					return;
				}
			}
			eBasicSetAdapterArray((Adapter[]) objectData);
		}

		@Override
		protected void didSet(int index, Adapter newAdapter, Adapter oldAdapter) {
			didRemove(index, oldAdapter);
			didAdd(index, newAdapter);
		}

		@Override
		public void sneakyAdd(Adapter object) {
			object.setTarget(SealableEObject.this);
			int size = size();
			Object[] newData = grow(size + 1);
			assign(newData, size, validate(size, object));
			setData(newData);
		}

		@Override
		protected void didAdd(int index, Adapter newAdapter) {
			newAdapter.setTarget(SealableEObject.this);
			if (eIsSealed()) {
				InternalTripwire.assertAddingAdapterAllowed(SealableEObject.this, newAdapter);
			}
			Listener[] listeners = SealableEObject.this.eBasicAdapterListeners();
			if (listeners != null) {
				for (Listener listener : listeners) {
					listener.added(SealableEObject.this, newAdapter);
				}
			}
		}

		@Override
		protected void didRemove(int index, Adapter oldAdapter) {
			if (eIsSealed()) {
				InternalTripwire.assertRemovingAdapterAllowed(SealableEObject.this, oldAdapter);
			}
			Listener[] listeners = SealableEObject.this.eBasicAdapterListeners();
			if (listeners != null) {
				for (Listener listener : listeners) {
					listener.removed(SealableEObject.this, oldAdapter);
				}
			}
			Adapter notifiedAdapter = oldAdapter;
			if (SealableEObject.this.eDeliver()) {
				Notification notification = new NotificationImpl(
						Notification.REMOVING_ADAPTER,
						oldAdapter, null, index) {
					@Override
					public Object getNotifier() {
						return SealableEObject.this;
					}
				};
				notifiedAdapter.notifyChanged(notification);
			}
			if (notifiedAdapter instanceof Adapter.Internal) {
				((Adapter.Internal) notifiedAdapter).unsetTarget(SealableEObject.this);
			} else if (notifiedAdapter.getTarget() == SealableEObject.this) {
				notifiedAdapter.setTarget(null);
			}
		}

		@Override
		public boolean hasListener() {
			return SealableEObject.this.eBasicAdapterListeners() != null;
		}

		/**
		 * Mutation of adapter listeners array must be followed by
		 * {@link SealableEObject#eBasicSetAdapterListeners(Listener[])}.
		 */
		@Override
		public void addListener(Listener listener) {
			Listener[] listeners = SealableEObject.this.eBasicAdapterListeners();
			if (listeners == null) {
				listeners = new Listener[] { listener };
			} else {
				Listener[] newListeners = new Listener[listeners.length + 1];
				System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
				newListeners[listeners.length] = listener;
				listeners = newListeners;
			}
			SealableEObject.this.eBasicSetAdapterListeners(listeners);
		}

		/**
		 * Mutation of adapter listeners array must be followed by
		 * {@link SealableEObject#eBasicSetAdapterListeners(Listener[])}.
		 */
		@Override
		public void removeListener(Listener listener) {
			Listener[] listeners = SealableEObject.this.eBasicAdapterListeners();
			if (listeners != null) {
				for (int i = 0, size = listeners.length; i < size; ++i) {
					if (listeners[i] == listener) {
						if (size == 1) {
							listeners = null;
						} else {
							Listener[] newListeners = new Listener[size - 1];
							System.arraycopy(listeners, 0, newListeners, 0, i);
							if (i != newListeners.length) {
								System.arraycopy(listeners, i + 1, newListeners, i, newListeners.length - i);
							}
							listeners = newListeners;
						}
						SealableEObject.this.eBasicSetAdapterListeners(listeners);
						break;
					}
				}
			}
		}

		@Override
		public Adapter getAdapterForType(Object type) {

			/*
			 * Find something that explicitly claims to implement the type.
			 */
			Adapter[] adapters = SealableEObject.this.eBasicAdapterArray();
			if (adapters == null) {
				return null;
			}
			for (Adapter adapter : adapters) {
				if (adapter.isAdapterForType(type)) {
					return adapter;
				}
			}
			return null;
		}
	}

	private interface SneakyAdapterList extends AdapterList {

		/**
		 * @see ArrayDelegatingAdapterList#sneakyAdd(Adapter)
		 */
		void sneakyAdd(Adapter adapter);
	}

	private SneakyAdapterList internalAdapters() {
		return new ArrayDelegatingAdapterList();
	}

	@Override
	public EList<Adapter> eAdapters() {
		return internalAdapters();
	}
}
