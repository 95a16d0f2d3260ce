/*
 * MinLengthFacet reuses LengthFacet's parsing of a non-negative integer bound and its
 * testAtomicValue, which measures strings, URIs and QNames in characters and binary values in
 * octets before calling testLength. This class changes only the facet name, the checks against the
 * base type and the comparison.
 */
package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
* MinLengthFacet represents a minLength facet within a schema.
 */

public class MinLengthFacet extends LengthFacet {

    /**
     * getFacet lookups match on this name, so a base minLength found by checkFacetRestriction is
     * always an instance of this class.
     */
    public String getName() {
        return "minLength";
    }

    public void checkFacetRestriction(UserSimpleType derivedType, SimpleType baseType)
            throws SchemaException, ValidationException {
        // Base types that are not UserSimpleType skip every check below.
        if (baseType instanceof UserSimpleType) {
            UserSimpleType base = (UserSimpleType)baseType;
            Facet otherLengthFacet = base.getFacet("length");
            if (otherLengthFacet != null) {
                // Any difference from a base length fails, even a smaller bound; for example, base
                // length 5 with minLength 3 throws.
                if (requiredLength != otherLengthFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet conflicts with the length of the base type");
                }
            }
            Facet minLengthFacet = base.getFacet("minLength");
            if (minLengthFacet != null) {
                // The bound may not fall below the base minLength nor exceed the base maxLength.
                if (requiredLength < minLengthFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet is shorter than the minLength of the base type");
                }
            }
            Facet maxLengthFacet = base.getFacet("maxLength");
            if (maxLengthFacet != null) {
                // A bound equal to the base maxLength is allowed; for example, base maxLength 4
                // accepts minLength 4 but rejects minLength 5.
                if (requiredLength > maxLengthFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet is longer than the maxLength of the base type");
                }
            }
        }
    }

    /**
     * With requiredLength 3, lengths 3 and 5 pass and 2 fails; a bound of 0 accepts every length.
     */
    public boolean testLength(int length) {
        return length >= requiredLength;
    }
}
