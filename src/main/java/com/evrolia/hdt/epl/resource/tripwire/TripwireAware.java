/*
 * Seal flag read and switched by Tripwire implementations and TripwireAdapter.
 */
package com.evrolia.hdt.epl.resource.tripwire;

interface TripwireAware {
	boolean eIsSealed();

	void eSetSealed(boolean seal);
}
