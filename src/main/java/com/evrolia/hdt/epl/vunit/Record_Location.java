/*
 * Immutable Location storing a file name, length and offset. Equality, hashing and toString all
 * use the three fields, and the file name must be non-null.
 */
package com.evrolia.hdt.epl.vunit;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

final class Record_Location extends Location {

	/**
	 * Lets Gson map the JSON key file_name onto this field.
	 */
	@SerializedName("file_name")
	private final String fileName;

	private final int length;

	private final int offset;

	Record_Location(String fileName, int length, int offset) {
		// A null file name fails here, so the unguarded fileName.equals and fileName.hashCode
		// below never see null.
		this.fileName = Objects.requireNonNull(fileName, "fileName cannot be null");
		this.length = length;
		this.offset = offset;
	}

	@Override
	public String fileName() {
		return fileName;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public int offset() {
		return offset;
	}

	@Override
	public int hashCode() {
		// Base 31 cubed plus the fields weighted by 961, 31 and 1 equals Objects.hash(fileName,
		// length, offset).
		int h = 29791;
		h += 961 * fileName.hashCode();
		h += 31 * Integer.hashCode(length);
		h += 1 * Integer.hashCode(offset);
		return h;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Accepts any Location, not just this class, and compares it through its accessors.
		if (o instanceof Location) {
			Location that = (Location) o;
			return this.fileName.equals(that.fileName())
					&& this.length == that.length()
					&& this.offset == that.offset();
		}
		return false;
	}

	@Override
	public String toString() {
		return "Location {"
				+ "fileName = " + fileName + ", "
				+ "length = " + length + ", "
				+ "offset = " + offset + "}";
	}

}
