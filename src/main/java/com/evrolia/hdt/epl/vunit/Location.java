/*
 * Value type for a source position read from JSON: a file name plus an integer length and offset.
 * Instances come from create and are backed by Record_Location.
 */
package com.evrolia.hdt.epl.vunit;

import com.google.gson.annotations.SerializedName;

/**
 * {
 * "file_name": "code/axi_cache_tb/test/run_vunit_tests.py",
 * "length": 10,
 * "offset": 2
 * }
 */
public abstract class Location {

	public static Location create(String file_name, int length, int offset) {
		return new Record_Location(file_name, length, offset);
	}

	@SerializedName("file_name")
	public abstract String fileName();

	public abstract int length();

	public abstract int offset();

}
