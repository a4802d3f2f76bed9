/*
 * Wraps a stream as one PerfMark task tagged with its source, and records the bytes read when it
 * closes.
 */
package com.evrolia.hdt.epl.perfmark;

import com.google.common.io.CountingInputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoggingInputStream extends FilterInputStream {

	public LoggingInputStream(InputStream in, String sourceName) {
		super(new CountingInputStream(in));
		PerfMarkLogging.startTask("Resource InputStream");
		PerfMarkLogging.attachStringTag("source", sourceName);
	}

	@Override
	public void close() throws IOException {
		// Setting in to null makes a second close do nothing, so the task is stopped only once.
		if (in != null) {
			PerfMarkLogging.attachLongTag("readBytes", ((CountingInputStream) in).getCount());
			PerfMarkLogging.stopTask();

			super.close();
			in = null;
		}
	}

}
