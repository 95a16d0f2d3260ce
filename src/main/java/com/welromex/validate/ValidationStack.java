/*
 * Validates a stream of element events by keeping one ContentValidator for each open element,
 * pushed at startElement and popped at endElement. The outermost element's validator comes from a
 * pending xsi:type, a validator installed by setInitialValidator, the initial type, or the
 * validation mode. Each deeper validator comes from its parent's getChildValidator. Attributes,
 * text and end tags go to the validator on top of the stack, and startContent is sent lazily
 * before the first child, text or end tag. A validator that ends invalid is noted, and one
 * ValidationException is raised at endDocument.
 */
package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import java.util.Stack;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;

/**
* ValidationStack is a filter that maintains a stack of ContentValidator objects
* which records the state of validation for the current node and all its unfinished ancestors.
*/

public class ValidationStack extends ProxyReceiver {

    /**
     * Holds one ContentValidator per unfinished element, with the innermost on top; attribute,
     * characters and endElement assume it is not empty.
     */
    private Stack stack = new Stack();
    /**
     * True once the top validator has had startContent for the current element; reset for every
     * new element.
     */
    private boolean contentStarted = false;
    /**
     * Kept apart from the underlying receiver, which this filter repoints at the current validator
     * while elements are open.
     */
    private Receiver outputReceiver;
    /**
     * Set by setXSIType before a startElement and cleared at the end of that call, so it applies
     * to one element only.
     */
    private SchemaType xsiType;
    private ConstraintChecker constraintChecker;
    private NamespaceResolver namespaceResolver;
    private int initialValidationMode;
    private SchemaType initialType;
    private boolean isOutput;
    /**
     * Sticky: once any popped validator reports itself invalid, endDocument fails.
     */
    private boolean invalid;
    private String errorCode;

    /**
    * Create a ValidationStack
    * @param receiver the Receiver that validated output is written to
     * @param initialValidationMode the validation mode used when creating the validator
     * for the outermost element
     * @param initialType from type annotation in the source document, if known;
     * otherwise null.
     * @param isOutput passed on to each ContentValidator created
     */

    public ValidationStack(Receiver receiver, int initialValidationMode, SchemaType initialType, boolean isOutput) {
        outputReceiver = receiver;
        // Before any element is open, events pass straight to the output until setInitialValidator
        // replaces this.
        setUnderlyingReceiver(receiver);
        this.initialValidationMode = initialValidationMode;
        this.isOutput = isOutput;
        this.initialType = initialType;
    }



    public void setConstraintChecker(ConstraintChecker cc) {
        constraintChecker = cc;
    }

