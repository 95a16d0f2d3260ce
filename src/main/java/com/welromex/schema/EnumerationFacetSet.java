package com.welromex.schema;

import java.util.HashSet;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;

/**
* An EnumerationFacetSet is a set of enumeration values used while validating an
* instance document, initialized from the set of enumeration values specified in
* the schema.
 */
public class EnumerationFacetSet extends Facet {
    HashSet allowedValues = null;

    public EnumerationFacetSet() {
        allowedValues = new HashSet(20);
    }

    public String getName() {
        return "enumeration";
    }

    public void addEnumerationValue(AtomicValue enumVal) {
        allowedValues.add(enumVal.getPrimitiveValue());
    }

    /**
     * Return the value to be used for the facet if this is the winning facet (i.e.
     * if it is the most restrictive enumeration facet). After schema compilation,
     * this method will typically be called only
     * on the final (winning) facet returned when asking for a facet of a schema type object.
     *
     * @return the value of the facet as a string.
     */

    public String getValue() {
         FastStringBuffer sb = new FastStringBuffer(80);
         for (Object allowedValue : allowedValues) {
             sb.append(((AtomicValue) allowedValue).getStringValue());
             sb.append(", ");
         }
         sb.setLength(sb.length()-2);
         return sb.toString();
    }

    /**
     * Ask whether the facet is applicable as a facet for some given ancestor type,
     * taking into account whether the ancestor is atomic or list. If an AtomicFacet
     * is applied at list level, this test returns false. Some facets such as pattern
     * and enumeration can be applied either at atomic or list level.
     */

    public boolean appliesToWholeList() {
        return true;
    }


    public void checkFacetRestriction(UserSimpleType fType, SimpleType baseType) {
        // no-op: not used in this embodiment of the object
    }

    public boolean testAtomicValue(AtomicValue val) {
        return allowedValues.contains(val.getPrimitiveValue());
    }
}
