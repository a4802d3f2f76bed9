/*
 * Guava ByteSource view of an EMF URI. Streams are opened and the length is looked up through an
 * EMF URIConverter, which is the global instance unless one is passed in.
 */
package com.evrolia.hdt.epl.resource;

import com.google.common.base.Optional;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;

public class URIByteSource extends ByteSource {
	private final URIConverter uriConverter;

	private final URI uri;

	public URIByteSource(URI uri) {
		this(URIConverter.INSTANCE, uri);
	}

	public URIByteSource(URIConverter uriConverter, URI uri) {
		this.uriConverter = Objects.requireNonNull(uriConverter);
		this.uri = uri;
	}

	public URI getUri() {
		return uri;
	}

	@Override
	public InputStream openStream() throws IOException {
		// Each call opens a new stream, which the caller must close.
		return uriConverter.createInputStream(uri);
	}

	@Override
	public Optional<Long> sizeIfKnown() {
		// Asks the converter for the length attribute only. A missing length yields absent, a
		// numeric one its long value, and any other type an IllegalStateException.
		Map<String, ?> attributes = uriConverter.getAttributes(uri, Map.of(URIConverter.OPTION_REQUESTED_ATTRIBUTES, Set.of(URIConverter.ATTRIBUTE_LENGTH)));
		Object length = attributes.get(URIConverter.ATTRIBUTE_LENGTH);
		if (length == null) {
			return Optional.absent();
		}
		if (length instanceof Number) {
			return Optional.of(((Number) length).longValue());
		}
		throw new IllegalStateException("Invalid length value type: " + length.getClass() + " (uri = " + uri + ")");
	}
}