    public void setXSIType(SchemaType type) {
        xsiType = type;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    public void setErrorCode(String error) {
        errorCode = error;
    }

    /**
    * startElement: push a ContentValidator onto the stack to validate the content of the new element
    */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        if (stack.size()>0) {
            // A child start tag ends the parent's attributes, so the parent gets startContent
            // first if text has not already sent it.
            if (!contentStarted) {
                startContent();
            }
            ContentValidator parentValidator = ((ContentValidator)stack.peek());
            parentValidator.setXSIType(xsiType);
            parentValidator.setNamespaceResolver(namespaceResolver);
            // The parent sees the child's start tag, with any pending xsi:type, before it is asked
            // for the child's validator.
            parentValidator.startElement(nameCode, typeCode, locationId, properties);
            ContentValidator nextValidator = parentValidator.getChildValidator();
            nextValidator.setNamespaceResolver(namespaceResolver);
            nextValidator.setUnderlyingReceiver(outputReceiver);
            nextValidator.setPipelineConfiguration(getPipelineConfiguration());
            nextValidator.setIsOutput(isOutput);
            nextValidator.setErrorCode(errorCode);
            // Events this filter does not override go to the child's validator until endElement
            // restores the parent.
            setUnderlyingReceiver(nextValidator);
            stack.push(nextValidator);
            contentStarted = false;
        } else {
            ContentValidator nextValidator;
            // At the outermost level this may be a validator installed by setInitialValidator.
            Receiver receiver = getUnderlyingReceiver();
            if (xsiType != null) {
                // These validators carry no declared type to check against, so a fresh validator
                // is built for the xsi:type.
                if (receiver instanceof EmptyContentValidator ||
                        receiver instanceof AnyTypeValidator ||
                        receiver instanceof LaxValidator) {
                    // the new node has a type given by xsi:type; we need to re-initiate the validation
                    // against the new type.
                    nextValidator = ContentValidator.makeValidator(null, xsiType, getPipelineConfiguration());
                    nextValidator.setUnderlyingReceiver(outputReceiver);
                } else if (receiver instanceof SimpleContentValidator) {
                    // the new node has a type given by xsi:type; we need to check that the
                    // new type is derived from the old type, and then over-write the old type
                    SchemaType oldType = ((SimpleContentValidator)receiver).getSchemaType();
                    try {
                        // The xsi:type must derive from the type already being validated. A
                        // SchemaException is wrapped because this method may only throw
                        // XPathException.
                        xsiType.isTypeDerivationOK(oldType, 0);
                    } catch (SchemaException e) {
                        throw new DynamicError(e);
                    }
                    ((SimpleContentValidator)receiver).setSchemaType(xsiType);
                    // The existing validator is reused, now validating against the xsi:type.
                    nextValidator = (ContentValidator)getUnderlyingReceiver();
                } else if (receiver instanceof ComplexContentValidator) {
                    // similar
                    UserComplexType oldType = ((ComplexContentValidator)receiver).getSchemaType();
                    try {
                        xsiType.isTypeDerivationOK(oldType, 0);
                    } catch (SchemaException e) {
                        throw new DynamicError(e);
                    }
                    ((ComplexContentValidator)receiver).setSchemaType((UserComplexType)xsiType);
                    nextValidator = (ContentValidator)getUnderlyingReceiver();
                } else {
                    nextValidator = ContentValidator.makeValidator(nameCode, locationId, xsiType, initialValidationMode, getPipelineConfiguration());
                    nextValidator.setUnderlyingReceiver(outputReceiver);
                }
            } else if (receiver instanceof ContentValidator) {
                // No xsi:type: a validator installed by setInitialValidator is used as is.
                nextValidator = (ContentValidator)getUnderlyingReceiver();
            } else if (initialType != null) {
                nextValidator = ContentValidator.makeValidator(null, initialType, getPipelineConfiguration());
                nextValidator.setUnderlyingReceiver(outputReceiver);
            } else {
                // Here xsiType is always null, so the element name and the initial mode decide the
                // validator.
                nextValidator = ContentValidator.makeValidator(nameCode, locationId, xsiType, initialValidationMode, getPipelineConfiguration());
                nextValidator.setUnderlyingReceiver(outputReceiver);
            }

            nextValidator.setNamespaceResolver(namespaceResolver);
            nextValidator.setIsOutput(isOutput);
            nextValidator.setErrorCode(errorCode);

            // The outermost start tag is passed on by this filter itself, annotated with the type
            // its validator will apply.
            int typeAnnotation = nextValidator.getAnnotation();
            if (constraintChecker != null) {
                ElementDecl decl = nextValidator.getElementDeclaration();
                if (decl != null) {
                    constraintChecker.setElementDeclaration(decl);
                }
                constraintChecker.startElement(nameCode, typeAnnotation, locationId, properties);
            } else {
                // With no constraint checker, the annotated start tag goes straight to the output.
                outputReceiver.startElement(nameCode, typeAnnotation, locationId, properties);
            }
            stack.push(nextValidator);
        }
        xsiType = null;
    }

    /**
     * Must be called before the outermost startElement to take effect, since only then is the
     * underlying receiver read.
     */
    public void setInitialValidator(ContentValidator cv) {
        cv.setUnderlyingReceiver(outputReceiver);
        setUnderlyingReceiver(cv);
    }

    /**
     * Attributes always go to the innermost open element's validator.
     */
    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        ((ContentValidator)stack.peek()).attribute(nameCode, typeCode, value, locationId, properties);
    }

    public final void startContent() throws XPathException {
        contentStarted = true;
        ((ContentValidator)stack.peek()).startContent();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (!contentStarted) {
            startContent();
        }
        ((ContentValidator)stack.peek()).characters(chars, locationId, properties);
    }

    public void endElement() throws XPathException {
        // An empty element still needs startContent before its end tag.
        if (!contentStarted) {
            startContent();
        }
        // Popping before endElement keeps the stack matching the elements still open while the
        // validator finishes its checks.
        ContentValidator cv = (ContentValidator)stack.pop();
        cv.endElement();
        if (cv.isInvalid()) {
            invalid = true;
        }

        // Further events go back to the parent's validator, or to the output once the outermost
        // element has closed.
        if (stack.size()>0) {
            setUnderlyingReceiver((ContentValidator)stack.peek());
        } else {
            setUnderlyingReceiver(outputReceiver);
        }
    }

    public void endDocument() throws XPathException {
        // Validation errors did not stop the stream as they arose; this single exception reports
        // that at least one occurred.
        if (invalid) {
            throw new ValidationException("One or more validation errors were reported");
        }
        super.endDocument();
    }

}
