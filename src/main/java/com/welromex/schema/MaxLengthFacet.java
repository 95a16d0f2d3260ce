/*
 * Checks a maxLength facet against the length facets of a user-defined base type, and tests list
 * lengths against its bound, requiredLength, held by the LengthFacet superclass. A base type that
 * is not a UserSimpleType skips the restriction checks entirely.
 */
package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
* MaxLengthFacet represents a maxLength facet within a schema.
 */

public class MaxLengthFacet extends LengthFacet {

    public String getName() {
        return "maxLength";
    }

    public void checkFacetRestriction(UserSimpleType derivedType, SimpleType baseType)
            throws SchemaException, ValidationException {
        if (baseType instanceof UserSimpleType) {
            UserSimpleType base = (UserSimpleType)baseType;
            Facet otherLengthFacet = base.getFacet("length");
            if (otherLengthFacet != null) {
                // When the base fixes a length, the maxLength must equal it.
                if (requiredLength != otherLengthFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet conflicts with the length of the base type");
                }
            }
            Facet minLengthFacet = base.getFacet("minLength");
            // A base minLength of 3 makes a maxLength of 2 fail, since no value could satisfy
            // both.
            if (minLengthFacet != null) {
                if (requiredLength < minLengthFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet is shorter than the minLength of the base type");
                }
            }
            Facet maxLengthFacet = base.getFacet("maxLength");
            if (maxLengthFacet != null) {
                // The bound may not exceed the base maxLength; a fixed base maxLength allows only
                // the same value.
                if (requiredLength > maxLengthFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet is longer than the maxLength of the base type");
                }
                // A fixed base maxLength of 10 lets 10 through but rejects 8, which the previous
                // check alone would accept.
                if (maxLengthFacet.isFixed() && requiredLength != maxLengthFacet.toLong()) {
                    throw new SchemaException("The maxLength facet is fixed in the base type and cannot be varied");
                }
            }
        }
    }

    public boolean testLength(int length) {
        // The bound is inclusive: with requiredLength 4, a list of 4 items passes and one of 5
        // fails.
        return length <= requiredLength;
    }
}
