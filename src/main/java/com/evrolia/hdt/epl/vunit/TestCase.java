/*
 * Abstract test case result built by two factories. The five-argument one derives a TestState from
 * the message text. The two-argument one makes a RUNNING placeholder with empty time, output and
 * message. Equality requires the same runtime class, name and classname, while the hash uses name
 * alone, so equal cases hash alike.
 */
package com.evrolia.hdt.epl.vunit;

import java.util.Objects;

import org.jspecify.nullness.Nullable;

public abstract class TestCase {
	public enum TestState {
		FAILED, ERROR, SUCCESS, RUNNING;

		/**
		 * Only the exact strings Failed and Error map to FAILED and ERROR. Any other text,
		 * including null or an empty message, yields SUCCESS, and RUNNING is never returned.
		 */
		public static TestState fromMesssage(String message) {
			if ("Failed".equals(message)) {
				return FAILED;
			}
			if ("Error".equals(message)) {
				return ERROR;
			}
			return SUCCESS;
		}
	}

	public static TestCase create(String classname, String name, String time, String systemOut, String message) {
		return new Record_TestCase(classname, name, time, systemOut, message, TestState.fromMesssage(message));
	}

	public static TestCase create(String classname, String name) {
		return new Record_TestCase(classname, name, "", "", "", TestState.RUNNING);
	}

	public abstract @Nullable String classname();

	public abstract String name();

	public abstract String time();

	public abstract String systemOut();

	public abstract String message();

	public abstract TestState testState();

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TestCase testCase = (TestCase) o;
		if (!Objects.equals(name(), testCase.name())) {
			return false;
		}
		return Objects.equals(classname(), testCase.classname());
	}

	@Override
	public int hashCode() {
		return Objects.hash(name());
	}
}
