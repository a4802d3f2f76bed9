/*
 * Immutable VUnitTest pairing a required test name with optional attributes and location. equals
 * and hashCode use all three fields, treating a null part as equal only to null and hashing it to
 * 0.
 */
package com.evrolia.hdt.epl.vunit;

import java.util.Objects;

import org.jspecify.nullness.Nullable;

final class Record_VUnitTest extends VUnitTest {

	private final @Nullable Attributes attributes;

	private final @Nullable Location location;

	private final String name;

	/**
	 * VUnitTest.create(String) passes null for both attributes and location, so only name is
	 * checked.
	 */
	Record_VUnitTest(Attributes attributes, Location location, String name) {
		this.attributes = attributes;
		this.location = location;
		this.name = Objects.requireNonNull(name, "name cannot be null");
	}

	@Override
	public Attributes attributes() {
		return attributes;
	}

	@Override
	public Location location() {
		return location;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public int hashCode() {
		// Base 31 cubed plus weights 961, 31 and 1 equals Objects.hash(attributes, location,
		// name).
		int h = 29791;
		h += 961 * ((attributes == null) ? 0 : this.attributes.hashCode());
		h += 31 * ((location == null) ? 0 : this.location.hashCode());
		h += 1 * this.name.hashCode();
		return h;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof VUnitTest) {
			VUnitTest that = (VUnitTest) o;
			return Objects.equals(this.attributes, that.attributes())
					&& Objects.equals(this.location, that.location())
					&& this.name.equals(that.name());
		}
		return false;
	}

	@Override
	public String toString() {
		return "VUnitTest {" + "attributes = "
				+ attributes
				+ ", "
				+ "location = "
				+ location
				+ ", "
				+ "name = "
				+ name
				+ "}";
	}

}
