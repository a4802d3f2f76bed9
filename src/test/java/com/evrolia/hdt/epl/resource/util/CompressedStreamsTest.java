/*
 * Checks that CompressedStreams gives back the exact bytes written through its compressing stream
 * and rejects input it did not produce. It also checks that ResourceExceptionUtils accepts
 * CoreExceptions with status codes 368 and 271, but not code 369 or a plain IOException.
 */
package com.evrolia.hdt.epl.resource.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evrolia.hdt.epl.Asserts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

public class CompressedStreamsTest {

	@Test
	public void compressedTextReadsBack() throws IOException {
		// The line is 26 bytes, so the input is 130,000 highly repetitive bytes, which should
		// compress far below a tenth of that.
		byte[] text = "entity top is end entity;\n".repeat(5000).getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		// The stream is closed by try-with-resources before the size is read, so all output is in
		// the buffer by then.
		try (OutputStream out = CompressedStreams.compress(compressed)) {
			out.write(text);
		}
		// The compressed size must stay under 13,000 bytes.
		assertTrue(compressed.size() < text.length / 10);
		assertArrayEquals(text, CompressedStreams.decompress(compressed.toByteArray()));
		// Bytes that are not compressed data must raise IOException rather than decode to
		// something.
		assertThrows(IOException.class, () -> CompressedStreams.decompress("not zstd at all".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void onlyTheTwoResourceStatusCodesAreIgnorable() {
		assertTrue(ResourceExceptionUtils.isIgnorableResourceException(exception(368)));
		assertTrue(ResourceExceptionUtils.isIgnorableResourceException(exception(271)));
		assertFalse(ResourceExceptionUtils.isIgnorableResourceException(exception(369)));
		assertFalse(ResourceExceptionUtils.isIgnorableResourceException(new IOException()));
		// surefire runs with assertions enabled
		assertTrue(Asserts.enabled());
	}

	/**
	 * Wraps the code in an ERROR status, so the tests change nothing but the code.
	 */
	private static CoreException exception(int code) {
		return new CoreException(new Status(IStatus.ERROR, "test", code, "status " + code, null));
	}
}
