/*
 * Writes a resource's model and node model to separate streams, and loads a resource back from the
 * byte arrays; node data and format key may be null.
 */
package com.evrolia.hdt.epl.resource.cache;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.xtext.resource.XtextResource;
import org.jspecify.nullness.Nullable;

public interface ISerializationService {

	public void write(XtextResource resource, OutputStream emfOutput, OutputStream nodeModelOutput) throws IOException;

	public XtextResource loadResource(XtextResource resource, byte[] emfData, @Nullable byte[] nodeData, @Nullable String formatKey) throws IOException;

}
