/*
 * Builds atomic values of user-defined atomic types. makeValue normalizes the lexical form by the
 * type's whitespace rule, optionally tests each facet, and either wraps the primitive value with
 * the type or returns a ValidationErrorValue. Apart from the type label, every method delegates to
 * the wrapped primitive value, so comparison, hashing, string value and casting behave as they do
 * for the primitive.
 */
package com.welromex.schema;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.ValidationErrorValue;
import net.sf.saxon.value.Whitespace;

/**
 * An atomic value whose type is a user-defined atomic type: a value of the primitive type
 * labelled with the derived type.
 */

public class DerivedAtomicValue extends AtomicValue {

    /**
     * All the content-based behaviour of this class reads from this value.
     */
    private AtomicValue primitiveValue;
    private UserAtomicType type;

    private DerivedAtomicValue(AtomicValue primitiveValue, UserAtomicType type) {
        this.primitiveValue = primitiveValue;
        this.type = type;
    }

    /**
     * Make a value of a user-defined atomic type
     * @param primValue the value converted to the primitive type
     * @param stringValue the lexical form of the value
     * @param type the user-defined atomic type
     * @param validate true if the value is to be checked against the facets of the type
     * @return the value, or a ValidationErrorValue if it violates a facet
     */

    public static AtomicValue makeValue(AtomicValue primValue, CharSequence stringValue,
                                        UserAtomicType type, boolean validate) {
        TypeHierarchy th = type.getNamePool().getTypeHierarchy();
        // The type's whitespace rule picks the normalization; with REPLACE, for example, "a\tb"
        // becomes "a b", the same length.
        int action = type.getWhitespaceAction(th);
        // 8.7's replace keeps each tab or newline after the space that replaces it, so replace is done here
        CharSequence lexical = (action == Whitespace.REPLACE ? stringValue.toString().replaceAll("[\t\n\r]", " ") :
                Whitespace.applyWhitespaceNormalization(action, stringValue));
        // A string keeps its whitespace through conversion, so it takes the normalized form here
        if (primValue.getClass() == StringValue.class) {
            // Only an exact StringValue is replaced; a subclass of StringValue keeps the primitive
            // value it was given.
            primValue = StringValue.makeStringValue(lexical);
        }
        if (validate) {
            try {
                // Facets are tested in the order the type returns them, and the first failure ends
                // the loop, so only one violation is reported.
                for (Iterator iter = type.getFacets(); iter.hasNext();) {
                    Facet f = (Facet)iter.next();
                    // A pattern constrains the lexical form; the other facets the value
                    AtomicValue tested = (f instanceof PatternFacet ? StringValue.makeStringValue(lexical) : primValue);
                    if (!f.testAtomicValue(tested)) {
                        return new ValidationErrorValue(new ValidationException("Value " + Err.wrap(lexical, Err.VALUE) +
                                " violates the " + f.getName() + " facet " + Err.wrap(f.getValue()) +
                                " of the type " + type.getDescription()));
                    }
                }
            } catch (ValidationException err) {
                // A facet that throws instead of returning false is also turned into an error
                // value rather than propagated.
                return new ValidationErrorValue(err);
            }
        }
        // Validation failures are returned, not thrown, so callers must check for a
        // ValidationErrorValue.
        return new DerivedAtomicValue(primValue, type);
    }

    public AtomicValue getPrimitiveValue() {
        return primitiveValue;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return type;
    }

    public boolean hasBuiltInType() {
        return false;
    }

    public String getStringValue() {
        // The string value comes from the primitive value, not from the lexical form given to
        // makeValue.
        return primitiveValue.getStringValue();
    }

    public AtomicValue convertPrimitive(BuiltInAtomicType requiredType, boolean validate, XPathContext context) {
        return primitiveValue.convertPrimitive(requiredType, validate, context);
    }

    public boolean equals(Object other) {
        // The type label is ignored, so a derived value equals a plain primitive of the same
        // value, or a value of another derived type with an equal primitive.
        return primitiveValue.equals(other instanceof AtomicValue ? ((AtomicValue)other).getPrimitiveValue() : other);
    }

    public int hashCode() {
        // Hashes the primitive value, in line with equals.
        return primitiveValue.hashCode();
    }
}
