/*
 * Checks the Gson setup that GsonUtils builds. A nested test suite must be written and read back
 * as an equal value, and the default instance must pretty-print. The compact builder must write
 * EMF URIs as plain strings with no line breaks.
 */
package com.evrolia.hdt.epl.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrolia.hdt.epl.vunit.TestCase;
import com.evrolia.hdt.epl.vunit.TestLib;
import com.evrolia.hdt.epl.vunit.TestSuite;
import com.google.gson.Gson;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.junit.Test;

public class GsonUtilsTest {

	@Test
	public void abstractValueTypesRoundTripThroughTheirRecordClasses() {
		// Two libraries are built: the first has a failing case and a true flag, and the second
		// has a case made from only a file and a name. This way both factory forms go through the
		// round trip.
		TestSuite suite = TestSuite.create(List.of(
				TestLib.create("lib1", List.of(TestCase.create("lib1.tb", "passes", "0.1", "", "Passed"),
						TestCase.create("lib1.tb", "fails", "0.2", "out", "Failed")), true),
				TestLib.create("lib2", List.of(TestCase.create("lib2.tb", "runs")))),
				LocalDateTime.of(2026, 12, 18, 10, 30));
		Gson gson = GsonUtils.createGsonWithAutoValueSupport();
		String json = gson.toJson(suite, TestSuite.class);
		// A line break in the output shows that the default instance pretty-prints.
		assertTrue(json.contains("\n"));
		TestSuite read = gson.fromJson(json, TestSuite.class);
		assertEquals(suite, read);
		// The second case of lib1 was created with "Failed", so it must come back in the FAILED
		// state.
		assertEquals(TestCase.TestState.FAILED, read.testLibs().get(0).testCases().get(1).testState());
		assertTrue(read.testLibs().get(0).hasFailures());
	}

	@Test
	public void urisAreWrittenAsStringsAndCompactPrintingHasNoLineBreaks() {
		Gson compact = GsonUtils.buildGsonWithAutoValueSupport(false).create();
		String json = compact.toJson(Map.of("file", URI.createURI("platform:/resource/p/top.vhd")));
		// The URI must appear as its string form, not as an object made of its fields.
		assertEquals("{\"file\":\"platform:/resource/p/top.vhd\"}", json);
		assertFalse(json.contains("\n"));
	}
}
