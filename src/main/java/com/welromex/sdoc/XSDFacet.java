/*
 * Compiles one facet element into a Facet object whose kind is chosen by the node's local name.
 * prepareAttributes checks the attributes, builds the facet from @value through makeFacet, and
 * then applies @fixed. isFacet lets callers test a local name against the same twelve facet names
 * that makeFacet handles.
 */
package com.welromex.sdoc;

import com.welromex.schema.DigitsFacet;
import com.welromex.schema.EnumerationFacet;
import com.welromex.schema.Facet;
import com.welromex.schema.LengthFacet;
import com.welromex.schema.MaxLengthFacet;
import com.welromex.schema.MinLengthFacet;
import com.welromex.schema.PatternFacet;
import com.welromex.schema.ValueRangeFacet;
import com.welromex.schema.WhitespaceFacet;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.type.SchemaException;

/**
 * Compiles the declarations of different kinds of facets, such as length, pattern, etc.
 * This may directly contain an xs:annotation
 */
public class XSDFacet extends AnnotationParent {

    /**
     * Null until prepareAttributes runs, and it stays null if makeFacet throws.
     */
    private Facet facet = null;


    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();

        if (getLocalPart().equals("enumeration") || getLocalPart().equals("pattern")) {
            // enumeration and pattern don't have a 'fixed' attribute
            allowAttributes(atts, new String[]{"id", "value"});
        } else {
            allowAttributes(atts, new String[]{"fixed", "id", "value"});
        }

        try {
            // If makeFacet throws, the error is reported and the method returns before @fixed and
            // @id are processed, leaving facet null.
            facet = makeFacet(getLocalPart(), atts.getValue("", "value"), this);
        } catch (SchemaException err) {
            error(err.getMessage());
            return;
        }

        boolean fixed = false;
        String fix = atts.getValue("", "fixed");
        if (fix != null) {
            // Whitespace is trimmed, so ' true ' counts as true; an invalid value is reported and
            // the facet stays not fixed.
            fix = fix.trim();
            if (fix.equals("true") || fix.equals("1")) {
                fixed = true;
            } else if (fix.equals("false") || fix.equals("0")) {
                fixed = false;
            } else {
                invalidAttributeValue("fixed", fix, "Must be true(1) or false(0)");
            }
        }
        // setFixed is called on every facet that was built, with false unless @fixed said
        // otherwise.
        facet.setFixed(fixed);
        processId();
    }


    /*@Nullable*/
    public Facet getFacet() {
        // Null when prepareAttributes has not run or when makeFacet failed.
        return facet;
    }


    /**
     * Matches exact, case-sensitive local names; a null name returns false.
     */
    protected static boolean isFacet(String name) {
        if ("enumeration".equals(name)) return true;
        if ("length".equals(name)) return true;
        if ("pattern".equals(name)) return true;
        if ("maxExclusive".equals(name)) return true;
        if ("minExclusive".equals(name)) return true;
        if ("maxInclusive".equals(name)) return true;
        if ("minInclusive".equals(name)) return true;
        if ("maxLength".equals(name)) return true;
        if ("minLength".equals(name)) return true;
        if ("whiteSpace".equals(name)) return true;

        if ("totalDigits".equals(name)) return true;
        if ("fractionDigits".equals(name)) return true;

        return false;
    }


    /**
     * makeFacet creates a Facet object for the facet name and value given
     */

    private static Facet makeFacet(String name, String value, SchemaElement xsd) throws SchemaException {
        // Dispatches on the exact local name; each branch builds the matching facet kind, passes
        // the raw value string to setValue and returns it, and the value-range and digits kinds
        // share one class each, told apart by the constant given to the constructor.
        if (name.equals("pattern")) {
            PatternFacet f = new PatternFacet(xsd.getConfiguration());
            f.setValue(value);
            return f;
        } else if (name.equals("enumeration")) {
            EnumerationFacet f = new EnumerationFacet();
            f.setValue(value);
            // Enumeration facets get a resolver over the namespaces in scope on the facet node, so
            // prefixes used in a value can be resolved against them.
            f.setNamespaceContext(new InscopeNamespaceResolver(xsd));
            return f;
        } else if (name.equals("length")) {
            LengthFacet f = new LengthFacet();
            f.setValue(value);
            return f;
        } else if (name.equals("minLength")) {
            MinLengthFacet f = new MinLengthFacet();
            f.setValue(value);
            return f;
        } else if (name.equals("maxLength")) {
            MaxLengthFacet f = new MaxLengthFacet();
            f.setValue(value);
            return f;
        } else if (name.equals("minInclusive")) {
            ValueRangeFacet f = new ValueRangeFacet(ValueRangeFacet.MIN_INCLUSIVE);
            f.setValue(value);
            return f;
        } else if (name.equals("maxInclusive")) {
            ValueRangeFacet f = new ValueRangeFacet(ValueRangeFacet.MAX_INCLUSIVE);
            f.setValue(value);
            return f;
        } else if (name.equals("minExclusive")) {
            ValueRangeFacet f = new ValueRangeFacet(ValueRangeFacet.MIN_EXCLUSIVE);
            f.setValue(value);
            return f;
        } else if (name.equals("maxExclusive")) {
            ValueRangeFacet f = new ValueRangeFacet(ValueRangeFacet.MAX_EXCLUSIVE);
            f.setValue(value);
            return f;
        } else if (name.equals("totalDigits")) {
            DigitsFacet f = new DigitsFacet(DigitsFacet.TOTAL_DIGITS);
            f.setValue(value);
            return f;
        } else if (name.equals("fractionDigits")) {
            DigitsFacet f = new DigitsFacet(DigitsFacet.FRACTION_DIGITS);
            f.setValue(value);
            return f;
        } else if (name.equals("whiteSpace")) {
            WhitespaceFacet f = new WhitespaceFacet();
            f.setValue(value);
            return f;
        }

        // Reached only by a name outside the twelve handled above.
        throw new SchemaException("Unknown facet: " + name);
    }


}
