package com.welromex.sdoc;

import net.sf.saxon.type.SchemaException;

/**
* This class represents an element occurring in a schema document that is not recognized
* because it is not in the schema namespace or it is an unrecognized element in the schema
* namespace. As such, it implements "lax" validation, i.e. it does no validation at all.
*/

public class UnknownElement extends SchemaElement {

    /**
     * Get the simplified attributes of the node
     */

    public void prepareAttributes() throws SchemaException {
        // no action
    }

    /**
     * Walk over the subtree without validating it
     */

    public void validateSubtree() {
        // no action
    }

    /**
     * Do nothing
     */

    public void validate() {
        // no action
    }
}
