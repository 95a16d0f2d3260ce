package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserSimpleType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Validation;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
* The ContentValidator is a filter inserted somewhere in the processing pipeline to confirm (and if necessary,
* correct) that an element conforms to a particular content model. It is not used when the content is
* declared to match using a wildcard. This class is an abstract superclass for class-specific ContentValidator
* implementations.
*
*/


public abstract class ContentValidator extends ProxyReceiver {


    /**
     * -1 means the containing element is unknown; getContainingElementName then reports "this
     * element".
     */
    private int containingElement = -1;
    private int containingElementLocation;
    protected SchemaType xsiType;
    private boolean nillable = false;
    private ElementDecl elementDecl;
    private NamespaceResolver namespaceResolver;
    /**
     * Type annotation reported for the element. The factory methods replace this default through
     * setAnnotation once a type is chosen.
     */
    private int annotation = StandardNames.XDT_UNTYPED;
    private boolean isOutput;
    /**
     * Set only when an error is reported without being thrown (warning mode). endDocument then
     * fails the whole run.
     */
    protected boolean invalid = false;
    /**
     * Messages of errors reported with comment=false, written out at the start of content.
     */
    protected List pendingMessages;
    protected String errorCode = null;

    public ContentValidator() {}


    public void setContainingElement(int fingerprint, int locationId) {
        containingElement = fingerprint;
        containingElementLocation = locationId;
    }

    /**
     * Set the element declaration for this element
     *
     */

    public void setElementDeclaration(ElementDecl e) {
        elementDecl = e;
    }

    /**
     * Get the element declaration for this element
     *
     */

    public ElementDecl getElementDeclaration() {
        return elementDecl;
    }

    /**
     * Get the name of the containing element that is being validated
     *
     * @return the fingerprint of the containing element, or -1 if it is not known
     */

    public int getContainingElement() {
        return containingElement;
    }

    public int getContainingElementLocationId() {
        return containingElementLocation;
    }

    protected String getContainingElementName() {
        int fp = getContainingElement();
        if (fp == -1) {
            return "this element";
        } else {
            return "element " + Err.wrap(getNamePool().getDisplayName(fp), Err.ELEMENT);
        }
    }

    /**
     * Set the error code to be used in validation error messages
     *
     * @param code the error code to be used
     */
    public void setErrorCode(String code) {
        errorCode = code;
    }

    protected final void setAnnotation(int ann) {
        annotation = ann;
    }

    protected final int getAnnotation() {
        return annotation;
    }

    /**
     * Set the type declared by the XSI Type attribute (if any)
     */

    public void setXSIType(SchemaType type) {
        xsiType = type;
    }

    /**
     * Set the namespace resolver, needed in the case of local (inline) keyref
     */

    public void setNamespaceResolver(NamespaceResolver nsr) {
        namespaceResolver = nsr;
    }

    /**
     * Get the namespace resolver
     */

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Indicate that the element is nillable.
     *
     * @param nillable Set to true if the element has the nillable flag
     */

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    /**
     * Query whether the element is nillable
     */

    public boolean isNillable() {
        return nillable;
    }

    public void setIsOutput(boolean out) {
        isOutput = out;
    }

    public boolean isOutput() {
        return isOutput;
    }

    /**
     * Output the element start tag
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
                throws XPathException {

        // An xsi:type seen on an earlier element must not carry over to this one.
        xsiType = null;

        // The ConstraintChecker is given the child's declaration before the start event is passed
        // on. Its watches for that element's constraints are then registered in time to see the
        // element itself.
        if (nextReceiver instanceof ConstraintChecker) {
            ContentValidator cv = getChildValidator();
            ElementDecl decl = cv.getElementDeclaration();
            if (decl != null) {
                ((ConstraintChecker)nextReceiver).setElementDeclaration(decl);
            }
        }

        try {
            super.startElement(nameCode, typeCode, locationId, properties);
        }
        catch (ValidationException e) {
            reportValidationError(e.getMessage(), true, locationId);
        }


    }


    /**
     * Make a ContentValidator for an element, which is an instance of the content validator
     * for the element's type, adjusted to take account of a particular element declaration
     * @param nameCode - the element name code
     * @param locationId - location of the element in the source XML file
     * @param declaredType the type name declared in an XSI:type attribute (if any)
     * @param validation the validation mode
     * @param pipe the pipeline configuration
     * @return the chained ContentValidator
     * @throws XPathException
     */

