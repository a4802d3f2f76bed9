/*
 * Abstract value type over a single nullable att string, built through create and backed by
 * Record_Attributes.
 */
package com.evrolia.hdt.epl.vunit;

import org.jspecify.nullness.Nullable;

public abstract class Attributes {

	public static Attributes create(String att) {
		return new Record_Attributes(att);
	}

	public abstract @Nullable String att();

}
