package com.evrolia.hdt.epl.resource.tripwire;

import com.google.common.annotations.VisibleForTesting;
import com.evrolia.hdt.epl.resource.util.AbstractAdapter;

import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * A {@code Tripwire} seals a {@link ResourceSet} and therefore all of its
 * {@link SealableResource}s and their {@link SealableEObject}s, so that
 * changes to them are detected.
 * <p>
 * There are two implementations, one which depends on
 * {@link TripwireAware#eIsSealed()}, and one which checks for the presence of
 * an adapter.
 * </p>
 */
public interface Tripwire {

	void disable();

	@VisibleForTesting
	boolean isEnabled();

	void enable();

	static Tripwire findIn(ResourceSet eObject) {
		if (eObject instanceof TripwireAware) {
			return new TripwireBasedOnTripwireAware((TripwireAware) eObject);
		} else {
			return new TripwireBasedOnAdapter(eObject);
		}
	}

	/**
	 * Seals
	 * <ul>
	 * <li>the {@code ResourceSet}</li>
	 * <li>all of its {@code Resource}s</li>
	 * <li>and all of their {@code EObjects}.</li>
	 * </ul>
	 */
	public static void seal(ResourceSet resourceSet) {
		if (resourceSet instanceof TripwireAware) {
			((TripwireAware) resourceSet).eSetSealed(true);
		} else {
			AbstractAdapter.install(resourceSet, new TripwireAdapter());
		}
	}

}
