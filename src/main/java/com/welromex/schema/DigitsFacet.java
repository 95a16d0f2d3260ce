package com.welromex.schema;

import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.IntegerValue;

/**
 * A facet constraining the number of digits of a numeric decimal value
 */

public class DigitsFacet extends Facet {

    public static final int TOTAL_DIGITS = 0;
    public static final int FRACTION_DIGITS = 1;

    private int facet;                  // TOTAL_DIGITS or FRACTION_DIGITS
    private int requiredValue;

    /**
     * Construct a DigitsFacet
     */

    public DigitsFacet(int facet) {
        this.facet = facet;
    }


    /**
     * Get the name of the facet
     */

    public String getName() {
        switch (facet) {
            case TOTAL_DIGITS:
                return "totalDigits";
            case FRACTION_DIGITS:
                return "fractionDigits";
            default:
                return null;
        }
    }

    /**
     * Get the required value of the facet as a string
     */

    public String getValue() {
        return requiredValue + "";
    }

    /**
     * Set the value of the facet
     */

    public void setValue(String val) throws SchemaException {
        try {
            requiredValue = Integer.parseInt(val);
        } catch (NumberFormatException err) {
            throw new SchemaException("Value of " + getName() + " facet must be an integer");
        }
    }

    /**
     * Check constraints on this facet (including validating the value if appropriate)
     */

    public void checkFacetRestriction(UserSimpleType newType, SimpleType baseType)
            throws SchemaException, ValidationException {
        if (!(baseType instanceof AtomicType)) {
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " +
                    newType.getDescription());
        }
        int b = ((AtomicType)baseType).getPrimitiveType();
        if (b != StandardNames.XS_DECIMAL &&
             b != StandardNames.XS_INTEGER) {
            throw new SchemaException("The " + getName() + " facet is not allowed on a type derived from the type " +
                    baseType.getDescription());
        }
        if (facet == FRACTION_DIGITS) {
            if (b == StandardNames.XS_INTEGER) {
                if (requiredValue == 0) {
                    // ignore it
                } else {
                    throw new SchemaException("The fractionDigits facet on an integer type must be zero");
                }
            }
            if (baseType instanceof UserSimpleType) {
                DigitsFacet base = (DigitsFacet)((UserSimpleType)baseType).getFacet("fractionDigits");
                if (base != null) {
                    if (requiredValue > base.requiredValue) {
                        throw new SchemaException("The fractionDigits facet must not exceed the value on the base type");
                    }
                    // A fixed facet on the base forces exactly the same value, even a smaller one.
                    if (base.isFixed()) {
                        if (requiredValue != base.requiredValue) {
                            throw new SchemaException("The fractionDigits facet is fixed in the base type and cannot be varied");
                        }
                    }
                }
            }
        }
        if (facet == TOTAL_DIGITS) {
            if (baseType instanceof UserSimpleType) {
                DigitsFacet base = (DigitsFacet)((UserSimpleType)baseType).getFacet("totalDigits");
                if (base != null) {
                    if (requiredValue > base.requiredValue) {
                        throw new SchemaException("The totalDigits facet must not exceed the value on the base type");
                    }
                    if (base.isFixed()) {
                        if (requiredValue != base.requiredValue) {
                            throw new SchemaException("The totalDigits facet is fixed in the base type and cannot be varied");
                        }
                    }
                }
            }
        }

    }

    /**
     * Test whether the facet is satisfied by a given atomic value
     *
     * @param value the atomic value to be tested
     * @return true if the facet is satisfied
     */

    public boolean testAtomicValue(AtomicValue value) {
        // The facet applies only to decimals and their subtypes; digits are counted
        // in the lexical representation of the value
        AtomicValue v = value.getPrimitiveValue();
        if (!(v instanceof DecimalValue || v instanceof IntegerValue || v instanceof BigIntegerValue)) {
            return false;
        }
        // Digits are counted on the string value, after dropping a leading minus sign.
        String sv = value.getStringValue();
        if (sv.charAt(0) == '-') {
            sv = sv.substring(1);
        }
        int point = sv.indexOf('.');
        int totalDigits;
        int fractionDigits;
        if (point < 0) {
            totalDigits = sv.length();
            // The value "0" itself counts as zero total digits.
            if (sv.charAt(0) == '0') {
                totalDigits--;  // leading zero doesn't count
            }
            fractionDigits = 0;
        } else {
            totalDigits = point;
            fractionDigits = sv.length() - totalDigits - 1;
            if (sv.charAt(0) == '0') {
                totalDigits--;  // leading zero doesn't count
            }
        }
        if (facet == TOTAL_DIGITS) {
            return (totalDigits + fractionDigits) <= requiredValue;
        } else {
            return fractionDigits <= requiredValue;
        }
    }

}
