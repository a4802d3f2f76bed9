/*
 * Immutable TestCase holding six reported fields, of which only classname may be null. Equality
 * and hashing are inherited from TestCase. Two cases therefore match on name and classname alone,
 * whatever their time, systemOut, message or state.
 */
package com.evrolia.hdt.epl.vunit;

import java.util.Objects;

import org.jspecify.nullness.Nullable;

final class Record_TestCase extends TestCase {

	private final @Nullable String classname;

	private final String name;

	private final String time;

	private final String systemOut;

	private final String message;

	private final TestState testState;

	/**
	 * The RUNNING factory in TestCase passes empty strings, not null, for time, systemOut and
	 * message, so these checks pass for placeholder cases too.
	 */
	Record_TestCase(String classname, String name, String time, String systemOut, String message, TestState testState) {
		this.classname = classname;
		this.name = Objects.requireNonNull(name, "name cannot be null");
		this.time = Objects.requireNonNull(time, "time cannot be null");
		this.systemOut = Objects.requireNonNull(systemOut, "systemOut cannot be null");
		this.message = Objects.requireNonNull(message, "message cannot be null");
		this.testState = Objects.requireNonNull(testState, "testState cannot be null");
	}

	@Override
	public String classname() {
		return classname;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String time() {
		return time;
	}

	@Override
	public String systemOut() {
		return systemOut;
	}

	@Override
	public String message() {
		return message;
	}

	@Override
	public TestState testState() {
		return testState;
	}

	/**
	 * Prints every field, with systemOut in full, so the text can be long.
	 */
	@Override
	public String toString() {
		return "TestCase {" + "classname = "
				+ classname
				+ ", "
				+ "name = "
				+ name
				+ ", "
				+ "time = "
				+ time
				+ ", "
				+ "systemOut = "
				+ systemOut
				+ ", "
				+ "message = "
				+ message
				+ ", "
				+ "testState = "
				+ testState
				+ "}";
	}

}
