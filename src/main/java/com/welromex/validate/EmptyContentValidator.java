package com.welromex.validate;

import com.welromex.schema.UserComplexType;

import net.sf.saxon.Err;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
* EmptyContentValidator is used for elements whose content model is declared as empty. While such
* elements must not contain child elements, they can have attributes, and they can contain
* character data if the complexType is mixed="true"
*/


public class EmptyContentValidator extends AttributeValidator {


  /**
   * Comes from the type's mixed flag. When false, every character event is reported as an error.
   */
  private boolean allowTextNodes;


    /**
    * Constructor intended to build an EmptyContentValidator from an instance of the corresponding
    * UserComplexType.
    */

    public EmptyContentValidator(UserComplexType type) throws ValidationException {
        super();
        // Attributes are still validated against the type's combined attribute group.
        setAttributeGroup(type.getCombinedAttributeGroup());
        allowTextNodes = type.isMixedContent();
        setAnnotation(type.getFingerprint());
    }


    /**
    * Return a child validator. This is always an AnyTypeValidator, since any children encountered
    * are reported as invalid.
    */

    public ContentValidator getChildValidator() {
        return new AnyTypeValidator();      // i.e. no validation
    }

    /**
    * Report a child element as invalid, then pass it on
    */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        // Every child element is an error (cvc-complex-type 2.1), whatever its name.
        String message = "Invalid child element " +
                         Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT)
                         + ", " + getContainingElementName() + " has an empty content model";
        ValidationException ve = new ValidationException(message);
        reportValidationError(ve, true, locationId);
        // continue with further validation
        super.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);

    }

    /**
    * Report character data as invalid unless mixed content is allowed, then pass it on
    */

    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException {
        // Text is reported as an error but still passed downstream.
        if (!allowTextNodes) {
            String msg = "Character data is not allowed: " + getContainingElementName() +
                    " has an empty content model";
            ValidationException ve = new ValidationException(msg);
            reportValidationError(ve, true, locationId);
        }
        super.characters(chars, locationId, properties);
    }


}
