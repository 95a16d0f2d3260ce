package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
* An AttributeUse represents a reference to an attribute within a complex type; it may also
* represent an attribute reference within an attribute group definition.
*
*/

public final class AttributeUse extends SimpleComponentReference implements UserSchemaComponent {

    private short useFlag = OPTIONAL;
    private Value fixedValue = null;            // normalised
    private String defaultValue = null;         // not normalised
    private NamespaceResolver namespaceResolver;

    public static final short OPTIONAL = 3;      // Careful, there are internal dependencies
    public static final short PROHIBITED = 4;
    public static final short REQUIRED = 5;

    public AttributeUse(PreparedSchema schema) {
        this.setSchema(schema);
        this.symbolSpace = 802;
    }

    /**
     * Get the attributeDeclaration that is referenced (may be in another namespace). This will always
     * be an AttributeDecl.
     */

    public AttributeDecl getAttributeDeclaration() throws UnresolvedReferenceException {
        return (AttributeDecl)getTarget();
    }

    public String getDisplayName() {
        return getSchema().getNamePool().getDisplayName(getFingerprint());
    }

    public String getUse() {
        switch (useFlag) {
            case REQUIRED: return "required";
            case PROHIBITED: return "prohibited";
            default: return "optional";
        }
    }

    /**
     * Get the declared default value (as a lexical form). Note this is not in
     * normalized form; that is available by getting the default value from
     * the attribute declaration.
     * @return the declared (unnormalized) default value, if one has been set in the attribute use.
     * If this method returns null the value of the default in the attribute declaration being referenced (if any)
     * applies.
     */

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the effective default value (as a lexical from). Note this is not in normalized form.
     * This may take the default value from the AttributeDecl (via the getTarget() method) if none is
     * defined in the attribute use itself.
     * @return the default value (as a lexical form), if the attribute has one. Return
     * null if the attribute has no default value.
     */

