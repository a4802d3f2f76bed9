/*
 * A URIConverter decorator in which both createInputStream overloads wrap the delegate's stream in
 * a LoggingInputStream labeled with the URI string. Every other method forwards unchanged to the
 * delegate. Output streams, deletion, attributes, normalization and the URI and handler maps
 * therefore pass through untraced.
 */
package com.evrolia.hdt.epl.resource.shared;

import com.evrolia.hdt.epl.perfmark.LoggingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIHandler;

/**
 * A {@link URIConverter} that forwards to another one and traces every input
 * stream it opens as a {@link LoggingInputStream}, with the URI as source.
 */
public class LoggingUriConverter implements URIConverter {

	/**
	 * Every call ends up here. Only the input streams it returns are replaced by a wrapper.
	 */
	private final URIConverter delegate;

	public LoggingUriConverter(URIConverter delegate) {
		this.delegate = delegate;
	}

	@Override
	public InputStream createInputStream(URI uri) throws IOException {
		// The delegate opens the stream first, so if it throws an IOException no wrapper is
		// created. The label is the URI as given, not its normalized form.
		return new LoggingInputStream(delegate.createInputStream(uri), uri.toString());
	}

	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
		// Options reach the delegate unchanged. Only the returned stream is wrapped.
		return new LoggingInputStream(delegate.createInputStream(uri, options), uri.toString());
	}

	@Override
	public URI normalize(URI uri) {
		// The URIs used as labels in createInputStream are not passed through this method.
		return delegate.normalize(uri);
	}

	@Override
	public Map<URI, URI> getURIMap() {
		return delegate.getURIMap();
	}

	@Override
	public EList<URIHandler> getURIHandlers() {
		return delegate.getURIHandlers();
	}

	@Override
	public URIHandler getURIHandler(URI uri) {
		return delegate.getURIHandler(uri);
	}

	@Override
	public EList<ContentHandler> getContentHandlers() {
		return delegate.getContentHandlers();
	}

	@Override
	public OutputStream createOutputStream(URI uri) throws IOException {
		// Output streams are returned exactly as the delegate creates them, without tracing.
		return delegate.createOutputStream(uri);
	}

	@Override
	public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
		return delegate.createOutputStream(uri, options);
	}

	@Override
	public void delete(URI uri, Map<?, ?> options) throws IOException {
		delegate.delete(uri, options);
	}

	@Override
	public Map<String, ?> contentDescription(URI uri, Map<?, ?> options) throws IOException {
		return delegate.contentDescription(uri, options);
	}

	@Override
	public boolean exists(URI uri, Map<?, ?> options) {
		return delegate.exists(uri, options);
	}

	@Override
	public Map<String, ?> getAttributes(URI uri, Map<?, ?> options) {
		return delegate.getAttributes(uri, options);
	}

	@Override
	public void setAttributes(URI uri, Map<String, ?> attributes, Map<?, ?> options) throws IOException {
		delegate.setAttributes(uri, attributes, options);
	}
}
