/*
 * Lists the token modifiers that semantic syntax coloring can attach to a token.
 */
package com.evrolia.hdt.epl.syntaxcoloring;

/**
 * Supported token modifiers.
 */
public enum SemanticTokenModifier {

	DECLARATION,

	DEFINITION,

	READONLY,

	STATIC,

	DEPRECATED,

	ABSTRACT,

	ASYNC,

	MODIFICATION,

	DOCUMENTATION,

	DEFAULTLIBRARY,

}
