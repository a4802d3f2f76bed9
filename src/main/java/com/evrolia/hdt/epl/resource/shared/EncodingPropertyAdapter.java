package com.evrolia.hdt.epl.resource.shared;

import com.evrolia.hdt.epl.resource.util.AbstractAdapter;

import java.nio.charset.Charset;

import org.eclipse.emf.common.util.URI;

/**
 * Adapter that provides the encoding of resources.
 */
public interface EncodingPropertyAdapter extends AbstractAdapter {

	/**
	 * @param resource
	 *            URI of the resource.
	 * @return Encoding of the given resource.
	 */
	Charset getEncoding(URI resource);
}
