package com.welromex.schema;

import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * The WhitespaceFacet specifies how the data is to be whitespace-normalized before validation
 */


public class WhitespaceFacet extends Facet {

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
        if (value.equals("preserve")) {
            action = Whitespace.PRESERVE;
        } else if (value.equals("replace")) {
            action = Whitespace.REPLACE;
        } else if (value.equals("collapse")) {
            action = Whitespace.COLLAPSE;
        } else {
            throw new SchemaException("Invalid whiteSpace facet value: " + value);
        }
    }

    /**
     * The codes grow with strength (PRESERVE, REPLACE, COLLAPSE), so checkFacetRestriction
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

        if (baseType.isListType()) {
            if (action != Whitespace.COLLAPSE) {
                throw new SchemaException("The whiteSpace facet on a list type must be {collapse}");
            }
        } else if (baseType.isUnionType()) {
            throw new SchemaException("The whiteSpace facet is not applicable to a union type");
        } else {

            // treat the case of an atomic type

            if (baseType instanceof UserAtomicType) {
                int primtype = ((UserAtomicType)baseType).getPrimitiveType();
                if (st.getFingerprint() != StandardNames.XS_STRING) {
                    if (primtype == StandardNames.XS_STRING) {
                        // the normalization must be at least as strong as that of the base type
                        TypeHierarchy th = st.getSchema().getConfiguration().getNamePool().getTypeHierarchy();
                        if (action < baseType.getWhitespaceAction(th)) {
                            throw new SchemaException("The whiteSpace normalization must not be weaker than that of the base type");
                        }
                    } else if (action != Whitespace.COLLAPSE) {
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
