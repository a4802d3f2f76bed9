/*
 * Drives PerfMarkLogging from start to stop. While tracing is on, a task with a string tag and a
 * long tag, a link carried into a second task, and a read through LoggingInputStream must all show
 * up in the written trace. After that, clear must empty the trace and stop must turn tracing off.
 * trace() collects the output in memory and passes one metadata entry, which must appear as a JSON
 * object.
 */
package com.evrolia.hdt.epl.perfmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.io.CharSink;

import io.perfmark.Link;
import io.perfmark.TaskCloseable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.junit.Test;

public class PerfMarkLoggingTest {

	private static String trace() throws IOException {
		StringWriter out = new StringWriter();
		// The sink always answers the same StringWriter, so everything written ends up in out.
		PerfMarkLogging.writeTraceData(new CharSink() {
			@Override
			public Writer openStream() {
				return out;
			}
		}, Map.of("build", "nightly"));
		return out.toString();
	}

	@Test
	public void tracesTasksTagsAndStreamsUntilCleared() throws IOException {
		PerfMarkLogging.start();
		try {
			assertTrue(PerfMarkLogging.isEnabled());
			Link link;
			// The link is taken while job12Task is open so that job12Linked can join it below.
			try (TaskCloseable task = PerfMarkLogging.traceTask("job12Task")) {
				PerfMarkLogging.attachStringTag("kind", "elaborate");
				PerfMarkLogging.attachLongTag("lines", 4242);
				link = PerfMarkLogging.linkOut();
			}
			PerfMarkLogging.startTask("job12Linked");
			PerfMarkLogging.linkIn(link);
			PerfMarkLogging.stopTask();
			// Reading all 1234 bytes through the wrapper must record a "Resource InputStream"
			// entry that names memory:job12 and the byte count.
			try (InputStream in = new LoggingInputStream(new ByteArrayInputStream(new byte[1234]), "memory:job12")) {
				assertEquals(1234, in.readAllBytes().length);
			}

			String trace = trace();
			assertTrue(trace.contains("\"metadata\":{\"build\":\"nightly\"}"));
			assertTrue(trace.contains("job12Task"));
			assertTrue(trace.contains("elaborate"));
			assertTrue(trace.contains("4242"));
			assertTrue(trace.contains("job12Linked"));
			assertTrue(trace.contains("Resource InputStream"));
			assertTrue(trace.contains("memory:job12"));
			assertTrue(trace.contains("1234"));

			// After clear, a fresh trace no longer holds the task recorded earlier.
			PerfMarkLogging.clear();
			assertFalse(trace().contains("job12Task"));
		} finally {
			// stop sits in finally so tracing is turned off even when an assertion fails.
			PerfMarkLogging.stop();
		}
		assertFalse(PerfMarkLogging.isEnabled());
	}
}
