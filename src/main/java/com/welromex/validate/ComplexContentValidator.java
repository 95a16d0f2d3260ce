package com.welromex.validate;

import com.welromex.schema.AutomatonState;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * Validator for elements having complex type and complex content.
 */

public class ComplexContentValidator extends AttributeValidator {

    UserComplexType type;
    boolean mixed;
    String fixedValue = null;
    String defaultValue = null;
	/**
	 * Advances on every child element that matches. On a failed match it stays where it was, so
	 * the next sibling is matched from the same state.
	 */
	AutomatonState state;      // The current automaton state
    ContentValidator childValidator; // validator for the current child element
    boolean ignoreIgnorable;   // save the ignorable whitespace option
    FastStringBuffer buffer;   // accumulates character data in mixed content
    boolean foundChildren = false;   // true if there is at least one child element


    public ComplexContentValidator(ElementDecl element, UserComplexType type) throws ValidationException {
        setSchemaType(type);
        if (element!=null) {
            defaultValue = element.getDefaultValue();
            try {
                Value fixedValueObject = element.getFixedValue();
                if (fixedValueObject != null) {
                    fixedValue = fixedValueObject.getStringValue();
                }
            } catch (XPathException err) {
                // no action
            }
        }
    }

   /**
     * Set the pipeline configuration, noting whether ignorable whitespace is to be stripped
     * @param pipe the pipeline configuration
     */
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        if (getConfiguration().getStripsWhiteSpace()!=Whitespace.NONE) {
            ignoreIgnorable = true;
        } else {
            ignoreIgnorable = false;
        }
    }


    /**
     * Set the complexType definition. This is used when type of element is specified using
     * xsi:type. The current type is replaced by the type given in xsi:type. We do the type
     * checking once we know the xsi:type has been resolved
     */

    public void setSchemaType(UserComplexType type) throws ValidationException {
        this.type = type;
        mixed = type.isMixedContent();
        // Resets the automaton to the new type's initial state, so this must happen before any
        // child element has been matched.
        state = type.getInitialState();
        setAnnotation(type.getFingerprint());
        setAttributeGroup(type.getCombinedAttributeGroup());
    }

    /**
     * Get the type definition of this element, as a UserComplexType definition
     */

    public UserComplexType getSchemaType() {
        return type;
    }



    /**
     * startElement: notification that a child element of this element
     * has started. Checks that this element is allowed here, and
     * if it is, updates the state accordingly.
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
                                throws XPathException {

        if (invalid) {
            // the element is already invalid, we will accept anything
            super.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
            return;
        }

        NamePool pool = getConfiguration().getNamePool();

        // A fixed value allows only character content, so any child element is an error.
        // Processing still goes on to match it.
        if (fixedValue!=null) {
            reportValidationError("Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                    " cannot appear here, because the containing " + getContainingElementName() + " element has fixed content", true, locationId);
            // though we recover and continue processing if the error is ignored
        }

        // This is set before matching, so even a child that fails to match stops the default value
        // from being supplied.
        foundChildren = true;

        int fp = nameCode & NamePool.FP_MASK;


        AutomatonState.Edge transition = state.getTransition(fp, pool);

        if (transition == null) {
            // The list of allowed elements is taken from the state before it changes, so the
            // message describes what could have appeared here.
            CharSequence diag = state.listAllowedElements();
            String msg = "The content model does not allow element " +
                    Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) + " to appear here.";
            msg += ' ';
            msg += diag.toString();

            if (getContainingElement()!=-1) {
                msg = "In content of " + getContainingElementName() + ": " + msg;
            }

            ValidationException err = new ValidationException(msg);
            reportValidationError(err, true, locationId);
            super.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
            return;
            // we recover and continue processing if the error is ignored
        }

        // find what structure this element matches
        state = transition.getEndState();
        Term term = transition.getTerm();
        int annotation;
        if (term instanceof ElementDecl) {
            ElementDecl decl = (ElementDecl)term;
            SchemaType subType = decl.getType();
            try {
                childValidator = makeValidator(getConfiguration(), subType, xsiType, decl);
            } catch (ValidationException err) {
                String msg = err.getMessage();
                if (getContainingElement()!=-1) {
                    msg = "In content of " + getContainingElementName() + ": " + msg;
                }
                ValidationException err2 = new ValidationException(msg);
                err2.setSourceLocator(err.getLocator());
                reportValidationError(err2, true, locationId);
                childValidator = new StripValidator();
            }
            childValidator.setContainingElement(decl.getFingerprint(), locationId);
            annotation = childValidator.getAnnotation();
        } else {
            String processContents = ((ElementWildcard)term).getProcessContents();
            ElementDecl outer;
            if (processContents.equals("strict")) {
                outer = (ElementDecl) getConfiguration().getElementDeclaration(fp);
                if (outer == null) {
                    String msg = "No element declaration found for element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT);
                    if (getContainingElement()!=-1) {
                        msg = "In content of " + getContainingElementName() + ": " + msg;
                    }
                    reportValidationError(msg, true, locationId);
                    super.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
                    return;
                    // we recover and continue processing if the error is ignored
                }
                try {
                    childValidator = makeValidator(getConfiguration(), outer.getType(), xsiType, outer);
                } catch (ValidationException e) {
                    reportValidationError(e.getMessage(), true, locationId);
                    childValidator = new StripValidator();
                }
                childValidator.setContainingElement(fp, locationId);
                annotation = childValidator.getAnnotation();
                
            } else if (processContents.equals("lax")) {
                outer = (ElementDecl)getConfiguration().getElementDeclaration(fp);
                if (outer == null) {
                    // With no global declaration, a lax wildcard still validates the child against
                    // its xsi:type if one was given.
                    if (xsiType != null) {
                        childValidator = makeValidator(getConfiguration(), xsiType, xsiType, null);
                        annotation = childValidator.getAnnotation();
                    } else {
                        // There is no relevant element or type definition
                        // We return a LaxValidator: this will act as a pass-through, validating the element if it has an
                        // xsi:type attribute, and if it does not, constructing any elements below it as untyped.
                        childValidator = new LaxValidator();
                        childValidator.setPipelineConfiguration(getPipelineConfiguration());
                        childValidator.setContainingElement(fp, locationId);
                        annotation = -1;
                    }
                } else {
                    try {
                        childValidator = makeValidator(getConfiguration(), outer.getType(), xsiType, outer);
                    } catch (XPathException err) {
                        String msg = err.getMessage();
                        if (getContainingElement()!=-1) {
                            msg = "In content of " + getContainingElementName() + ": " + msg;
                        }
                        reportValidationError(msg, true, locationId);
                        childValidator = new StripValidator();
                    }
                    childValidator.setContainingElement(fp, locationId);
                    annotation = childValidator.getAnnotation();
                }
            } else {
                // PROCESS_SKIP
                // No validation
                annotation = -1;
                childValidator = new StripValidator();
            }
        }

        super.startElement(nameCode, annotation, locationId, properties);
    }

    /**
     * Once this element is invalid, each child gets an AnyTypeValidator instead of the one chosen
     * in startElement.
     */
    protected ContentValidator getChildValidator() {
        if (invalid) {
            return new AnyTypeValidator();
        } else {
            return childValidator;
        }
    }


    /**
     * Handle character data. In mixed content the characters are accumulated and passed on;
     * otherwise only whitespace is allowed, and it is dropped if ignorable whitespace is stripped.
     *
     * @param chars the string to be added
     * @param locationId the node's location in the source document
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (mixed) {
            if(buffer==null) {
                buffer = new FastStringBuffer(chars.length());
            }
            // Only mixed content is buffered. The fixed and default checks in endElement compare
            // against this buffer.
            buffer.append(chars);
            super.characters(chars, locationId, properties);
        } else if (Whitespace.isWhite(chars)) {
            if (!ignoreIgnorable) {
                super.characters(chars, locationId, properties);
            }
        } else {
            String msg = "The content model for " + getContainingElementName()
                               + " does not allow character content";
            ValidationException err = new ValidationException(msg);
            reportValidationError(err, true, locationId);
            // we recover and continue processing if the error is ignored
        }
    }

    

    /**
     * Notify the end of an element: check fixed and default values and that the content is complete.
     */

    public void endElement() throws XPathException {
        // check that content is valid if the element has a fixed value
        if (fixedValue!=null) {
            if(buffer==null || buffer.length()==0) {
                // Empty content takes the fixed value as if it had been written as text.
                characters(fixedValue, 0, 0);
            } else if(!buffer.toString().equals(fixedValue)) {
                reportValidationError("The content of " + getContainingElementName() +
                        " differs from the fixed value defined in the schema. "
                        + "Fixed value is " + Err.wrap(fixedValue, Err.VALUE) + ", actual value is " + Err.wrap(buffer, Err.VALUE), true, getContainingElementLocationId());
            }
        }
        // supply the default value if the element has one, and no
        // children or character content were found
        if(defaultValue!=null && !foundChildren && (buffer==null || buffer.length()==0)) {
            // In mixed content a fixed value supplied above has already filled the buffer, so a
            // default is not added on top of it.
            characters(defaultValue, 0, 0);
        }

        if (!state.isFinalState() && !isNil() && !invalid) {
            String msg = "The content of " + getContainingElementName() +
                    " is incomplete. " + state.listAllowedElements();
            ValidationException err = new ValidationException(msg);
            reportValidationError(err, true, getContainingElementLocationId());
        }
        super.endElement();
    }

}
