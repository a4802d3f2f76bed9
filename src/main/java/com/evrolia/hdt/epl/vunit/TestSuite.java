/*
 * Abstract suite result with two routes to construction. One takes explicit counts and leaves
 * runDate null. The other takes a list of libraries, sets tests to the total number of cases
 * across them and stamps runDate with a formatted time.
 */
package com.evrolia.hdt.epl.vunit;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.jspecify.nullness.Nullable;

public abstract class TestSuite {

	public static TestSuite create(
			int errors,
			int failures,
			int skipped,
			int tests,
			String hostname,
			String name,
			List<TestLib> testLibs) {
		return new Record_TestSuite(errors, failures, skipped, tests, hostname, name, testLibs, null);
	}

	public static TestSuite create(List<TestLib> testLibs, LocalDateTime time) {
		// Errors, failures and skipped start at 0, and hostname and name are empty. For example,
		// libraries with 3 and 2 cases give tests = 5. The date uses the full month name in the
		// default locale, then day, year and 24-hour time.
		return new Record_TestSuite(0, 0, 0,
				testLibs.stream().mapToInt(testLib -> testLib.testCases().size()).sum(), "", "", testLibs,
				time.format(DateTimeFormatter.ofPattern("MMMM dd, yyyy, HH:mm:ss")));
	}

	public static TestSuite create(List<TestLib> testLibs) {
		// Stamps the suite with the current local date-time.
		return create(testLibs, LocalDateTime.now());
	}

	public abstract int errors();

	public abstract int failures();

	public abstract int skipped();

	public abstract int tests();

	public abstract String hostname();

	public abstract String name();

	public abstract List<TestLib> testLibs();

	public abstract @Nullable String runDate();

}
