package com.evrolia.hdt.epl.resource;

import java.io.IOException;

import org.eclipse.xtext.nodemodel.ICompositeNode;
import org.eclipse.xtext.parser.IParseResult;
import org.eclipse.xtext.resource.XtextResource;

/**
 * Allows to retrieve the character source the model is derived from.
 * 
 */
public interface ResourceSource {

	enum ReparseResult {
		REPARSED, RELINKED
	};

	/**
	 * Get the "textual content" that creates the domain model for the given
	 * resource.
	 * 
	 * @return content
	 */
	public String getResourceText();

	/**
	 * Get the "model text" for internal representation of the tool.
	 * 
	 * @return content
	 */
	public String getModelText();

	/**
	 * Sets the resource content to the passed value; the resource is
	 * re-parsed or re-linked.
	 * 
	 * @param text
	 *            The new content of the resource.
	 * @throws IOException
	 *             if the content cannot be processed.
	 * @return the parsing result information
	 */
	public ReparseResult reparseOrRelink(String text) throws IOException;

	/**
	 * Get the "textual content" that creates the domain model for the given
	 * resource. Falls back to the text of the parse result's root node if the
	 * resource is no {@link ResourceSource}.
	 * 
	 * @param resource
	 *            the resource to get the text from
	 * 
	 * @return content, or {@code null} if no parse result or root node is
	 *         available
	 */
	public static String getResourceText(XtextResource resource) {
		if (resource instanceof ResourceSource) {
			return ((ResourceSource) resource).getResourceText();
		}

		IParseResult parseResult = resource.getParseResult();
		if (parseResult != null) {
			ICompositeNode rootNode = parseResult.getRootNode();
			if (rootNode != null) {
				return rootNode.getText();
			}
		}
		return null;
	}
}
