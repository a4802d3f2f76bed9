/*
 * Tests the VUnit result model. It reads a JSON test export through the Gson instance with
 * AutoValue support and derives each case's state from its message. It also checks failure and
 * error flags per library, case counts and run-date text per suite, and which values take part in
 * equality.
 */
package com.evrolia.hdt.epl.vunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrolia.hdt.epl.gson.GsonUtils;
import com.google.gson.reflect.TypeToken;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.Test;

public class VUnitModelTest {

	/**
	 * Two exported tests, where the second has no attributes object. The snake_case file_name key
	 * must map to fileName().
	 */
	private static final String EXPORT = "[{\"attributes\": {\"att\": \"noshuffle\"},"
			+ " \"location\": {\"file_name\": \"tb/run.py\", \"length\": 10, \"offset\": 2},"
			+ " \"name\": \"sort_list_noshuffle_tc\"},"
			+ " {\"location\": {\"file_name\": \"tb/other.py\", \"length\": 4, \"offset\": 40}, \"name\": \"plain_tc\"}]";

	@Test
	public void readsAVUnitExport() {
		// The anonymous TypeToken keeps the generic List<VUnitTest> type, so Gson builds VUnitTest
		// elements instead of maps.
		List<VUnitTest> tests = GsonUtils.createGsonWithAutoValueSupport().fromJson(EXPORT,
				new TypeToken<List<VUnitTest>>() {}.getType());
		assertEquals(2, tests.size());
		// Location.create takes length before offset, matching JSON length 10 and offset 2.
		assertEquals(VUnitTest.create(Attributes.create("noshuffle"), Location.create("tb/run.py", 10, 2),
				"sort_list_noshuffle_tc"), tests.get(0));
		assertEquals("tb/other.py", tests.get(1).location().fileName());
		assertEquals(40, tests.get(1).location().offset());
		assertEquals(4, tests.get(1).location().length());
		assertNull(tests.get(1).attributes());
	}

	@Test
	public void statesComeFromMessagesAndLibsReportTheirCases() {
		// The fifth argument is the message: "Failed" maps to FAILED, "Error" to ERROR, and any
		// other text to SUCCESS. A case built from only two arguments is RUNNING.
		TestCase failed = TestCase.create("lib.tb", "a", "1", "", "Failed");
		TestCase error = TestCase.create("lib.tb", "b", "1", "", "Error");
		TestCase passed = TestCase.create("lib.tb", "c", "1", "", "anything");
		assertEquals(TestCase.TestState.FAILED, failed.testState());
		assertEquals(TestCase.TestState.ERROR, error.testState());
		assertEquals(TestCase.TestState.SUCCESS, passed.testState());
		assertEquals(TestCase.TestState.RUNNING, TestCase.create("lib.tb", "d").testState());

		// With true as the third argument, the library reports failures or errors from its cases.
		// The two-argument form below reports none, even for a failed case.
		TestLib withFailure = TestLib.create("lib", List.of(passed, failed), true);
		assertTrue(withFailure.hasFailures());
		assertFalse(withFailure.hasErrors());
		TestLib withError = TestLib.create("lib2", List.of(error), true);
		assertTrue(withError.hasErrors());
		assertFalse(withError.hasFailures());
		assertFalse(TestLib.create("lib", List.of(failed)).hasFailures());

		TestSuite suite = TestSuite.create(List.of(withFailure, withError), LocalDateTime.of(2026, 1, 2, 3, 4, 5));
		// Cases are counted across libraries: 2 + 1 = 3.
		assertEquals(3, suite.tests());
		// The date is rendered as full month name, two-digit day, year, then hh:mm:ss.
		assertEquals("January 02, 2026, 03:04:05", suite.runDate());
	}

	@Test
	public void equalityFollowsNamesAndCases() {
		// Only the first two arguments decide case equality, so differing later values and states
		// still compare equal.
		assertEquals(TestCase.create("lib.tb", "a", "1", "", "Failed"), TestCase.create("lib.tb", "a", "2", "x", ""));
		assertNotEquals(TestCase.create("lib.tb", "a"), TestCase.create("other.tb", "a"));
		// The flag does not affect library equality.
		assertEquals(TestLib.create("lib", List.of(TestCase.create("t", "a")), true),
				TestLib.create("lib", List.of(TestCase.create("t", "a"))));
		assertNotEquals(TestLib.create("lib", List.of()), TestLib.create("lib2", List.of()));
		LocalDateTime time = LocalDateTime.of(2026, 1, 2, 3, 4, 5);
		assertEquals(TestSuite.create(List.of(), time), TestSuite.create(List.of(), time));
		// Suites are compared by run time, so a one-second difference makes them unequal.
		assertNotEquals(TestSuite.create(List.of(), time), TestSuite.create(List.of(), time.plusSeconds(1)));
	}
}
