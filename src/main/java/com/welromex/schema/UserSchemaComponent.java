package com.welromex.schema;

import java.util.Stack;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
 * The interface to be implemented by objects representing components of a user-defined
 * schema (type definitions, attribute and element declarations, etc).
 */

public interface UserSchemaComponent extends SchemaComponent {


    /**
     * Validate this schema object (that is, check that the schema component
     * represents a valid XML Schema component).
     *
     * @param schema the prepared schema that is being validated
     * @return true if the validation succeeded, false if it failed
     * @throws SchemaException if the validation fails
     * @throws ValidationException if calculation of the value space or lexical space of a type
     * fails. This may happen because facet values such as maxInclusive are not valid for the type.
     */

    boolean validate(PreparedSchema schema) throws SchemaException, ValidationException;


       /**
    * Resolve the component reference onto the component that it references. These references are
    * typically to components that appear later in the schema document, which is not
    * allowed to be validated until all components have been preprocessed and registered.
     *
     * @param schema The schema in which the fixup is to take place
     */

    boolean fixup(PreparedSchema schema) throws SchemaException;



    /**
     * Check that this type definition does not contain any invalid recursive references. In the case
     * of a simple type, such errors cannot occur; but it is allowed to be defined for simple types
     * as well as complex types
     *
     * @param visited a stack containing all the references encountered within the top-level component
     *                that contained this one, including the top-level component itself
     * @param schema  The schema in which the validation is to take place
     * @throws SchemaException if an invalid recursive reference is found
     */

    void lookForCycles(PreparedSchema schema, Stack visited) throws SchemaException, UnresolvedReferenceException;


}
