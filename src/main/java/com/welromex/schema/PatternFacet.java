package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * Represents a pattern facet, matched using a compiled regular expression
 */
public class PatternFacet extends Facet {

    Configuration config;
    StringValue requiredValue;
    RegularExpression regex;

    public PatternFacet(Configuration config) {
        super();
        this.config = config;
    }

    public String getName() {
        return "pattern";
    }

    public String getValue() {
        return requiredValue.getStringValue();
    }

    public void setValue(String lexicalValue) throws SchemaException {
        requiredValue = StringValue.makeStringValue(lexicalValue);
        try {
            regex = config.getPlatform().compileRegularExpression(lexicalValue, false, "");
        } catch (XPathException err) {
            throw new SchemaException(err.getMessage());
        }
    }

    /**
     * Patterns applying to the same type are ORed; they are combined by using a choice
     */
    public void addBranch(String nextPattern) throws SchemaException {
        // Each branch wraps the existing pattern in parentheses so their alternatives stay
        // separate.
        setValue("(" + getValue() + ")|(" + nextPattern + ')');
    }

    /**
     * No restriction checks are made against the parent type's facets.
     */
    public void checkFacetRestriction(UserSimpleType theType, SimpleType parentType) throws SchemaException {

    }

    /**
     * We're OK with lists, the whole value has to match, doesn't matter whether one atom matches or all
     */

    public boolean appliesToWholeList() {
        return true;
    }

    public boolean testAtomicValue(AtomicValue value) {
        return regex.matches(value.getStringValueCS());
    }
}
