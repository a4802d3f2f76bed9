/*
 * Serializable holder for two byte arrays, an EMF model image and a node-model image, produced
 * together by one serialization-service write of a resource. Setters and getters both reject null,
 * so reading a value that was never filled throws.
 */
package com.evrolia.hdt.epl.resource.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.xtext.resource.XtextResource;

public class EmfNodeCacheValue implements Serializable {

	private static final Logger logger = Logger.getLogger(EmfNodeCacheValue.class);

	private static final long serialVersionUID = 1631553241573583345L;

	private byte[] emfContent;

	private byte[] nodeModelContent;

	/**
	 * Both streams are filled by a single write call before being copied into the value, and each
	 * setter logs its byte count at trace level.
	 */
	public static EmfNodeCacheValue create(XtextResource resource, ISerializationService serializationService) throws IOException {
		EmfNodeCacheValue result = new EmfNodeCacheValue();
		ByteArrayOutputStream emfOut = new ByteArrayOutputStream();
		ByteArrayOutputStream nodeOut = new ByteArrayOutputStream();
		serializationService.write(resource, emfOut, nodeOut);
		result.setEmfContent(emfOut.toByteArray());
		result.setNodeModelContent(nodeOut.toByteArray());
		return result;
	}

	public void setEmfContent(byte[] emfContent) {
		this.emfContent = Objects.requireNonNull(emfContent);
		logger.trace("EMF bytes: " + emfContent.length);
	}

	public void setNodeModelContent(byte[] nodeModelContent) {
		this.nodeModelContent = Objects.requireNonNull(nodeModelContent);
		logger.trace("Nodes bytes: " + nodeModelContent.length);
	}

	public byte[] getEmfContent() {
		return Objects.requireNonNull(emfContent);
	}

	public byte[] getNodeModelContent() {
		return Objects.requireNonNull(nodeModelContent);
	}
}
