package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.ValidationErrorValue;

/**
 * Implements the minInclusive, maxInclusive, minExclusive, and maxExclusive facets of a simple type
 */


public class ValueRangeFacet extends Facet {
    public final static int MIN_INCLUSIVE = 0;
    public final static int MAX_INCLUSIVE = 1;
    public final static int MIN_EXCLUSIVE = 2;
    public final static int MAX_EXCLUSIVE = 3;

    int facet;
    boolean isConverted = false;

    /*@NotNull*/ AtomicValue requiredValue;

    /**
     * Create an unpopulated ValueRangeFacet.
     *
     * @param facet the selected facet: one of MIN_INCLUSIVE, MAX_INCLUSIVE, MIN_EXCLUSIVE,
 * or MAX_EXCLUSIVE
     */

    public ValueRangeFacet(int facet) {
        this.facet = facet;
    }

    /**
     * Get the name of this facet, as a string
     */

    public String getName() {
        switch (facet) {
            case MIN_INCLUSIVE:
                return "minInclusive";
            case MAX_INCLUSIVE:
                return "maxInclusive";
            case MIN_EXCLUSIVE:
                return "minExclusive";
            case MAX_EXCLUSIVE:
                return "maxExclusive";
            default:
                return null;
        }
    }

    /**
     * Get the value of this facet, as a string
     */

    public String getValue() {
        return requiredValue.getStringValue();
    }

    /**
     * Method used when reading a schema to create a ValueRangeFacet and supply the initial lexical value
     * @param value representing the initial lexical value
     * @throws SchemaException if the schema is invalid
     */

    public void setValue(String value) throws SchemaException {
        // The lexical value is held as a string until the governing type is known.
        requiredValue = StringValue.makeStringValue(value);
    }

    /**
     * Method called during static validation of a schema, to check that
     * the facet is consistent with the simple type against which it is defined
     *
     * @param st the simple type against which this facet is defined
     * @param baseType the base type of the simple type
     * @throws SchemaException if the facet is not valid on this kind of simple type
     */

    public void checkFacetRestriction(/*@NotNull*/ UserSimpleType st, /*@NotNull*/ SimpleType baseType)
            throws SchemaException, ValidationException {
        if (!baseType.isAtomicType()) {
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " +
            baseType.getDescription());
        }
        int primtype;
        if (baseType instanceof UserAtomicType) {
            primtype = ((UserAtomicType)baseType).getPrimitiveType();
        } else if (baseType instanceof BuiltInAtomicType) {
            primtype = ((BuiltInAtomicType)baseType).getPrimitiveType();
        } else {
            throw new IllegalStateException("Unknown Atomic Type representation: " + baseType.getClass());
        }
        // primitive types on which an ordering is defined
        boolean allowed =
                primtype==StandardNames.XS_INTEGER ||
                primtype==StandardNames.XS_DOUBLE ||
                primtype==StandardNames.XS_FLOAT ||
                primtype==StandardNames.XS_DECIMAL ||
                primtype==StandardNames.XS_DURATION ||
                primtype==StandardNames.XS_DATE ||
                primtype==StandardNames.XS_DATE_TIME ||
                primtype==StandardNames.XS_TIME ||
                primtype==StandardNames.XS_G_YEAR ||
                primtype==StandardNames.XS_G_YEAR_MONTH ||
                primtype==StandardNames.XS_G_MONTH ||
                primtype==StandardNames.XS_G_MONTH_DAY ||
                primtype==StandardNames.XS_G_DAY ||
                primtype==StandardNames.XDT_DAY_TIME_DURATION ||
                primtype==StandardNames.XDT_YEAR_MONTH_DURATION;
        if (!allowed) {
            throw new SchemaException("The " + getName() + " facet is not allowed on the unordered type " +
                                baseType.getDescription());
        }

        SchemaAwareConfiguration config = st.getSchema().getConfiguration();

        

        // convert the values to the primitive type; unless this is a union type,
        // all constraints should now have the same primitive type as the restricted type

        convertToTargetType(baseType, config);

        if (baseType instanceof UserSimpleType) {
             // Only the base facet with the same name is compared.
             Facet other = ((UserSimpleType)baseType).getFacet(getName());
             if (other == null) {
                 return;
             }
             ValueRangeFacet otherRange = (ValueRangeFacet)other;

            // check that the value in this constraint is consistent with the value in the
            // base constraint

            otherRange.convertToTargetType(baseType, config);

            int comp = ((Comparable)requiredValue).compareTo(otherRange.requiredValue);
            if (getName().startsWith("max") && comp > 0) {
                throw new SchemaException("In a type derived by restriction, the "
                            + getName() + " facet is greater than that of the base type");
            }
            if (getName().startsWith("min") && comp < 0) {
                throw new SchemaException("In a type derived by restriction, the "
                            + getName() + " facet is less than that of the base type");
            }
            // A fixed base facet allows only an equal value, even when the change would narrow the
            // range.
            if (other.isFixed() && comp != 0) {
                throw new SchemaException("The " + getName() +
                        " facet is fixed in the base type and cannot be varied");
            }
         }

    }

    /**
     * Allows a ValueRangeFacet to perform lexical-to-value conversion of the facet value,
     * once it is known what type the facet applies to.
     * @param type the type to which the conversion is to be performed
     * @param config the schema configuration
     * @throws SchemaException if the value is invalid
     */

    protected void convertToTargetType(/*@NotNull*/ SimpleType type, Configuration config) throws SchemaException {
        XPathContext context = config.getConversionContext();
        if (!isConverted) {
            AtomicType target = (AtomicType)((AtomicType)type).getPrimitiveItemType();
            AtomicValue converted = requiredValue.convert(target, context, true);
            if (converted instanceof ValidationErrorValue) {
                String wrappedValue = Err.wrap(requiredValue.getStringValue(), Err.VALUE);
                throw new SchemaException("The value " + wrappedValue + " of the " + getName() + " facet " +
                        "is not valid for the type " + type.getDescription() +
                        ". " + ((ValidationErrorValue)converted).getException().getMessage());
            }
            // The value is stored as its primitive value so it compares directly with instance
            // values of any type derived from that primitive.
            requiredValue = converted.getPrimitiveValue();
            isConverted = true;
        }
    }

    /**
     * Method called by the run-time validation engine to test whether the constraint is satisfied
     *
     * @param value the value to be tested
     * @return true if the value satisfies this constraint
     */

    public boolean testAtomicValue(/*@NotNull*/ AtomicValue value) {
        int c;
        if (!isConverted) {
            throw new AssertionError("Value used in facet has not been converted to required type");
        }
        // check that the two values are comparable
        if (!(value instanceof Comparable)) {
            return false;
        }

        c = ((Comparable)value).compareTo(requiredValue);

        switch (facet) {
            case MIN_INCLUSIVE:
                return (c >= 0);
            case MAX_INCLUSIVE:
                return (c <= 0);
            case MIN_EXCLUSIVE:
                return (c > 0);
            case MAX_EXCLUSIVE:
                return (c < 0);
            default:
                return false;
        }
    }

}
