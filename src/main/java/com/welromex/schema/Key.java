package com.welromex.schema;

import net.sf.saxon.type.SchemaException;

/**
* A Key object represents a key construct in the schema (xsd:key).<br>
* This is an identity constraint that defines a single value or composite
* key value based on unique combination of a set of values based on the
* fields.
 */
public class Key extends IdentityConstraint {

    /**
     * Create a key with the given name
     *
     * @throws net.sf.saxon.type.SchemaException
     */
    public Key(String name) throws SchemaException {
        super(name);
    }

}
