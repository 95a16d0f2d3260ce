package com.welromex.schema;

import net.sf.saxon.type.SchemaException;

/**
 * A Unique is an XSD unique identity constraint
 */

public class Unique extends IdentityConstraint {

    /**
     * Create an Identity Constraint
     * @param name	the name of the constraint
     * @throws SchemaException	if the constraint name is not a valid NCName
     */

    public Unique(String name) throws SchemaException {
        super(name);
    }

}
