/*
 * Immutable Attributes implementation holding the att string. Equality is by value against any
 * Attributes, and the hash depends on att alone.
 */
package com.evrolia.hdt.epl.vunit;

import java.util.Objects;

import org.jspecify.nullness.Nullable;

final class Record_Attributes extends Attributes {

	private final @Nullable String att;

	Record_Attributes(String att) {
		this.att = att;
	}

	@Override
	public String att() {
		return att;
	}

	@Override
	public int hashCode() {
		int h = 31;
		// A null att gives 31; otherwise the hash is 31 plus the string's hash, the same as
		// Objects.hash(att), and consistent with the null-safe comparison in equals.
		h += 1 * ((att == null) ? 0 : this.att.hashCode());
		return h;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof Attributes) {
			Attributes that = (Attributes) o;
			return Objects.equals(this.att, that.att());
		}
		return false;
	}

	@Override
	public String toString() {
		return "Attributes {"
				+ "att = " + att + "}";
	}

}
