/*
 * Holds one volatile seal flag, sealed by default, readable across threads.
 */
package com.evrolia.hdt.epl.resource.tripwire;

class SealInfo {
	private volatile boolean sealed = true;

	void setSealed(boolean sealed) {
		this.sealed = sealed;
	}

	boolean isSealed() {
		return sealed;
	}
}