    public String getUnderlyingDefaultValue() {
        if (defaultValue==null) {
            AttributeDecl at = (AttributeDecl)getTarget();
            if (at!=null) {
               return at.getDefaultValue();
            } else {
                return null;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Get the declared fixed value
     * @return the normalised declared fixed value of the attribute, if one is defined
     * If this method returns null the value of the fixed value in the attribute declaration being referenced (if any)
     * applies.
     */

    public Value getFixedValue() {
        return fixedValue;
    }

    /**
     * Get the effective fixed value
     * @return the normalised fixed value of the attribute, if one is defined. Returns null
     * if the attribute has no fixed value.
     */

    public Value getUnderlyingFixedValue() {
        if (fixedValue==null) {
            AttributeDecl at = (AttributeDecl)getTarget();
            if (at!=null) {
                return at.getFixedValue();
            } else {
                return null;
            }
        } else {
            return fixedValue;
        }
    }

    public void setNamespaceResolver(NamespaceResolver res) {
        namespaceResolver = res;
    }

    public boolean testFixedValue(CharSequence value, NamespaceResolver nsResolver) throws ValidationException {
        AttributeDecl at = (AttributeDecl)getTarget();
        Value fix = fixedValue;
        if (fixedValue==null) {
            fix = at.getFixedValue();
            // With no fixed value on either the use or the declaration, any value passes.
            if (fix==null) return true;
        }
        Configuration config = getSchema().getConfiguration();
        // The candidate is typed by the declaration's simple type and compared as typed values.
        SequenceIterator iter = at.getSimpleType().
                getTypedValue(value, nsResolver, config.getNameChecker());

        try {
            return DeepEqual.deepEquals(fix.iterate(null), iter,
                    new AtomicComparer(CodepointCollator.getInstance(), config), config, 0);
        } catch (XPathException err) {
            throw new AssertionError(err); // can't happen
        }
    }

    public boolean isOptional() {
        return useFlag==OPTIONAL;
    }

    public boolean isProhibited() {
        return useFlag==PROHIBITED;
    }

    public boolean isRequired() {
        return useFlag==REQUIRED;
    }

    /**
     * Test if the component is a reference (as opposed to a definition). This will always return true.
     *
     */

    public boolean isReference() {
        return true;
    }

    public void setUse(short f) {
        useFlag = f;
    }

    public void setDefaultValue(String s) {
        defaultValue = s;
    }

    public void setFixedValue(Value value) {
        fixedValue = value;
    }

    /**
     * Always returns true and marks validation done, whatever the reference lookup found.
     */
    public boolean fixup(PreparedSchema schema) throws SchemaException {
        schema.validateReference(this);
        setValidationStatus(VALIDATED);
        return true;
    }

    public boolean validate(PreparedSchema schema) throws SchemaException, ValidationException {
        tryToResolve(schema);
        // An unresolved reference fails without reporting an error here.
        if (!isResolved()) return false;
        AttributeDecl at = (AttributeDecl)getTarget();
        boolean ok = at.validate(schema);
        if (!ok) return false;
        SimpleType simple = (SimpleType)at.getType();

        // if fixedValue is supplied, check that it conforms to the type of the attribute

        if (getFixedValue()!=null) {

            XPathException problem;
            try {
                problem = simple.validateContent(getFixedValue().getStringValue(), namespaceResolver,
                        schema.getConfiguration().getNameChecker());
            } catch (XPathException err) {
                problem = err;
            }
            if (problem!=null) {
                String fixedVal;
                try {
                    fixedVal = Err.wrap(getFixedValue().getStringValue(), Err.VALUE);
                } catch (XPathException err) {
                    fixedVal = "";
                     //shouldn't happen
                }
                schema.error("Fixed value " + fixedVal +
                                " does not not conform to the attribute's type: " + problem.getMessage()
                        , this);
                ok = false;
            }

            if (ok) {
                try {
                    // The fixed value is replaced by a typed form so later equals() comparisons
                    // work on typed values. An atomic type converts the value; xs:anySimpleType
                    // keeps it untyped. Any other type re-parses a single atomic value into a
                    // sequence through the type.
                    if (simple instanceof AtomicType) {
                        setFixedValue (((AtomicValue)getFixedValue()).
                                convert((AtomicType)simple,
                                        schema.getConfiguration().getConversionContext(),
                                        false));
                    } else if (simple instanceof AnySimpleType) {
                        setFixedValue(new UntypedAtomicValue(getFixedValue().getStringValue()));
                    } else if (getFixedValue() instanceof AtomicValue) {
                        setFixedValue(SequenceExtent.makeSequenceExtent(simple.getTypedValue(
                                getFixedValue().getStringValue(),
                                null,
                                schema.getConfiguration().getNameChecker())));
                    }
                } catch (XPathException err1) {
                    schema.error(err1.getMessage(), this);
                    ok = false;
                }
            }
        }

        // similar for defaultValue, but only to validate

        if (getDefaultValue()!=null) {
            setDefaultValue(Whitespace.applyWhitespaceNormalization(
                    simple.getWhitespaceAction(getSchema().getConfiguration().getNamePool().getTypeHierarchy()),
                    getDefaultValue()).toString());
            XPathException err = simple.validateContent(
                    getDefaultValue(), namespaceResolver,
                    schema.getConfiguration().getNameChecker());
            if (err!=null) {
                schema.error("Default value " + Err.wrap(getDefaultValue(), Err.VALUE) +
                                " does not not conform to the attribute's type: " + err.getMessage()
                        , this);
                ok = false;
            }
        }
        if (ok) {

            Value val = at.getFixedValue();
            if (val!=null) {        // if attribute use is also fixed, it had better be the same as the
                // fixed value for the attribute declaration

                if (getDefaultValue()!=null) {
                    schema.error("An attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                            " cannot have a default value if the attribute declaration has a fixed value", this);
                    return false;
                }
                Value fixedValue1 = getFixedValue();
                if (fixedValue1!=null && !fixedValue1.equals(val)) {
                    schema.error("The attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                            " and the corresponding declaration have different fixed values", this);
                    return false;
                }
            }
        }

        return ok;
    }
}