    public static ContentValidator makeValidator(int nameCode, int locationId,
                                                 SchemaType declaredType,
                                                 int validation,
                                                 PipelineConfiguration pipe)
    throws XPathException
    {
        // Order of decisions: strip mode first. Then, with no global declaration, the xsi:type
        // is used if present, strict mode fails, and otherwise lax. With a declaration,
        // abstract elements are rejected before the type is examined.
        ContentValidator cm = null;
        Configuration conf = pipe.getConfiguration();

        if (validation==Validation.STRIP) {
            cm = new StripValidator();

        } else {

            ElementDecl declaration = (ElementDecl) conf.getElementDeclaration(nameCode & NamePool.FP_MASK);
            if (declaration==null) {
                if (declaredType != null) {

                    // create a content validator simply by using the type annotation of the element, if given

                    cm = makeValidator(conf, declaredType, declaredType, null);

                } else {
                    if (validation == Validation.STRICT) {
                        throw new ValidationException(
                                "Cannot validate " + Err.wrap(
                                    conf.getNamePool().getDisplayName(nameCode), Err.ELEMENT)
                                + ": no element declaration available");
                    } else {
                        cm = new LaxValidator();
                    }
                }
            } else {
                if (declaration.isAbstract()) {
                    throw new ValidationException(
                                "Invalid element " + Err.wrap(
                                 conf.getNamePool().getDisplayName(nameCode), Err.ELEMENT)
                                + ": the element is declared to be abstract");
                }
                SchemaType type = declaration.getType();
                // A declaration with no type accepts anything unless an xsi:type is given. In that
                // case the validator is built from the xsi:type alone, with no derivation or block
                // check.
                if (type == null) {
                    if (declaredType == null) {
                        cm = new AnyTypeValidator();
                    } else {
                        cm = makeValidator(declaration, declaredType, pipe);
                    }
                } else if (type instanceof UserComplexType && ((ComplexType)type).isAbstract()) {
                    // An abstract complex type is rejected unless a validly derived, concrete
                    // xsi:type replaces it.
                    if (declaredType == null) {
                        cm = makeValidator(conf, type, null, declaration);
                    } else {
                        cm = makeValidator(conf, type, declaredType, declaration);
                    }
                } else {
                    cm = makeValidator(conf, type, declaredType, declaration);
                }

            }
        }
        cm.setPipelineConfiguration(pipe);

        cm.setContainingElement(nameCode & NamePool.FP_MASK, locationId);
        return cm;
    }


    /**
     * Construct a content validator for an element
     *
     * @param conf the configuration
     * @param declaredType the type of the element
     * @param overridingType the type declared in the XSI:type (if present)
     * @param decl the element declaration (null if not in any schema)
     * @return the content validator
    * @throws XPathException
    */

    protected static ContentValidator makeValidator(Configuration conf, SchemaType declaredType, SchemaType overridingType, ElementDecl decl) throws XPathException {
        ContentValidator cm;

        boolean isNillable = false;
        if (decl != null) {
            if (decl.isAbstract()) {
                throw new ValidationException("Invalid element " + Err.wrap(decl.getDisplayName(), Err.ELEMENT)
                            + ": the element is declared to be abstract");
            }
            int element_block = decl.getBlock();
            isNillable = decl.isNillable();
            // The xsi:type replaces the declared type only after passing the derivation check
            // against the declaration's block set.
            if (overridingType != null) {
                checkDerivation(overridingType, declaredType, element_block);
                declaredType = overridingType;
            }
            conf.sealNamespace(decl.getNamespaceURI());
        }

        if (declaredType.isSimpleType()) {
            cm = new SimpleContentValidator(decl, declaredType);
        } else if (declaredType instanceof AnyType){
            cm = new AnyTypeValidator();
        } else {
            ComplexType ct = (ComplexType)declaredType;
            // This check runs after xsi:type substitution, so an abstract declared type is
            // accepted when a concrete xsi:type overrides it.
            if (ct.isAbstract()) {
                throw new ValidationException("Invalid element" + (decl == null ? "" : " " + Err.wrap(decl.getDisplayName(), Err.ELEMENT))
                            + ": the type " + ct.getDescription()
                            + " is declared to be abstract");
            }
            if (ct.isSimpleContent()) {
                cm = new SimpleContentValidator(decl, declaredType);
            } else if (ct.isEmptyContent()) {
                cm = new EmptyContentValidator((UserComplexType)ct);
            } else if (ct.isAllContent()) {
                cm = new AllElementValidator((UserComplexType)ct);
            } else  {
                cm = new ComplexContentValidator(decl, (UserComplexType)ct);
            }
            conf.sealNamespace(conf.getNamePool().getURI(ct.
                                                         getNameCode()));
        }
        cm.setNillable(isNillable);
        cm.setElementDeclaration(decl);
        if (overridingType != null) {
            cm.setAnnotation(overridingType.getFingerprint());
        } else {
            cm.setAnnotation(decl.getType().getFingerprint());
        }
        return cm;
    }

