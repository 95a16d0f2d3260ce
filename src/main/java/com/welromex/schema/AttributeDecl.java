package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInSchemaFactory;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * The compiled form of an attribute declaration.
 */

public final class AttributeDecl
        extends SchemaStructure
        implements UserSchemaComponent, SchemaDeclaration {

    private int nameCode;
    private TypeReference simpleTypeRef = null;
	private Value fixedValue = null;
	private String defaultValue = null;
	private NamespaceResolver namespaceResolver;



    /**
     * Create a new AttributeDecl within a schema
     */

    public AttributeDecl(PreparedSchema schema) {
        setSchema(schema);
    }

    public String getDisplayName() {
        return getSchema().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Set the name of the attribute
     */

    public void setNameCode(int code) {
        this.nameCode = code;
    }

    /**
     * Get the fingerprint of the attribute
     *
     * @return a fingerprint
     */

    public int getFingerprint() {
        return nameCode & NamePool.FP_MASK;
    }

    /**
     * Get the nameCode of the attribute
     *
     * @return a nameCode
     */

    public int getNameCode() {
        return nameCode;
    }

    public SimpleType getSimpleType() throws UnresolvedReferenceException {
        return (SimpleType)simpleTypeRef.getTarget();
    }

    public SchemaType getType() throws UnresolvedReferenceException {
        return getSimpleType();
    }

    /**
     * Set the fingerprint of the type of the attribute
     *
     * @param type a fingerprint which can be either in the target namespace, or one of the
     *             built-in types.
     */

    public void setTypeFingerprint(int type) {
        simpleTypeRef = new TypeReference(type, getSchema(), this);
        // Codes below 1024 are resolved immediately from BuiltInSchemaFactory. Other codes are
        // left for fixup to resolve through the reference.
        if (type < 1024) {
           simpleTypeRef.setTarget(BuiltInSchemaFactory.getSchemaType(type));
        }
    }

    /**
     * Get the default value of the attribute (as a string)
     * @return the default value, or null if it is not defined
     */
    public String getDefaultValue() {
    	return this.defaultValue; 
    }
    
    /**
     * Get the fixed value of the attribute
     * @return the fixed value, or null if it is not defined
     */
    public Value getFixedValue() {
    	return this.fixedValue; 
    }
    
    /**
     * Supply the user schema type of this attribute, if a type reference exists.
     * @param uc the referenced type.
     */

    public void setSimpleType(UserSimpleType uc) {
        if (simpleTypeRef != null) {
            simpleTypeRef.setTarget(uc);
        }
    }

    /**
     * Supply the default value of this attribute
     * @param defaultValue the default value as a string
     */
    public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

    /**
     * Supply the fixed value of this attribute
     * @param fixedValue the fixed value
     */
    public void setFixedValue(Value fixedValue) {
		this.fixedValue = fixedValue;
	}

    public void setNamespaceResolver (NamespaceResolver resolver) {
		this.namespaceResolver = resolver;
	}

    /**
     * Perform the "fix-up" step on an attribute definition.
     * This is a separate step after a complete schema has been read, because
     * type lookups are deferred in order to allow forwards and circular references.
     * @param schema the schema (in the process of being defined)
     * @return true if the fix-up is successful, false if not.
     * @throws SchemaException if the fix-up fails
     */

    public boolean fixup(PreparedSchema schema) throws SchemaException, UnresolvedReferenceException {
        if (getFixupStatus() == UNVALIDATED) {      // not yet fixed up
            setFixupStatus(VALIDATING);             // fix-up in progress
            SchemaType uc = (SchemaType)schema.validateReference(simpleTypeRef);
            if (uc instanceof UserSchemaComponent) {
                // A user type that fails its own fix-up makes this fix-up fail too.
                if (!((UserSchemaComponent)uc).fixup(schema)) {
                    uc = null;
                }
            }
            if (uc == null) {
                setFixupStatus(INVALID);            // fix-up failed
                return false;
            }
        } else if (getFixupStatus() == INVALID) {   // an earlier fix-up failed
            return false;
        }
        setFixupStatus(VALIDATED);              // fix-up succeeded
        return true;
    }

    /**
     * Validate this attribute definition
     * @return true if the validation was successful
     */

    public boolean validate(PreparedSchema schema) throws SchemaException, ValidationException {

        // Fix-up must run first; this method relies on the reference resolved there.
        if (getFixupStatus() == INVALID) {          // fix-up failed
            setValidationStatus(INVALID);
            return false;
        }

        boolean ok = true;

        SchemaType at = (SchemaType)schema.validateReference(simpleTypeRef);
        // Only simple types are allowed as attribute types.
        if (at.isComplexType()) {
            schema.error(
                    "The complex type " + at.getDescription() +
                    " cannot be used as the type of an attribute", this);
            return false;
        }

        SimpleType atype = (SimpleType)at;
        // unwrap a simple type definition to the simple type it defines
        if (atype instanceof SimpleTypeDefinition) {
        	atype = ((SimpleTypeDefinition)atype).getSimpleType();
            // Set an updated type for the type reference, not just for the return value
            simpleTypeRef.setTarget(atype);
        }
        if (atype==null) {
            schema.error("The type of attribute " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) + " has not been specified", this);
            return false;
        }


        // Only user-defined simple types are validated further here.
        if (atype instanceof UserSimpleType) {
            ok = ((UserSimpleType)atype).validate(schema);
        }

        int fingerprint = getFingerprint();
        if (fingerprint==StandardNames.XML_ID && atype.getFingerprint()!=StandardNames.XS_ID) {
        	schema.error("If the xml:id attribute is used, it must be of type xs:ID", this);
        }

        // Check that the "fixed" value is valid
        if (ok && getFixedValue() != null) {
        	XPathException xpe;
        	try {
        		xpe = atype.validateContent(getFixedValue().getStringValue(), namespaceResolver, schema.getConfiguration().getNameChecker());
            } catch (XPathException e) {
            	xpe = e;
            }
        	if (xpe != null) {
        		String fixedRepresentation;
				try {
					fixedRepresentation = Err.wrap(getFixedValue().getStringValue(), Err.VALUE);
				} catch (XPathException e) {
					fixedRepresentation = "";
				}
        		schema.error("Fixed value " + fixedRepresentation
        				+ " does not not conform to the attribute's type: " + xpe.getMessage(), this);
        		ok = false;
        	}

            // next, translate the fixed representation to an internal/typed representation

            if (ok) {
                try {
                    if (atype.isNamespaceSensitive()) {
                        SequenceIterator av =
                            atype.getTypedValue(getFixedValue().getStringValue(),
                                    namespaceResolver, schema.getConfiguration().getNameChecker());
                        // the "fixed" value becomes a sequence of QNames and/or prefixed names
                        setFixedValue(SequenceExtent.makeSequenceExtent(av));
                    } else if (atype instanceof AtomicType) {
                        setFixedValue(((AtomicValue)getFixedValue()).convert(
                                (AtomicType)atype, schema.getConfiguration().getConversionContext(), false));
                    } else if (atype instanceof AnySimpleType) {
                        setFixedValue(new UntypedAtomicValue(getFixedValue().getStringValue()));
                    } else if (getFixedValue() instanceof AtomicValue) {
                        setFixedValue(SequenceExtent.makeSequenceExtent(atype.getTypedValue(
                                getFixedValue().getStringValue(), null, schema.getConfiguration().getNameChecker())));
                    }
                } catch (XPathException err) {
                    schema.error(err.getMessage(), this);
                    ok = false;
                }
            }
        }


        // Check that the default value is valid
        if (getDefaultValue() != null) {
        	// The default is whitespace-normalised according to the type and stored in that form
        	// before being checked.
        	setDefaultValue(Whitespace.applyWhitespaceNormalization(atype.getWhitespaceAction(getSchema().getConfiguration().getNamePool().getTypeHierarchy()), getDefaultValue()).toString());

        	XPathException xpe = atype.validateContent(getDefaultValue(), namespaceResolver, schema.getConfiguration().getNameChecker());
        	if (xpe != null) {
        		schema.error("Default value " + Err.wrap(getDefaultValue(), Err.VALUE)
        				+ " does not not conform to the attribute's type: " + xpe.getMessage(), this);
        		ok = false;
        	}
        }
        return ok;
    }


    /**
     * Test that an attribute in an instance document has an acceptable value
     * in terms of the "fixed" value of this declaration.
     * @param value the actual value, as a lexical string
     * @param resolver The namespace resolver of the document instance
     * @return true if the value is valid; false if it is not
     * @throws ValidationException if the value is
     * not valid against the attribute's type
     */

    public boolean testFixedValue(CharSequence value, NamespaceResolver resolver)
    		throws ValidationException {
        if (fixedValue == null) return true;
        Configuration config = getSchema().getConfiguration();
       	SequenceIterator av = getSimpleType().getTypedValue(value, resolver, config.getNameChecker());
           try {
                // Comparison is on typed values; strings compare by codepoint.
                return DeepEqual.deepEquals(
                	fixedValue.iterate(null), av,
                        new AtomicComparer(CodepointCollator.getInstance(), config),
                    config, 0);
            } catch (XPathException err) {
            	throw new AssertionError(err);
            }
            
    }

    /**
     * Test if another attribute declaration is the same declaration: the same object, or one
     * with the same name declared at the same location.
     * @param other  the other attribute declaration
     * @return true if the other attribute declaration is the same as this one
     */
    public boolean isSameDeclaration(AttributeDecl other) {
        if (this==other) return true;
        return getFingerprint() == other.getFingerprint() &&
                getLineNumber() == other.getLineNumber() &&
                getColumnNumber() == other.getColumnNumber() &&
                getSystemId().equals(other.getSystemId());
    }


}
