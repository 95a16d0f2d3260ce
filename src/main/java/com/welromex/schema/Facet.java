/*
 * Holds one facet of a simple type as the string written in the schema, plus a fixed flag.
 * Subclasses supply the name, the test on atomic values and the check against the facets of a base
 * type. Callers test each item with testAtomicValue and, where appliesToWholeList holds, the item
 * count of a list with testLength; toLong turns the stored string into a number for bound
 * comparisons.
 */
package com.welromex.schema;

import java.io.Serializable;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
 * A facet restricting the values of a simple type: length, pattern, enumeration, range, digits or
 * whiteSpace.
 */

public abstract class Facet implements Serializable {

    /**
     * The value of the facet as written in the schema
     */
    protected String value;
    /**
     * When true, a type derived by restriction must keep this facet's value, as MaxLengthFacet
     * enforces.
     */
    private boolean fixed = false;

    /**
     * Get the name of the facet, as used in the schema: for example "minLength"
     */
    public abstract String getName();

    public String getValue() {
        return value;
    }

    /**
     * The string is stored unchecked here; the throws clause lets subclasses reject a value.
     */
    public void setValue(String value) throws SchemaException {
        this.value = value;
    }

    /**
     * Ask whether the facet is fixed, so that a type derived by restriction cannot change it
     */
    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Get the value of the facet as a long
     */
    public long toLong() {
        // Parses the stored string, so "12" gives 12, while a null or non-integer value makes
        // Long.parseLong throw NumberFormatException.
        return Long.parseLong(getValue());
    }

    /**
     * Test whether an atomic value satisfies the facet
     */
    public abstract boolean testAtomicValue(AtomicValue value);

    /**
     * Test whether a length (of a list, counted in items) satisfies the facet. Only the length
     * facets constrain it.
     */
    public boolean testLength(int length) {
        return true;
    }

    /**
     * Ask whether the facet applies to the whole value of a list type, rather than to each item
     */
    public boolean appliesToWholeList() {
        return false;
    }

    /**
     * Check that the facet is allowed on a type derived by restriction from the given base type,
     * and consistent with the facets of that base type
     * @throws SchemaException if it is not
     */
    public abstract void checkFacetRestriction(UserSimpleType type, SimpleType baseType)
            throws SchemaException, ValidationException;
}
