package com.welromex.schema;

import java.io.Serializable;

import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

/**
 * A SchemaReference is an object that can be used in the javax.xml.validation interfaces, that
 * refers to one or more compiled Saxon schema components: it therefore acts as a handle on a PreparedSchema.
 */

public class SchemaReference extends Schema implements Serializable {

    private PreparedSchema schema;

    /**
     * Create a SchemaReference, given a PreparedSchema
     * @param schema the underlying PreparedSchema
     */


    public SchemaReference(PreparedSchema schema) {
        this.schema = schema;
    }

    /**
     * Get the underlying PreparedSchema
     * @return the corresponding PreparedSchema
     */

    public PreparedSchema getPreparedSchema() {
        return schema;
    }

    /**
     * Create a Validator object which can be used to validate an XML document against this Schema
     */

    public Validator newValidator() {
        return schema.newValidator();
    }

    /**
     * Create a ValidatorHandler object which can be used to validate a SAX stream against this Schema
     */

    public ValidatorHandler newValidatorHandler() {
        return schema.newValidatorHandler();
    }

}