    /**
     * Check that a newly derived type is derived legitimately from the type that it overrides
     * @param derived the new type
     * @param base the old (overridden) type
     * @param block the derivations which are not allowed (bitmap)
     * @throws ValidationException if the derivation is not accepted
     */

    private static void checkDerivation(SchemaType derived, SchemaType base, int block)
    throws ValidationException {
        try {
            // Saxon 8.7's built-in simple types accept any base, so a simple type is
            // checked as UserSimpleType checks it.
            String reason = (derived instanceof SimpleType ?
                    UserSimpleType.isTypeDerivationOK((SimpleType)derived, base, block) : null);
            if (reason != null) {
                throw new SchemaException(reason);
            }
            derived.isTypeDerivationOK(base, block);
        } catch (SchemaException err) {
            throw new ValidationException(
                    "The xsi:type is not validly derived from the declared type. " +
                    err.getMessage() );
        }
    }


    /**
     * create a ContentValidator for a child element of the current element being
     * validated
     * @return the validator
     */

     protected abstract ContentValidator getChildValidator();


    /**
     * Make a ContentValidator
     */

    public static ContentValidator makeValidator(ElementDecl decl, SchemaType type, PipelineConfiguration pipe)
    throws ValidationException {
        // Builds a validator from the type alone. It sets only the pipeline configuration: no
        // nillable flag, annotation or element declaration, and no derivation check.
        ContentValidator cm;

        if (type instanceof SimpleType) {
            cm = new SimpleContentValidator(null, type);
        } else if (type instanceof AnyType) {
            cm = new AnyTypeValidator();
        } else {
            ComplexType ct = (ComplexType)type;
            if (ct.isSimpleContent()) {
                cm = new SimpleContentValidator(decl, ct);
            } else if (ct.isAbstract()) {
                // if we get to the abstract type, then the xsi:type substitution has failed to
                // resolve, so we ignore this branch and concentrate on looking for another
                return new AnyTypeValidator();
            } else if (ct.isEmptyContent()) {
                cm = new EmptyContentValidator((UserComplexType)ct);
            } else if (ct.isAllContent()) {
                cm = new AllElementValidator((UserComplexType)ct);
            } else     {
                cm = new ComplexContentValidator(decl, (UserComplexType)ct);
            }
        }
        cm.setPipelineConfiguration(pipe);
        return cm;
    }

    /**
     * Report a validation error
     * @param message the error message
     * @param comment true if the error is to be written out as a comment; otherwise it is held in pendingMessages
     * @param locationId the location of the error
     */


    protected void reportValidationError(String message, boolean comment, int locationId) throws XPathException {
        ValidationException ve = new ValidationException(message);
        reportValidationError(ve, comment, locationId);
    }

   /**
    * Only when isOutput is set and the configuration allows validation warnings is the error
    * reported through error() with processing continuing. In every other case it is reported as
    * fatal and thrown, so the code after the try runs only in warning mode.
    */
   protected void reportValidationError( ValidationException ve, boolean comment, int locationId ) throws XPathException {

        // Ensure that the exception is marked to show it has been reported. This involves un-wrapping any wrapping
        // exceptions.

        PipelineConfiguration pipe = getPipelineConfiguration();
        ve.setSourceLocator(ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider()));
        ve.setErrorCode(errorCode);
        ErrorListener listener = pipe.getErrorListener();
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            if (isOutput && pipe.getConfiguration().isValidationWarnings())  {
                listener.error(ve);
            } else {
                listener.fatalError(ve);
                ve.setHasBeenReported();
                throw ve;           // to ensure type annotations are not added
            }
        } catch (TransformerException err) {
            ve.setHasBeenReported();
            if (err instanceof ValidationException) {
                throw (ValidationException)err;
            } else if (err.getException() instanceof ValidationException) {
                throw (ValidationException)err.getException();
            } else {
                throw new ValidationException(err);
            }
        }

        // Reached only in warning mode: the error is recorded, and the stream continues.
        invalid = true;
        if (comment) {
            comment("\nVALIDATION ERROR: " + ve.getMessage() + '\n', locationId, 0);
        } else {
            if (pendingMessages == null) {
                pendingMessages = new ArrayList(5);
            }
            pendingMessages.add("\nVALIDATION ERROR: " + ve.getMessage() + '\n');
        }
    }


    public boolean isInvalid() {
        return invalid;
    }

    /**
     * In warning mode errors do not stop the stream, so the document end is where the run fails if
     * any were recorded.
     */
    public void endDocument() throws XPathException {
        if (invalid) {
            throw new ValidationException("One or more validation errors were reported");
        }
        super.endDocument();
    }

}
