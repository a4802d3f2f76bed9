package com.evrolia.hdt.epl.resource.util;

import com.evrolia.hdt.epl.resource.cache.ehcache.EhcacheConstants;
import com.github.luben.zstd.ZstdInputStreamNoFinalizer;
import com.github.luben.zstd.ZstdOutputStreamNoFinalizer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Util to compress and decompress streams, so called because they <i>compress</i> the data into
 * <i>streams</i> using Zstandard!
 * <p>
 * Note: the returned {@link OutputStream} <b>must</b> always be closed.
 */
public final class CompressedStreams {

    /**
     * The Size of the internal buffer. The buffer is only used when writing, not when reading.
     */
    private static final int BUFFER_SIZE_32K = 32 * 1024;

    private CompressedStreams() {
        // Prevent Instantiation of this class
        throw new AssertionError();
    }

    /** Compress an {@link OutputStream}, using Zstandard compression. */
    public static OutputStream compress(final OutputStream delegate) throws IOException {
        return new BufferedOutputStream(new ZstdOutputStreamNoFinalizer(delegate, EhcacheConstants.DEFAULT_COMPRESSION_LEVEL),
                BUFFER_SIZE_32K);
    }

    /** Decompress a byte array, using Zstandard decompression. */
    public static byte[] decompress(final byte[] bytes) throws IOException {
        return decompress(new ByteArrayInputStream(bytes));
    }

    /** Decompress an {@link InputStream}, using Zstandard decompression. */
    public static byte[] decompress(final InputStream delegate) throws IOException {
        try (ZstdInputStreamNoFinalizer inputStream = new ZstdInputStreamNoFinalizer(delegate)) {
            return inputStream.readAllBytes();
        }
    }
}
