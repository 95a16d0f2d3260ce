package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
 * The WhitespaceFacet specifies how the data is to be whitespace-normalized before validation
 */


public class WhitespaceFacet extends Facet {

    // 0 = preserve, 1 = replace, 2 = collapse
    int action;

    public String getName() {
        return "whiteSpace";
    }

    /**
     * Method used when reading a schema to create a WhitespaceFacet and supply the initial lexical value
     * @param value representing the initial lexical value
     * @throws net.sf.saxon.type.SchemaException if the schema is invalid
     */

    public void setValue(String value) throws SchemaException {
        // Matching is exact and case-sensitive. Any other spelling is a schema error.
        if (value.equals("preserve")) {
            action = 0;
        } else if (value.equals("replace")) {
            action = 1;
        } else if (value.equals("collapse")) {
            action = 2;
        } else {
            throw new SchemaException("Invalid whiteSpace facet value: " + value);
        }
    }

    /**
     * The codes grow with strength (preserve 0, replace 1, collapse 2), so checkFacetRestriction
     * can compare them numerically.
     */
    public int getWhitespaceAction() {
        return action;
    }

    /**
     * Method called during static validation of a schema, to check that
     * the facet is consistent with the simple type against which it is defined
     *
     * @param st the simple type against which this facet is defined
     * @param baseType the base type of the simple type
     * @throws SchemaException if the facet is not valid on this kind of simple type
     */

    public void checkFacetRestriction(UserSimpleType st, SimpleType baseType)
            throws SchemaException, ValidationException {

        // A list base allows only collapse, and a union base allows no whiteSpace facet at all.
        if (baseType.isListType()) {
            if (action != 2) {
                throw new SchemaException("The whiteSpace facet on a list type must be {collapse}");
            }
        } else if (baseType.isUnionType()) {
            throw new SchemaException("The whiteSpace facet is not applicable to a union type");
        } else {

            // treat the case of an atomic type

            if (baseType instanceof UserAtomicType) {
                int primtype = ((UserAtomicType)baseType).getPrimitiveType();
                // 513: xs:string
                if (st.getFingerprint() != 513) {
                    if (primtype == 513) {
                        // the normalization must be at least as strong as that of the base type
                        TypeHierarchy th = st.getSchema().getConfiguration().getNamePool().getTypeHierarchy();
                        // For example, a base with collapse (2) and a derived replace (1) is
                        // rejected, while a derived collapse is accepted.
                        if (action < baseType.getWhitespaceAction(th)) {
                            throw new SchemaException("The whiteSpace normalization must not be weaker than that of the base type");
                        }
                    } else if (action != 2) {
                        throw new SchemaException("The whiteSpace facet must be {collapse} unless the type is derived from string");
                    }
                }
            }
        }
    }

    /**
     * This facet never rejects a value. It only controls normalization before the other facets are
     * tested.
     */
    public boolean testAtomicValue(/*@NotNull*/ AtomicValue value) {
        // never fails
        return true;
    }

}
