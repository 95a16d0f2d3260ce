package com.welromex.schema;

/**
 * A term in a content model: an element declaration, an element wildcard, or a model group
 * (compositor). A term labels the edges of the automaton compiled for a complex type.
 */

public interface Term {
}
